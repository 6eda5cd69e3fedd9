import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

/**
 * CsStubEmitter
 *
 * C# stub emitter: one file holding, per namespace, an enum for each evdatix
 * enum, a class with properties for each data object (faults included) and a
 * class with properties and one method per operation for each managed object.
 * Nested types are nested. CsMetaTypeEmitter names these classes through the
 * static naming members below.
 * Uses emitter framework
 **/

public class CsStubEmitter
   extends EvdatixEmitter
{

   enum NameQualification
   {
      Unqualified,
      Qualified
   }

   enum ArrayTypenameFlag
   {
      False,
      True
   }

   enum ReflectedTypenameFlag
   {
      False,
      True
   }

   // The C# namespace of the stubs of the evdatix package's own types and of
   // the runtime that the stubs build on (ManagedObject.InvokeMethod).
   private static final String RUNTIME_NS = "VirtualInfrastructure";
   private static final String RUNTIME_NS_GLOBAL = "global::" + RUNTIME_NS + ".";

   // The types whose C# values cannot be null
   private static final EnumSet<EvdatixType.TypeId> VALUE_TYPES =
      EnumSet.of(EvdatixType.TypeId.BOOLEAN, EvdatixType.TypeId.BYTE, EvdatixType.TypeId.SHORT,
                 EvdatixType.TypeId.INT, EvdatixType.TypeId.LONG, EvdatixType.TypeId.FLOAT,
                 EvdatixType.TypeId.DOUBLE, EvdatixType.TypeId.DATETIME, EvdatixType.TypeId.ENUM);

   private final String INVOKE_METHOD = "InvokeMethod";

   private String _filename;
   private String _currentNamespace = null;
   private EvdatixType.Object _enclosingClass = null;

   CsStubEmitter(Filer filer, AnnotationProcessorEnvironment env, String filename)
   {
      super(filer);
      _filename = filename;
   }

   public void setOptions(Map<String, String> options)
   {
      // The -Acs- options are shared with CsMetaTypeEmitter and
      // CsPrivilegeEmitter; none of them changes the stubs.
   }

   /**
    * The namespace of the evdatix package (and of its subpackages) becomes
    * the runtime's namespace; every other namespace stays as it is.
    */
   static String csharpNamespaced(String ns)
   {
      String evdatixNs = EvdatixApf.namespace("evdatix");
      if (ns.equals(evdatixNs) || ns.startsWith(evdatixNs + ".")) {
         return RUNTIME_NS + ns.substring(evdatixNs.length());
      }
      return ns;
   }

   /**
    * The C# name of a type the stubs do not define, or null for an enum, data
    * or managed object type. With reflected set, the name System.Type reports
    * (System.Int32) instead of the C# keyword (int). No array suffix.
    */
   static String systemTypeName(EvdatixType type, boolean reflected)
   {
      switch (type.getTypeId()) {
      case BOOLEAN:  return reflected ? "System.Boolean" : "bool";
      case BYTE:     return reflected ? "System.SByte" : "sbyte";
      case SHORT:    return reflected ? "System.Int16" : "short";
      case INT:      return reflected ? "System.Int32" : "int";
      case LONG:     return reflected ? "System.Int64" : "long";
      case FLOAT:    return reflected ? "System.Single" : "float";
      case DOUBLE:   return reflected ? "System.Double" : "double";
      case STRING:   return reflected ? "System.String" : "string";
      case DATETIME: return "System.DateTime";
      case URI:      return "System.Uri";
      case BINARY:   return reflected ? "System.Byte[]" : "byte[]";
      case ANY:      return reflected ? "System.Object" : "object";
      case VOID:     return reflected ? "System.Void" : "void";
      case TYPENAME:    return runtimeTypeName("TypeName", reflected);
      case METHODNAME:  return runtimeTypeName("MethodName", reflected);
      case PROPPATH:    return runtimeTypeName("PropertyPath", reflected);
      case MANAGED:
         if (type.getObject() == null) {
            return runtimeTypeName("ManagedObject", reflected);
         }
         return null;
      default:
         return null;
      }
   }

   // global:: keeps the metatypes' own PropertyPath/MethodName classes from
   // hiding the runtime's.
   private static String runtimeTypeName(String name, boolean reflected)
   {
      return reflected ? RUNTIME_NS + "." + name : RUNTIME_NS_GLOBAL + name;
   }

   /**
    * Unqualified: the class name. Qualified: namespace, containers and class
    * name, starting with the top namespace, so "Stub" + name is the
    * CsMetaTypeEmitter alias of the stub type.
    */
   static String csharpTypeName(EvdatixType.Object obj, NameQualification qualification)
   {
      if (qualification == NameQualification.Unqualified) {
         return obj.getClassName();
      }
      String namespace = csharpNamespaced(obj.getNamespace());
      if (namespace.length() == 0) {
         return obj.getFullClassName();
      }
      return namespace + "." + obj.getFullClassName();
   }

   /**
    * The C# property name: capitalized; a name the class or one of its nested
    * types already has gets a trailing "_" (C# allows no member of the
    * class's own name).
    */
   static String propertyIdentifier(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      String name = capitalize(prop.getName());
      if (name.equals(obj.getClassName()) ||
          EmitterUtils.containsNestedTypeOfName(obj, name)) {
         name += "_";
      }
      return name;
   }

   static String csharpMethodIdentifier(String evdatixMethodName)
   {
      return capitalize(evdatixMethodName);
   }

   /**
    * The fully qualified C# name of a type: "[]" for an array type when
    * arrayFlag is True, "?" for an optional single value type (a nullable
    * stub property), and with reflectedFlag True the System.Type names of the
    * system types.
    */
   static String getCsharpTypeName(EvdatixType type,
                                   ArrayTypenameFlag arrayFlag,
                                   ReflectedTypenameFlag reflectedFlag)
   {
      return getCsharpTypeName(type, arrayFlag, reflectedFlag, null, null);
   }

   private static String getCsharpTypeName(EvdatixType type,
                                           ArrayTypenameFlag arrayFlag,
                                           ReflectedTypenameFlag reflectedFlag,
                                           String currentNs,
                                           EvdatixType.Object enclosing)
   {
      boolean reflected = (reflectedFlag == ReflectedTypenameFlag.True);
      String typeName = systemTypeName(type, reflected);
      if (typeName == null) {
         EvdatixType.Object obj = type.getObject();
         typeName = qualifyOnlyAsNecessary(csharpTypeName(obj, NameQualification.Qualified),
                                           obj, currentNs, enclosing);
      }
      if (type.isOptional() && !type.isArray() && !reflected &&
          VALUE_TYPES.contains(type.getTypeId())) {
         typeName += "?";
      }
      if (type.isArray() && (arrayFlag == ArrayTypenameFlag.True)) {
         typeName += "[]";
      }
      return typeName;
   }

   /**
    * Shortens a qualified type name for use inside namespace currentNs and
    * class enclosing (null at namespace level): the namespace is dropped when
    * it is currentNs, unless a nested type of enclosing or of one of its
    * containers (or their bases) would hide the first remaining name.
    */
   static String qualifyOnlyAsNecessary(String qualifiedName,
                                        EvdatixType.Object obj,
                                        String currentNs,
                                        EvdatixType.Object enclosing)
   {
      if (!csharpNamespaced(obj.getNamespace()).equals(currentNs)) {
         return qualifiedName;
      }
      String relativeName = obj.getFullClassName();
      String firstName = EmitterUtils.firstWord(relativeName, ".");
      for (EvdatixType.Object cls = enclosing; cls != null; cls = cls.getContainer()) {
         if (EmitterUtils.containsNestedTypeOfName(cls, firstName)) {
            return qualifiedName;
         }
      }
      return relativeName;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_filename);

      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();

      for (EvdatixType.Object obj : objects) {
         String namespace = csharpNamespaced(obj.getNamespace());
         if (!namespace.equals(_currentNamespace)) {
            emitEndNamespace();
            _currentNamespace = namespace;
            emitLine("namespace " + _currentNamespace + " {");
            emitLine();
         }
         emitObject(obj);
      }

      emitEndNamespace();
      endFile();
   }

   private void emitEndNamespace()
   {
      if (_currentNamespace != null) {
         emitGap();
         emitLine("} // namespace " + _currentNamespace);
      }
   }

   private void emitObject(EvdatixType.Object obj)
   {
      emitGap();
      if (obj instanceof EvdatixType.Enum) {
         emitEnum((EvdatixType.Enum)obj);
         return;
      }

      emitBeginClass(obj);
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         emitProperty(obj, prop);
      }
      if (obj instanceof EvdatixType.ManagedObject) {
         for (EvdatixType.Method method : ((EvdatixType.ManagedObject)obj).getMethodList()) {
            emitMethod(method);
         }
      }
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }
      _enclosingClass = obj.getContainer();
      unindent();
      emitLine("} // class " + csharpTypeName(obj, NameQualification.Unqualified));
   }

   private void emitEnum(EvdatixType.Enum obj)
   {
      emitLine("public " + newModifier(obj) + "enum " +
               csharpTypeName(obj, NameQualification.Unqualified));
      emitLine("{");
      indent();
      for (String value : obj.getValueList()) {
         emitLine(value, ",");
      }
      unindent();
      emitLine("} // enum " + csharpTypeName(obj, NameQualification.Unqualified));
   }

   private String newModifier(EvdatixType.Object obj)
   {
      return (EmitterUtils.conflictingContainerNestedType(obj) != null) ? "new " : "";
   }

   private void emitBeginClass(EvdatixType.Object obj)
   {
      String line = "public " + newModifier(obj) + "class " +
         csharpTypeName(obj, NameQualification.Unqualified);
      EvdatixType.Object baseObj = obj.getBaseObject();
      if (baseObj != null) {
         line += " : " + qualifyOnlyAsNecessary(
            csharpTypeName(baseObj, NameQualification.Qualified),
            baseObj, _currentNamespace, _enclosingClass);
      }
      emitLine(line);
      emitLine("{");
      indent();
      _enclosingClass = obj;
   }

   private String typeName(EvdatixType type)
   {
      return getCsharpTypeName(type, ArrayTypenameFlag.True, ReflectedTypenameFlag.False,
                               _currentNamespace, _enclosingClass);
   }

   /**
    * A data property is read and written by the runtime; a managed property
    * is read through its accessor operation.
    */
   private void emitProperty(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      String typeName = typeName(prop.getType());
      String accessors = "{ get; set; }";
      if (prop instanceof EvdatixType.ManagedProperty) {
         accessors = "{ get { return (" + typeName + ")" + INVOKE_METHOD + "(" +
            qq(prop.getAccessor().getName()) + "); } }";
      }
      emitLine("public ", typeName, " ", propertyIdentifier(obj, prop), " ", accessors);
   }

   private void emitMethod(EvdatixType.Method method)
   {
      EvdatixType returnType = method.getReturnType();
      if (method.isTask() && EvdatixType.Method.taskReturnType() != null) {
         returnType = EvdatixType.Method.taskReturnType();
      }
      ArrayList<String> params = new ArrayList<String>();
      ArrayList<String> args = new ArrayList<String>();
      args.add(qq(method.getName()));
      for (EvdatixType.Parameter param : method.getParameterList()) {
         params.add(typeName(param.getType()) + " " + param.getName());
         args.add(param.getName());
      }
      String returnTypeName = typeName(returnType);
      String invoke = INVOKE_METHOD + "(" + join(args, ", ") + ");";
      if (!returnType.isVoid()) {
         invoke = "return (" + returnTypeName + ")" + invoke;
      }

      emitLine();
      emitLine("public ", returnTypeName, " ", csharpMethodIdentifier(method.getName()),
               "(", join(params, ", "), ")");
      emitLine("{");
      indent();
      emitLine(invoke);
      unindent();
      emitLine("}");
   }
}
