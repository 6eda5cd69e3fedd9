import com.sun.mirror.apt.Filer;

/**
 * Produces the C privilege header file for the GObject bindings.
 */
public class GObjectPrivilegeEmitter extends PrivilegeValidator {

   /**
    * Constructor.
    *
    * @param filer
    *           The filer to use
    * @param filename
    *           The filename to output to
    */
   GObjectPrivilegeEmitter(Filer filer, String filename) {
      super(filer, filename);
   }

   @Override
   public void emitPrivileges() {
      emitHeader();
      emitPrivilegeConstants();
      emitPrivilegeTable();
      emitFooter();
   }

   private void emitHeader() {
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      emitLine("#ifndef EVDATIX_METHOD_PRIVS_H");
      emitLine("#define EVDATIX_METHOD_PRIVS_H");
      emitLine("#include <glib.h>");
   }

   private void emitFooter() {
      emitLine();
      emitLine("#endif /* EVDATIX_METHOD_PRIVS_H */");
   }

   private void emitPrivilegeConstants() {
      emitLine();
      // Arrays rather than pointers, so that the table below may use them in its initializer.
      for (Privilege priv : _privList) {
         emitLine("static const char " + CppPrivilegeEmitter.GetPrivilegeConstant(priv.GetId()) + "[] = \""
               + priv.GetId() + "\";");
      }
   }

   private void emitPrivilegeTable() {
      emitLine();
      emitLine("typedef struct {");
      indent();
      emitLine("const char *id;");
      emitLine("const char *groupId;");
      emitLine("gboolean onParent;");
      unindent();
      emitLine("} EvdatixPrivilegeDef;");
      emitLine();
      emitLine("static const EvdatixPrivilegeDef evdatix_privileges[] = {");
      indent();
      for (Privilege priv : _privList) {
         emitLine("{ " + CppPrivilegeEmitter.GetPrivilegeConstant(priv.GetId()) + ", \"" + priv.GetGroupId() + "\", "
               + (priv.IsOnParent() ? "TRUE" : "FALSE") + " },");
      }
      // The NULL entry ends the table, and keeps it valid C when no privilege is loaded.
      emitLine("{ NULL, NULL, FALSE }");
      unindent();
      emitLine("};");
   }
}
