import com.sun.mirror.apt.Filer;

/**
 * Produces the C++ privilege header file.
 */
public class CppPrivilegeEmitter extends PrivilegeValidator {

   /**
    * Constructor.
    *
    * @param filer
    *           The filer to use
    * @param filename
    *           The filename to output to
    */
   CppPrivilegeEmitter(Filer filer, String filename) {
      super(filer, filename);
   }

   @Override
   public void emitPrivileges() {
      emitHeader();
      emitPrivilegeConstants();
      emitVmacorePrivileges();
      emitFooter();
   }

   private void emitHeader() {
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine("#pragma once");
      emitLine();
      emitLine("#ifndef _VIM_METHOD_PRIVS_H_");
      emitLine("#define _VIM_METHOD_PRIVS_H_");
      emitLine("#include \"vmacore/authorize.h\"");
      emitLine();
      emitLine("namespace Vmacore {");
      emitLine("namespace Authorize {");
      indent();
   }

   private void emitFooter() {
      unindent();
      emitLine("} // namespace Authorize");
      emitLine("} // namespace Vmacore");
      emitLine();
      emitLine();
      emitLine("#endif // _VIM_METHOD_PRIVS_H_");
   }

   static String GetPrivilegeConstant(String privilegeId) {
      return "PRIV_" + privilegeId.toUpperCase().replaceAll("\\.", "_");
   }

   private void emitPrivilegeConstants() {
      emitLine();
      for (Privilege priv : _privList) {
         String privConstant = GetPrivilegeConstant(priv.GetId());
         emitLine("static const char *" + privConstant + " = \"" + priv.GetId() + "\";");
      }
   }

   private void emitVmacorePrivileges() {
      emitLine();
      emitLine("class VmomiPrivileges : virtual public AppModelProvider {");
      emitLine("public:");
      indent();
      emitLine("void GetPrivileges(std::list<PrivilegeDef>& privs)");
      emitLine("{");
      indent();
      for (Privilege priv : _privList) {
         String privConstant = GetPrivilegeConstant(priv.GetId());
         emitLine("privs.push_back(PrivilegeDef(" + privConstant + ", \""
               + priv.GetGroupId() + "\", " + (priv.IsOnParent() ? "true" : "false") + "));");
      }
      unindent();
      emitLine("}");
      emitLine();
      unindent();
      emitLine("};");
   }
}
