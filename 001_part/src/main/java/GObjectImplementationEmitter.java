import java.util.ArrayList;
import java.util.Map;

import com.sun.mirror.apt.Filer;

/** SKELETON (branch base only): replaced by the real class. */
public class GObjectImplementationEmitter extends EvdatixEmitter {
   GObjectImplementationEmitter(Filer filer, String name) {
      super(filer);
   }

   public void setOptions(Map<String, String> options) {
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objectList) {
   }
}
