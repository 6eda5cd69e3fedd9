import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

/**
 * Produces GObject C header files (*.h), the C counterpart of CppInterfaceEmitter. Each emitted
 * top-level type gets one header under the directory, at the path of its package, holding it and
 * its nested types: an enum becomes an enum typedef, a data object a struct registered as a boxed
 * type, a managed object an abstract GObject class with one virtual function and one calling
 * function per property and operation. Faults are reported through the GError** parameter, in the
 * error domain of the fault type.
 *
 * The C names are built here; GObjectImplementationEmitter extends this class to define what the
 * headers declare under the same names.
 */
public class GObjectInterfaceEmitter extends CppEmitter {
   /**
    * Null in GObjectImplementationEmitter, which writes no headers.
    */
   private final String             _directory;
   private final ArrayList<String>  _includeList;

   /**
    * Constructor.
    *
    * @param filer
    *           The filer to use
    * @param directory
    *           The output directory.
    */
   GObjectInterfaceEmitter(Filer filer, String directory) {
      super(filer);

      _directory   = directory;
      _includeList = new ArrayList<String>();
   }

   public void setOptions(Map<String, String> options) {
      // A comma-separated list, e.g. "a.h,b.h" includes a.h then b.h; names are taken as they are.
      String value = options.get("include");
      if (value != null) {
         // User-specified include files, in the order given, after <glib-object.h>
         for (String header : value.split(",")) {
            _includeList.add(header);
         }
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      for (EvdatixType.Object obj : objects) {
         // The builtin classes come from the runtime, as in the C++ headers.
         if (isBuiltin(obj)) {
            continue;
         }
         // Without the directory: the path other headers include, and the source of the guard
         // name.
         String header = getHeaderFile(obj, "");
         // The same path under the output directory, where the file is written.
         beginFile(getHeaderFile(obj, _directory));
         emitFileHeader();
         // Example: "Com/Acme/Widget.h" becomes "COM_ACME_WIDGET_H".
         String poundDefine = header.toUpperCase().replaceAll("[^A-Z0-9]", "_");
         emitLine("#ifndef " + poundDefine);
         emitLine("#define " + poundDefine);
         emitLine();
         emitIncludes();

         // Enums are used by value, so their headers are included; the other types are used
         // through pointers and only need their typedef names, which may be repeated in C11.
         TreeSet<String> includeSet = new TreeSet<String>();
         TreeSet<String> typedefSet = new TreeSet<String>();
         findReferences(obj, includeSet, typedefSet);
         // findReferences can add the object's own header; a header must not include itself.
         includeSet.remove(header);
         for (String includeFile : includeSet) {
            emitLine("#include " + qq(includeFile));
         }
         emitLine();
         emitLine("G_BEGIN_DECLS");
         emitLine();
         // Each declares an incomplete struct, enough for the pointer members and parameters that
         // use it.
         for (String typeName : typedefSet) {
            emitLine("typedef struct _" + typeName + " " + typeName + ";");
         }
         emitGap();

         emitObject(obj);

         emitLine("G_END_DECLS");
         emitLine();
         emitLine("#endif");
         endFile();
      }
   }

   /**
    * Emit the include lines that every generated file starts with.
    */
   protected void emitIncludes() {
      emitLine("#include <glib-object.h>");
      for (String includeFile : _includeList) {
         emitLine("#include " + qq(includeFile));
      }
   }

   /**
    * Collect the headers to include and the type names to declare for an object and its nested
    * objects.
    */
   private void findReferences(EvdatixType.Object obj, TreeSet<String> includeSet,
                               TreeSet<String> typedefSet) {
      ArrayList<EvdatixType> types = new ArrayList<EvdatixType>();
      if (obj instanceof EvdatixType.ManagedObject) {
         EvdatixType.ManagedObject mobj = (EvdatixType.ManagedObject) obj;
         // The parent class struct is embedded in the class struct.
         if (hasParentClass(mobj)) {
            // A parent class of its own needs its full definition, so its header is included.
            includeSet.add(getHeaderFile(mobj.getBaseObject(), ""));
         }
         for (EvdatixType.Method method : getFunctionList(mobj)) {
            types.add(getReturnType(method));
            for (EvdatixType.Parameter param : method.getParameterList()) {
               types.add(param.getType());
            }
         }
      } else if (obj instanceof EvdatixType.DataObject) {
         for (EvdatixType.Property property : getStructPropertyList(obj)) {
            types.add(property.getType());
         }
      }
      for (EvdatixType type : types) {
         EvdatixType.Object typeObj = type.getObject();
         // A builtin type gets its typedef too: pointers to it need no struct.
         if (typeObj == null || type.isLink()) {
            continue;
         }
         if (typeObj instanceof EvdatixType.Enum) {
            includeSet.add(getHeaderFile(typeObj, ""));
         } else {
            typedefSet.add(getCTypeName(typeObj));
         }
      }
      // Nested objects go in the same header, so their references count too.
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         findReferences(nestedObj, includeSet, typedefSet);
      }
   }

