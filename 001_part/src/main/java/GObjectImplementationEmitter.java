import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Emits the GObject C implementation file, the C counterpart of CppImplementationEmitter: the type
 * registration of every emitted type and a body for every function that GObjectInterfaceEmitter
 * declares. It extends that emitter to build on the same names and includes; the headers are
 * included by their path under the header directory.
 */
class GObjectImplementationEmitter extends GObjectInterfaceEmitter
{
   private final String _filename;

   /**
    * Constructs GObject implementation emitter.
    */
   GObjectImplementationEmitter(Filer filer, String filename)
   {
      // No header directory: this emitter writes the one C file.
      super(filer, null);
      _filename = filename;
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_filename);
      emitFileHeader();
      emitIncludes();
      emitLine();
      // A TreeSet keeps the includes sorted, so the output is stable from run to run.
      TreeSet<String> includeSet = new TreeSet<String>();
      for (EvdatixType.Object obj: objects) {
         if (!isBuiltin(obj)) {
            // Paths relative to the header directory, as the headers include each other; builtin
            // types have no generated header.
            includeSet.add(getHeaderFile(obj, ""));
         }
      }
      for (String includeFile: includeSet) {
         emitLine("#include ", qq(includeFile));
      }
      emitLine();

      for (EvdatixType.Object obj: objects) {
         if (!isBuiltin(obj)) {
            emitObject(obj);
         }
      }
      endFile();
   }

   /**
    * Emit the registration of an enum type, with each value's name and, as its nick, the name in
    * the definitions.
    */
   @Override
   protected void emitEnum(EvdatixType.Enum obj)
   {
      ArrayList<String> valueNames = getEnumValueNames(obj);
      beginFunction("GType", getCPrefix(obj) + "_get_type (void)");
      // Zero until g_once_init_enter lets exactly one thread register the type; later calls return
      // the stored GType.
      emitLine("static gsize type = 0;");
      emitLine("static const GEnumValue values[] = {");
      indent();
      for (int i = 0; i < valueNames.size(); i++) {
         // Each entry is value, value name and nick; the names come in the order of getValueList,
         // so index i pairs them.
         emitLine("{ ", valueNames.get(i), ", ", qq(valueNames.get(i)), ", ",
                  qq(obj.getValueList().get(i)), " },");
      }
      // The all-zero entry ends the table that g_enum_register_static reads.
      emitLine("{ 0, NULL, NULL }");
      unindent();
      emitLine("};");
      emitLine();
      emitLine("if (g_once_init_enter (&type)) {");
      indent();
      emitLine("g_once_init_leave (&type, g_enum_register_static (",
               qq(getCTypeName(obj)), ", values));");
      unindent();
      emitLine("}");
      emitLine("return type;");
      endFunction();
   }

   /**
    * Emit the boxed type of a data object: its registration and the functions that copy and free
    * the struct with its members. A fault also gets its error domain.
    */
   @Override
   protected void emitDataObject(EvdatixType.DataObject obj)
   {
      String typeName = getCTypeName(obj);
      String prefix = getCPrefix(obj);

      // Defines prefix_get_type from the copy and free functions below, which the header declares.
      emitLine("G_DEFINE_BOXED_TYPE (", typeName, ", ", prefix, ", ", prefix, "_copy, ",
               prefix, "_free)");
      if (obj.isFault()) {
         // The quark string is the prefix with '-' for '_', as G_DEFINE_QUARK asks.
         emitLine("G_DEFINE_QUARK (", prefix.replace('_', '-'), "-error-quark, ", prefix,
                  "_error)");
      }
      emitLine();

      beginFunction(typeName + " *", prefix + "_copy (const " + typeName + " *self)");
      // The values are copied with the struct, then each pointer gets its own copy or reference.
      emitLine(typeName, " *copy = g_memdup2 (self, sizeof *self);");
      emitLine();
      // For a string member key this gives "copy->key = self->key ? g_strdup (self->key) : NULL;";
      // NULL members stay NULL.
      emitPointerMembers(obj, 0, "copy->%1$s = self->%1$s ? %2$s : NULL;");
      emitLine("return copy;");
      endFunction();

      beginFunction("void", prefix + "_free (" + typeName + " *self)");
      // Members are released before g_free, since they are read through self.
      emitPointerMembers(obj, 1, "if (self->%1$s) %2$s;");
      emitLine("g_free (self);");
      endFunction();
   }

   /**
    * Emit the abstract class of a managed object and its functions. Each function checks its
    * object and calls the virtual function that a class deriving from this one fills in.
    */
   @Override
   protected void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      String typeName = getCTypeName(obj);
      String prefix = getCPrefix(obj);
      // Must name the same parent as G_DECLARE_DERIVABLE_TYPE in the header.
      String parentType = hasParentClass(obj) ? getCTypeMacro(obj.getBaseObject()) : "G_TYPE_OBJECT";

      emitLine("G_DEFINE_ABSTRACT_TYPE (", typeName, ", ", prefix, ", ", parentType, ")");
      emitLine();
      // G_DEFINE_ABSTRACT_TYPE needs both functions, even empty.
      beginFunction("static void", prefix + "_class_init (" + typeName + "Class *klass)");
      endFunction();
      beginFunction("static void", prefix + "_init (" + typeName + " *self)");
      endFunction();

      for (EvdatixType.Method method: getFunctionList(obj)) {
         String returnTypeName = getCReturnType(method);
         // The value returned when a check fails
         String failure = returnTypeName.equals("gboolean") ?
            "FALSE" : (returnTypeName.endsWith("*") ? "NULL" : "0");
         String virtualName = getVirtualName(method);
         ArrayList<String> args = new ArrayList<String>();
         args.add("self");
         for (EvdatixType.Parameter param: method.getParameterList()) {
            args.add(getCName(param.getName()));
         }
         // The error goes last, as in formatParameters.
         args.add("error");

         beginFunction(returnTypeName,
                       getFunctionName(obj, method) + " " + formatParameters(obj, method));
         emitLine(typeName, "Class *klass;");
         emitLine();
         // The instance check macro that G_DECLARE_DERIVABLE_TYPE defines, i.e.
         // COM_ACME_IS_WIDGET.
         emitLine("g_return_val_if_fail (", getCModule(obj), "_IS_", getCObjectName(obj),
                  " (self), ", failure, ");");
         // GError rule: the caller passes NULL or an unset error.
         emitLine("g_return_val_if_fail (error == NULL || *error == NULL, ", failure, ");");
         emitLine("klass = ", prefix.toUpperCase(), "_GET_CLASS (self);");
         // The class is abstract; a subclass that leaves the function NULL gets a critical warning
         // and the failure value instead of a crash.
         emitLine("g_return_val_if_fail (klass->", virtualName, " != NULL, ", failure, ");");
         emitLine("return klass->", virtualName, " (", join(args, ", "), ");");
         endFunction();
      }
   }

   /**
    * Emit the head of a function definition and open its body.
    */
   private void beginFunction(String returnTypeName, String declarator)
   {
      emitLine(returnTypeName);
      emitLine(declarator);
      emitLine("{");
      indent();
   }

   private void endFunction()
   {
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Emit one line for each member of a data struct held through a pointer: the format with the
    * member's name and its copy call (call 0) or free call (call 1).
    */
   private void emitPointerMembers(EvdatixType.DataObject obj, int call, String format)
   {
      for (EvdatixType.Property property: getStructPropertyList(obj)) {
         String[] copyAndFree = getCopyAndFree(property.getType());
         if (copyAndFree != null) {
            String member = getCName(property.getName());
            // The call is formatted with "self->member" first, then placed in the line format.
            emitLine(String.format(format, member,
                                   String.format(copyAndFree[call], "self->" + member)));
         }
      }
   }

   /**
    * The calls that copy and free a struct member of the given type, with "%s" (or "%1$s") for
    * the member, which is not NULL; null for a member held by value.
    */
   private String[] getCopyAndFree(EvdatixType type)
   {
      String typeName = getCType(type);
      // A member held by value was copied by g_memdup2 and needs no freeing.
      if (!typeName.endsWith("*")) {
         return null;
      }
      if (type.isArray()) {
         // Arrays are shared, not duplicated: the copy takes a new reference to the same array.
         return typeName.startsWith("GPtrArray") ?
            new String[] {"g_ptr_array_ref (%s)", "g_ptr_array_unref (%s)"} :
            new String[] {"g_array_ref (%s)", "g_array_unref (%s)"};
      }
      // Checked before the switch because strings, type names, method names, property paths, URIs
      // and links all map to gchar *.
      if (typeName.equals("gchar *")) {
         return new String[] {"g_strdup (%s)", "g_free (%s)"};
      }
      switch (type.getTypeId()) {
      case DATETIME:
         return new String[] {"g_date_time_ref (%s)", "g_date_time_unref (%s)"};
      case BINARY:
         return new String[] {"g_bytes_ref (%s)", "g_bytes_unref (%s)"};
      case ANY:
         return new String[] {"g_boxed_copy (G_TYPE_VALUE, %s)", "g_boxed_free (G_TYPE_VALUE, %s)"};
      case DATA:
         String prefix = getCPrefix(type.getObject());
         return new String[] {prefix + "_copy (%s)", prefix + "_free (%s)"};
      case MANAGED:
         return new String[] {"g_object_ref (%s)", "g_object_unref (%s)"};
      default:
         // An optional single value
         return new String[] {"g_memdup2 (%1$s, sizeof *%1$s)", "g_free (%s)"};
      }
   }
}
