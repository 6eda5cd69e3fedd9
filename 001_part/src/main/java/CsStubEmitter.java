import java.util.ArrayList;
import java.util.Map;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;

/** SKELETON (branch base only): replaced by the real class. */
public class CsStubEmitter extends EvdatixEmitter {
   enum NameQualification { Unqualified, Qualified }
   enum ArrayTypenameFlag { True, False }
   enum ReflectedTypenameFlag { True, False }

   CsStubEmitter(Filer filer, AnnotationProcessorEnvironment env, String filename) {
      super(filer);
   }

   public void setOptions(Map<String, String> options) {
   }

   static String csharpNamespaced(String ns) { return ns; }
   static String systemTypeName(EvdatixType type, boolean b) { return null; }
   static String csharpTypeName(EvdatixType.Object obj, NameQualification q) { return obj.getClassName(); }
   static String propertyIdentifier(EvdatixType.Object obj, EvdatixType.Property prop) { return prop.getName(); }
   static String csharpMethodIdentifier(String name) { return name; }
   static String getCsharpTypeName(EvdatixType type, ArrayTypenameFlag a, ReflectedTypenameFlag r) { return type.toString(); }
   static String qualifyOnlyAsNecessary(String name, EvdatixType.Object obj, String ns, EvdatixType.Object enclosing) { return name; }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objectList) {
   }
}
