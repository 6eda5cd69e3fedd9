import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Writes Java client stubs, all in the one package given by -Ajava-package, under the folder given
 * by -Ajava-dir: per type an enum, a data class with its properties, or a managed object stub with
 * one method per property and operation that hands the call to the stub's client. The base class
 * ManagedObject, with the Client interface, is written alongside. Faults are unchecked exceptions.
 */
public class JtoolkitStubEmitter extends EvdatixEmitter
{
   private static final String DIR_OPTION = "java-dir";
   private static final String DEFAULT_DIR = "java";
   private static final String BASE_CLASS = "ManagedObject";

   private final String _package;
   // Names the value types as the server bindings name them.
   private final JavaServerEmitter _javaNames;
   private String _dir = DEFAULT_DIR;

   JtoolkitStubEmitter(EvdatixApf apf, AnnotationProcessorEnvironment env, Filer filer,
                       String packageName)
      throws IOException
   {
      super(filer);
      setEvdatixApf(apf);
      _package = packageName;
      // Only its type-name helpers are called, from typeName, so the value types are named as the
      // server bindings name them.
      _javaNames = new JavaServerEmitter(env, filer, packageName);
   }

   public void setOptions(Map<String, String> options)
   {
      // An absent option keeps the default folder "java".
      if (options.get(DIR_OPTION) != null)
      {
         _dir = options.get(DIR_OPTION);
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      // The base class is always written first, even with no objects. Every managed stub extends
      // it and uses its Client.
      beginClassFile(BASE_CLASS);
      emitLine("/** The base of the managed object stubs: a stub hands each call to its client. */");
      emitLine("public class ", BASE_CLASS);
      emitLine("{");
      indent();
      emitLine("/** Carries the calls to the server; a fault comes back thrown as its exception. */");
      emitLine("public interface Client");
      emitLine("{");
      indent();
      emitLine("Object invoke(", BASE_CLASS, " target, String method, Object[] args);");
      emitClientMembers();
      unindent();
      emitLine("}");
      emitLine();
      emitLine("private final Client _client;");
      emitLine("private final String _ref;");
      emitLine();
      emitLine("public ", BASE_CLASS, "(Client client, String ref)");
      emitLine("{");
      emitLine("   _client = client;");
      emitLine("   _ref = ref;");
      emitLine("}");
      emitLine();
      emitLine("/** The server's reference to this managed object. */");
      emitLine("public String getRef() { return _ref; }");
      emitLine();
      emitLine("protected Object invoke(String method, Object[] args)");
      emitLine("{");
      emitLine("   return _client.invoke(this, method, args);");
      emitLine("}");
      emitBaseMembers();
      unindent();
      emitLine("}");
      endFile();

      for (EvdatixType.Object obj : objects)
      {
         // The evdatix roots are stood for by the base class and java.lang types (className).
         if (obj.getPackage().equals("evdatix") || !shouldGenerateFor(obj))
         {
            continue;
         }
         // Each top-level type gets its own file named after its class; its nested types are
         // written inside it.
         beginClassFile(obj.getClassName());
         emitObject(obj, "");
         endFile();
      }
   }

   /** Members of the Client interface besides invoke. */
   protected void emitClientMembers()
   {
   }

   /** Members of the base class besides those every flavour has. */
   protected void emitBaseMembers()
   {
   }

   /** The modifier of the fields of the data classes. */
   protected String fieldModifier()
   {
      return "private";
   }

   /** The call a property method of a stub hands the read to. */
   protected String propertyCall(EvdatixType.Property prop)
   {
      // A property read goes to the server as an operation with no arguments. An accessor with
      // WSDL name "Foo" gives invoke("Foo", new Object[] {}).
      return operationCall(prop.getAccessor(), "");
   }

   private String operationCall(EvdatixType.Method method, String args)
   {
      return "invoke(" + qq(method.getWsdlName()) + ", new Object[] {" + args + "})";
   }

   private void beginClassFile(String className)
   {
      // Dots of the package become folders: folder "java", package "a.b" and class "C" give
      // java/a/b/C.java.
      beginFile(_dir + "/" + _package.replace('.', '/') + "/" + className + ".java");
      emitLine("// DO NOT modify, this class is auto-generated");
      emitLine("package ", _package, ";");
      emitLine();
   }

   private void emitObject(EvdatixType.Object obj, String modifiers)
   {
      // Every constant is followed by a comma, which Java allows after the last one too.
      if (obj instanceof EvdatixType.Enum)
      {
         emitLine("public ", modifiers, "enum ", obj.getClassName());
         emitLine("{");
         indent();
         for (String value : ((EvdatixType.Enum) obj).getValueList())
         {
            emitLine(value, ",");
         }
         unindent();
         emitLine("}");
         return;
      }

      boolean managed = obj instanceof EvdatixType.ManagedObject;
      // A managed type rooted in evdatix extends ManagedObject. A data object with no base, or an
      // evdatix base, maps to "Object" and gets no extends clause.
      String base = className(obj.getBaseObject(), managed);
      emitLine("public ", modifiers, "class ", obj.getClassName(),
               base.equals("Object") ? "" : " extends " + base);
      emitLine("{");
      indent();
      for (EvdatixType.Object nestedObj : obj.getNestedList())
      {
         // Nested types are written as static members and need no outer instance. A skipped nested
         // type is left out together with its own nested types.
         if (shouldGenerateFor(nestedObj))
         {
            emitObject(nestedObj, "static ");
            emitLine();
         }
      }

      if (managed)
      {
         // Java does not inherit constructors, so each managed stub repeats the base one.
         emitLine("public ", obj.getClassName(), "(Client client, String ref)");
         emitLine("{");
         emitLine("   super(client, ref);");
         emitLine("}");
         emitLine();
      }
      for (EvdatixType.Property property : obj.getPropertyList())
      {
         if (!shouldGenerateFor(obj, property))
         {
            continue;
         }
         // Managed properties become stub methods that read from the server. Data properties
         // become a field with a getter and a setter.
         if (managed)
         {
            emitMethod(property.getAccessor(), property);
            continue;
         }
         String type = typeName(property.getType());
         String name = property.getName();
         emitLine(fieldModifier(), " ", type, " ", name, ";");
         emitLine("public ", type, " ", methodName(property.getAccessor()), "() { return ", name,
                  "; }");
         emitLine("public void ", methodName(property.getMutator()), "(", type, " ", name,
                  ") { this.", name, " = ", name, "; }");
         emitLine();
      }
      if (managed)
      {
         for (EvdatixType.Method method : ((EvdatixType.ManagedObject) obj).getMethodList())
         {
            if (shouldGenerateFor(obj, method))
            {
               emitMethod(method, null);
            }
         }
      }
      unindent();
      emitLine("}");
   }

   /**
    * A stub method: an operation, or with prop given the read of that property. The declared
    * faults are listed as thrown.
    */
   private void emitMethod(EvdatixType.Method method, EvdatixType.Property prop)
   {
      // A task method returns the task type in place of its declared return type.
      EvdatixType returnType =
         method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
      String returnName = typeName(returnType);
      ArrayList<String> params = new ArrayList<String>();
      ArrayList<String> args = new ArrayList<String>();
      for (EvdatixType.Parameter param : method.getParameterList())
      {
         // Skipped parameters leave both the signature and the argument array, keeping the two in
         // step.
         if (shouldGenerateFor(param))
         {
            params.add(typeName(param.getType()) + " " + param.getName());
            args.add(param.getName());
         }
      }
      // The set drops repeated class names, since several faults may map to the same class, and
      // keeps the declared order.
      LinkedHashSet<String> faults = new LinkedHashSet<String>();
      for (EvdatixType.DataObject fault : method.getFaultList())
      {
         faults.add(className(fault, false));
      }
      emitLine("public ", returnName, " ", methodName(method), "(", join(params, ", "), ")",
               faults.isEmpty() ? "" : " throws " + join(faults, ", "));
      emitLine("{");
      indent();
      String call = prop == null ? operationCall(method, join(args, ", ")) : propertyCall(prop);
      // A void return emits the call as a statement; otherwise the Object result is cast to the
      // return type.
      emitLine(returnType.isVoid() ? "" : "return (" + returnName + ") ", call, ";");
      unindent();
      emitLine("}");
      emitLine();
   }

   private static String methodName(EvdatixType.Method method)
   {
      return EmitterUtils.uncapitalize(method.getName());
   }

   /**
    * The Java name of a model type: the nested class name in the one package. The evdatix roots map
    * to the stubs' base class, RuntimeException for the faults and Object for the data objects.
    */
   private static String className(EvdatixType.Object obj, boolean managed)
   {
      if (obj != null && !obj.getPackage().equals("evdatix"))
      {
         return obj.getFullClassName();
      }
      if (managed)
      {
         return BASE_CLASS;
      }
      // A null object, meaning no base, maps to "Object".
      return obj != null && obj.isFault() ? "RuntimeException" : "Object";
   }

   /** Links are held by key; optional single primitives are boxed. */
   private String typeName(EvdatixType type)
   {
      String name;
      if (type.isLink())
      {
         name = "String";
      }
      else
      {
         switch (type.getTypeId())
         {
            case ENUM:
            case DATA:
            case MANAGED:
               name = className(type.getObject(), type.isManaged());
               break;
            case TYPENAME:
            case METHODNAME:
               name = "String";
               break;
            case BINARY:
               name = "byte[]";
               break;
            default:
               // Other kinds return at once, without the "[]" added below. An optional single
               // value takes getPrimitiveParam's name; anything else takes evdatixTypeName's.
               return type.isOptional() && !type.isArray() ? _javaNames.getPrimitiveParam(type)
                  : _javaNames.evdatixTypeName(type);
         }
      }
      return type.isArray() ? name + "[]" : name;
   }
}
