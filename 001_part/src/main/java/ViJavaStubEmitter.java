import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;

import java.io.IOException;

/**
 * Writes the second flavour of Java client stubs, flat in the one package given by -Avijava (under
 * the folder given by -Ajava-dir): data objects as plain classes with public fields and accessors,
 * managed objects as classes with one method per operation that reads their properties by name
 * through the base class's getCurrentProperty.
 */
public class ViJavaStubEmitter extends JtoolkitStubEmitter
{
   ViJavaStubEmitter(EvdatixApf apf, AnnotationProcessorEnvironment env, Filer filer,
                     String packageName)
      throws IOException
   {
      super(apf, env, filer, packageName);
   }

   @Override
   protected void emitClientMembers()
   {
      // Adds a method to the Client interface, so every client must also serve reads of a single
      // property.
      emitLine("Object getProperty(ManagedObject target, String name);");
   }

   @Override
   protected void emitBaseMembers()
   {
      emitLine();
      emitLine("/** Reads one property of this managed object by name. */");
      emitLine("public Object getCurrentProperty(String name)");
      emitLine("{");
      // Emitted inside the base class, so it can reach the private _client.
      emitLine("   return _client.getProperty(this, name);");
      emitLine("}");
   }

   @Override
   protected String fieldModifier()
   {
      return "public";
   }

   @Override
   protected String propertyCall(EvdatixType.Property prop)
   {
      // Reads the property by its name in place of calling the accessor's operation.
      return "getCurrentProperty(" + qq(prop.getName()) + ")";
   }
}
