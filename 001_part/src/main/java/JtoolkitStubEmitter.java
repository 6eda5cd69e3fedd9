import java.util.ArrayList;
import java.util.Map;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;

/** SKELETON (branch base only): replaced by the real class. */
public class JtoolkitStubEmitter extends EvdatixEmitter {
   JtoolkitStubEmitter(EvdatixApf apf, AnnotationProcessorEnvironment env, Filer filer, String value) {
      super(filer);
   }

   public void setOptions(Map<String, String> options) {
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objectList) {
   }
}
