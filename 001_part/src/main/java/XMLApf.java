import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessors;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

/** SKELETON (branch base only): replaced by the real class. */
public class XMLApf implements AnnotationProcessorFactory {
   public void setEvdatixApf(EvdatixApf apf) {
   }

   public Collection<String> supportedOptions() { return Collections.emptyList(); }

   public Collection<String> supportedAnnotationTypes() { return Collections.singletonList("*"); }

   public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
                                              AnnotationProcessorEnvironment env) {
      return AnnotationProcessors.NO_OP;
   }
}
