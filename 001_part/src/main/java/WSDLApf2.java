import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Factory of the processor that writes the WSDLApf output split by service
 * (-Awsdl-sharing=<dir>): <dir>/<service>.xsd for every service the target
 * version's service imports (as ServiceUtil sees them), each importing the
 * schemas of the services it uses, and <dir>/<target service>.wsdl with the
 * operations of the services whose managed objects the target supports.
 * Without service information in the definitions, one schema
 * <dir>/<-Awsdl-service>.xsd holds every type. -Awsdl-service and
 * -Awsdl-location apply as for WSDLApf. EvdatixApf prefers it to WSDLApf.
 */
public class WSDLApf2 extends WSDLApf {

   /**
    * Lists SHARING along with SERVICE and LOCATION, so all three options are accepted for this
    * processor.
    */
   public Collection<String> supportedOptions() {
      return Arrays.asList(SHARING, SERVICE, LOCATION);
   }

   /**
    * The annotation types are not consulted; each call gets a new processor that shares this
    * factory's EvdatixApf.
    */
   public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
                                              AnnotationProcessorEnvironment env) {
      return new WSDLAp(env, _evdatixApf, true);
   }
}
