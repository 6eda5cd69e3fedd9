import com.sun.mirror.apt.Filer;

/**
 * Produces the LDIF file of the privileges: one entry a privilege, named by its id under
 * ou=privileges, with its group and whether it is checked on the parent.
 */
public class LdapPrivilegeEmitter extends PrivilegeValidator {

   /**
    * Constructor.
    *
    * @param filer
    *           The filer to use
    * @param filename
    *           The filename to output to
    */
   LdapPrivilegeEmitter(Filer filer, String filename) {
      super(filer, filename);
   }

   @Override
   public void emitPrivileges() {
      // Comment lines may stand anywhere in LDIF; the version line opens the content.
      emitLine("# AUTOMATICALLY GENERATED - DO NOT EDIT");
      emitLine("version: 1");
      for (Privilege priv : _privList) {
         // An empty line ends the entry before it.
         emitLine();
         emitLine("dn: cn=" + priv.GetId() + ",ou=privileges");
         emitLine("cn: " + priv.GetId());
         emitLine("group: " + priv.GetGroupId());
         // LDAP writes booleans in capitals.
         emitLine("onParent: " + (priv.IsOnParent() ? "TRUE" : "FALSE"));
      }
   }
}