   /**
    * Emit an object, after its nested objects. GObjectImplementationEmitter overrides the methods
    * for each kind of object to emit the definitions.
    *
    * @param obj
    *           The current Object.
    */
   protected void emitObject(EvdatixType.Object obj) {
      // Nested types first, so the enclosing type's declarations after them can use them.
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }

      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject) obj);
      } else if (obj instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject) obj);
      } else if (obj instanceof EvdatixType.Enum) {
         emitEnum((EvdatixType.Enum) obj);
      } else {
         // Only managed objects, data objects and enums can be emitted.
         throw new RuntimeException("Unexpected object type");
      }
      emitGap();
   }

   /**
    * Emit the abstract class of a managed object: the class struct with one virtual function per
    * property accessor and operation, and the functions that call them.
    *
    * @param obj
    *           The current ManagedObject.
    */
   protected void emitManagedObject(EvdatixType.ManagedObject obj) {
      String typeName = getCTypeName(obj);
      String parentName = hasParentClass(obj) ? getCTypeName(obj.getBaseObject()) : "GObject";

      // Defined here because G_DECLARE_DERIVABLE_TYPE declares prefix_get_type but defines no type
      // macro.
      emitLine("#define " + getCTypeMacro(obj) + " (" + getCPrefix(obj) + "_get_type ())");
      // Also defines the MODULE_IS_OBJECT and MODULE_OBJECT_GET_CLASS macros the implementation
      // uses, i.e. COM_ACME_IS_WIDGET.
      emitLine("G_DECLARE_DERIVABLE_TYPE (" + typeName + ", " + getCPrefix(obj) + ", "
            + getCModule(obj) + ", " + getCObjectName(obj) + ", " + parentName + ")");
      emitLine();
      // G_DECLARE_DERIVABLE_TYPE leaves the class struct to be defined here.
      emitLine("struct _" + typeName + "Class {");
      indent();
      // The parent class must be the first member for GObject's class layout.
      emitLine(parentName + "Class parent_class;");
      emitLine();
      for (EvdatixType.Method method : getFunctionList(obj)) {
         // One slot per function, in getFunctionList order; reordering changes the class struct
         // layout.
         emitLine(formatDecl(getCReturnType(method), "(*" + getVirtualName(method) + ")") + " "
               + formatParameters(obj, method) + ";");
      }
      unindent();
      emitLine("};");
      emitLine();

      for (EvdatixType.Method method : getFunctionList(obj)) {
         emitLine(formatDecl(getCReturnType(method), getFunctionName(obj, method)) + " "
               + formatParameters(obj, method) + ";");
      }
   }

   /**
    * Emit the struct of a data object and its boxed type functions; a fault also gets its error
    * domain.
    *
    * @param obj
    *           The current DataObject.
    */
   protected void emitDataObject(EvdatixType.DataObject obj) {
      String typeName = getCTypeName(obj);
      String prefix = getCPrefix(obj);

      // The same typedef may already come from the typedef list; C11 allows the repeat.
      emitLine("typedef struct _" + typeName + " " + typeName + ";");
      emitLine("struct _" + typeName + " {");
      indent();
      ArrayList<EvdatixType.Property> properties = getStructPropertyList(obj);
      // Flat: ancestor members come first, then the object's own.
      for (EvdatixType.Property property : properties) {
         emitLine(formatDecl(getCType(property.getType()), getCName(property.getName())) + ";");
      }
      if (properties.isEmpty()) {
         // A C struct needs a member.
         emitLine("gchar unused;");
      }
      unindent();
      emitLine("};");
      emitLine();
      emitLine("#define " + getCTypeMacro(obj) + " (" + prefix + "_get_type ())");
      emitLine("GType " + prefix + "_get_type (void);");
      emitLine(typeName + " *" + prefix + "_copy (const " + typeName + " *self);");
      emitLine("void " + prefix + "_free (" + typeName + " *self);");

      if (obj.isFault()) {
         emitLine("#define " + getCErrorMacro(obj) + " (" + prefix + "_error_quark ())");
         emitLine("GQuark " + prefix + "_error_quark (void);");
      }
   }

   /**
    * Emit the enum typedef of an enum type and its type function.
    *
    * @param obj
    *           The current Enum.
    */
   protected void emitEnum(EvdatixType.Enum obj) {
      emitLine("typedef enum {");
      indent();
      for (String valueName : getEnumValueNames(obj)) {
         emitLine(valueName + ",");
      }
      unindent();
      emitLine("} " + getCTypeName(obj) + ";");
      emitLine();
      emitLine("#define " + getCTypeMacro(obj) + " (" + getCPrefix(obj) + "_get_type ())");
      emitLine("GType " + getCPrefix(obj) + "_get_type (void);");
   }

   //
   // C names, shared with GObjectImplementationEmitter
   //

   /**
    * Turn a name in camel case into lower case words joined by '_'. "WidgetSpec" becomes
    * "widget_spec" and "XMLType" becomes "xml_type".
    */
   protected static String getCName(String name) {
      // The first pass splits a lower case letter or digit from a following capital; the second
      // splits an acronym from a capitalized word. Dots are kept.
      return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
            .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toLowerCase();
   }

   /**
    * The type name: namespace and class names run together, i.e. ComAcmeWidget.
    */
   protected String getCTypeName(EvdatixType.Object obj) {
      // Dots are dropped, not replaced, so nested class names run together too.
      return (obj.getNamespace() + obj.getFullClassName()).replace(".", "");
   }

   /**
    * The module part of the macro names, from the namespace, i.e. COM_ACME.
    */
   protected String getCModule(EvdatixType.Object obj) {
      // Dots become '_', e.g. "com.acme" gives COM_ACME.
      return getCName(obj.getNamespace()).replace('.', '_').toUpperCase();
   }

   /**
    * The object part of the macro names, from the class names, i.e. WIDGET_SPEC.
    */
   protected String getCObjectName(EvdatixType.Object obj) {
      // Nested class names are joined by '_', e.g. "Widget.Spec" gives WIDGET_SPEC.
      return getCName(obj.getFullClassName()).replace('.', '_').toUpperCase();
   }

   /**
    * The prefix of the function names, i.e. com_acme_widget_spec.
    */
   protected String getCPrefix(EvdatixType.Object obj) {
      return (getCModule(obj) + "_" + getCObjectName(obj)).toLowerCase();
   }

   /**
    * The macro that gives the GType, i.e. COM_ACME_TYPE_WIDGET_SPEC.
    */
   protected String getCTypeMacro(EvdatixType.Object obj) {
      return getCModule(obj) + "_TYPE_" + getCObjectName(obj);
   }

   /**
    * The macro that gives the error domain of a fault, i.e. COM_ACME_WIDGET_FAULT_ERROR.
    */
   protected String getCErrorMacro(EvdatixType.Object obj) {
      // Must match the quark that G_DEFINE_QUARK defines in the implementation,
      // prefix_error_quark.
      return getCPrefix(obj).toUpperCase() + "_ERROR";
   }

   /**
    * The names of the enum values, i.e. COM_ACME_COLOR_RED.
    */
   protected ArrayList<String> getEnumValueNames(EvdatixType.Enum obj) {
      ArrayList<String> names = new ArrayList<String>();
      for (String value : obj.getValueList()) {
         // In the order of getValueList, which GObjectImplementationEmitter pairs by index.
         names.add(getCPrefix(obj).toUpperCase() + "_" + getCName(value).toUpperCase());
      }
      return names;
   }

   /**
    * True if a managed object derives from the class of another managed object rather than
    * GObject.
    */
   protected boolean hasParentClass(EvdatixType.ManagedObject obj) {
      // A builtin base class comes from the runtime and is not emitted, so GObject is the parent
      // instead.
      return obj.getBaseObject() != null && !isBuiltin(obj.getBaseObject());
   }

   /**
    * The properties a data struct holds: those of its ancestors up to the builtin ones, then its
    * own. The struct is flat, so it needs no struct of an ancestor.
    */
   protected ArrayList<EvdatixType.Property> getStructPropertyList(EvdatixType.Object obj) {
      ArrayList<EvdatixType.Property> properties = new ArrayList<EvdatixType.Property>();
      // Each step prepends, so the root-most non-builtin ancestor's properties come first; the
      // walk stops at a builtin base.
      for (EvdatixType.Object o = obj; o != null && !isBuiltin(o); o = o.getBaseObject()) {
         properties.addAll(0, o.getPropertyList());
      }
      return properties;
   }

   /**
    * The functions of a managed object: property accessors (and mutators of writable properties),
    * then operations.
    */
   protected ArrayList<EvdatixType.Method> getFunctionList(EvdatixType.ManagedObject obj) {
      ArrayList<EvdatixType.Method> methods = new ArrayList<EvdatixType.Method>();
      for (EvdatixType.Property property : obj.getPropertyList()) {
         // Accessor before mutator per property, then operations; this order fixes the class
         // struct slots.
         methods.add(property.getAccessor());
         if (!property.isReadonly()) {
            methods.add(property.getMutator());
         }
      }
      methods.addAll(obj.getMethodList());
      return methods;
   }

   protected String getVirtualName(EvdatixType.Method method) {
      return getCName(method.getName());
   }

   protected String getFunctionName(EvdatixType.ManagedObject obj, EvdatixType.Method method) {
      return getCPrefix(obj) + "_" + getVirtualName(method);
   }

   protected EvdatixType getReturnType(EvdatixType.Method method) {
      return method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
   }

   /**
    * The C return type of a function; one without a result returns TRUE on success, FALSE when it
    * sets the error.
    */
   protected String getCReturnType(EvdatixType.Method method) {
      EvdatixType returnType = getReturnType(method);
      // Void results become gboolean, so FALSE can report an error.
      return returnType.isVoid() ? "gboolean" : getCType(returnType);
   }

   /**
    * The parameter list of a function: "(Type *self, parameters, GError **error)".
    */
   protected String formatParameters(EvdatixType.ManagedObject obj, EvdatixType.Method method) {
      ArrayList<String> params = new ArrayList<String>();
      params.add(getCTypeName(obj) + " *self");
      for (EvdatixType.Parameter param : method.getParameterList()) {
         String typeName = getCType(param.getType());
         // String parameters are read-only for the function; only single strings, as arrays are
         // GPtrArray.
         if (typeName.equals("gchar *")) {
            typeName = "const gchar *";
         }
         params.add(formatDecl(typeName, getCName(param.getName())));
      }
      params.add("GError **error");
      return "(" + join(params, ", ") + ")";
   }

   /**
    * The C type of a member, parameter or result. An optional single value is a pointer to it,
    * NULL when unset; an array is a GPtrArray of pointers, or a GArray of values.
    */
   protected String getCType(EvdatixType type) {
      String typeName;
      // A link is checked first and becomes a string whatever its type id.
      if (type.isLink()) {
         typeName = "gchar *";
      } else {
         switch (type.getTypeId()) {
         case VOID:    typeName = "void"; break;
         case BOOLEAN: typeName = "gboolean"; break;
         case BYTE:    typeName = "gint8"; break;
         case SHORT:   typeName = "gint16"; break;
         case INT:     typeName = "gint32"; break;
         case LONG:    typeName = "gint64"; break;
         case FLOAT:   typeName = "gfloat"; break;
         case DOUBLE:  typeName = "gdouble"; break;
         case STRING:      // fall through
         case TYPENAME:    // fall through
         case METHODNAME:  // fall through
         case PROPPATH:    // fall through
         case URI:     typeName = "gchar *"; break;
         case DATETIME:    typeName = "GDateTime *"; break;
         case BINARY:  typeName = "GBytes *"; break;
         case ANY:     typeName = "GValue *"; break;
         // Enums are held by value; an optional enum gets a pointer below.
         case ENUM:    typeName = getCTypeName(type.getObject()); break;
         case DATA:    typeName = getCTypeName(type.getObject()) + " *"; break;
         case MANAGED:
            typeName = (type.getObject() == null ? "GObject" : getCTypeName(type.getObject()))
                  + " *";
            break;
         default:
            // An unknown type id stops generation.
            throw new RuntimeException("C type unknown for typeId " + type.getTypeId());
         }
      }

      if (type.isArray()) {
         // The element type decides, e.g. gint32 gives GArray * and gchar * gives GPtrArray *.
         return typeName.endsWith("*") ? "GPtrArray *" : "GArray *";
      } else if (type.isOptional() && !typeName.endsWith("*")) {
         return typeName + " *";
      }
      return typeName;
   }
}
