import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -Aprivldif and -Aprivheader on the example: each privilege of example/privileges.xml is written. */
public class PrivilegeFilesTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String run(String option) throws Exception {
      File out = new File(tmp.getRoot(), "privileges.out");
      Apt.Result result = Apt.example("-A" + option + "=" + out, "-A" + option + "-xml=example/privileges.xml");
      assertEquals(result.output, 0, result.exit);
      return new String(Files.readAllBytes(out.toPath())).replace("\r\n", "\n");
   }

   @Test
   public void ldifHasAnEntryPerPrivilege() throws Exception {
      String ldif = run("privldif");
      assertTrue(ldif, ldif.startsWith("# AUTOMATICALLY GENERATED - DO NOT EDIT\nversion: 1\n"));
      assertTrue(ldif, ldif.contains("\n\ndn: cn=Acme.Widget.Reconfigure,ou=privileges\n"
            + "cn: Acme.Widget.Reconfigure\ngroup: Acme.Widget\nonParent: FALSE\n"));
      assertTrue(ldif, ldif.contains("\n\ndn: cn=Acme.Widget.Delete,ou=privileges\n"
            + "cn: Acme.Widget.Delete\ngroup: Acme.Widget\nonParent: TRUE\n"));
   }

   @Test
   public void headerHasAConstantAndATableRowPerPrivilege() throws Exception {
      String header = run("privheader");
      assertTrue(header, header.contains("#ifndef EVDATIX_METHOD_PRIVS_H\n#define EVDATIX_METHOD_PRIVS_H\n")
            && header.endsWith("#endif /* EVDATIX_METHOD_PRIVS_H */\n"));
      assertTrue(header, header.contains(
            "static const char PRIV_ACME_WIDGET_RECONFIGURE[] = \"Acme.Widget.Reconfigure\";\n"));
      assertTrue(header, header.contains(
            "static const char PRIV_ACME_WIDGET_DELETE[] = \"Acme.Widget.Delete\";\n"));
      assertTrue(header, header.contains(
            "   { PRIV_ACME_WIDGET_RECONFIGURE, \"Acme.Widget\", FALSE },\n"
            + "   { PRIV_ACME_WIDGET_DELETE, \"Acme.Widget\", TRUE },\n"
            + "   { NULL, NULL, FALSE }\n"));
   }
}
