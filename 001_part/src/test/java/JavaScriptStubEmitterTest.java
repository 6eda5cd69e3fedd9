/*
 * Checks the JavaScript stubs written with -Ajs. The first test uses the example at its default
 * target and checks the version, enum, data and managed type registrations. The second lowers the
 * target to v1 and checks that v2 and its members drop out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaScriptStubEmitterTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Exit 0 is asserted before the file is read, so a failed run reports the tool output rather
    * than a missing file.
    */
   private String js(Apt.Result result, File file) throws Exception {
      assertEquals(result.output, 0, result.exit);
      return Files.readString(file.toPath());
   }

   @Test
   public void registersVersionsAndTypesOfTheExample() throws Exception {
      File file = new File(tmp.getRoot(), "stubs.js");
      String js = js(Apt.example("-Ajs=" + file), file);
      // Each version is registered with its namespace and its short version string.
      assertTrue(js, js.contains("AddVersion(\"com.acme.version.v1\", \"urn:acme/1.0\", \"1.0\", false, "));
      assertTrue(js, js.contains("AddVersion(\"com.acme.version.v2\", \"urn:acme/2.0\", \"2.0\", false, "));
      // v2 is declared a child of v1.
      assertTrue(js, js.contains("AddVersionParent(\"com.acme.version.v2\", \"com.acme.version.v1\");"));
      assertTrue(js, js.contains("CreateEnumType(\"com.acme.Color\", \"ComAcmeColor\", \"com.acme.version.v1\", [\"red\", \"green\", \"blue\"]);"));
      // CreateDataType takes the name, wsdl name, base type and version, then field tuples of
      // name, type, version and flags.
      assertTrue(js, js.contains("CreateDataType(\"com.acme.WidgetFault\", \"ComAcmeWidgetFault\", \"evdatix.MethodFault\", \"com.acme.version.v1\", [[\"reason\", \"string\", \"com.acme.version.v1\", 0]]);"));
      assertTrue(js, js.contains("CreateDataType(\"com.acme.WidgetSpec\", \"ComAcmeWidgetSpec\", \"evdatix.DynamicData\", \"com.acme.version.v1\", [[\"key\", \"string\", \"com.acme.version.v1\", 0], "));
      assertTrue(js, js.contains("[\"tags\", \"string[]\", \"com.acme.version.v1\", F_OPTIONAL], "));
      assertTrue(js, js.contains("[\"created\", \"evdatix.DateTime\", \"com.acme.version.v2\", F_OPTIONAL]]);"));
      // Properties add a privilege. Method tuples list the name, wsdl name, version, parameters,
      // return, privilege and faults, and destroy adds RuntimeFault to its faults.
      assertTrue(js, js.contains("CreateManagedType(\"com.acme.Widget\", \"ComAcmeWidget\", \"evdatix.ManagedObject\", \"com.acme.version.v1\", "
            + "[[\"spec\", \"com.acme.WidgetSpec\", \"com.acme.version.v1\", 0, \"System.Read\"], "
            + "[\"labels\", \"string[]\", \"com.acme.version.v1\", F_OPTIONAL, \"System.Read\"]], "
            + "[[\"reconfigure\", \"Reconfigure\", \"com.acme.version.v1\", [[\"spec\", \"com.acme.WidgetSpec\", \"com.acme.version.v1\", 0, null], "
            + "[\"peer\", \"com.acme.Widget\", \"com.acme.version.v1\", F_OPTIONAL, null]], [0, \"void\", \"void\"], \"Acme.Widget.Reconfigure\", [\"com.acme.WidgetFault\"]], "
            + "[\"destroy\", \"DestroyWidget\", \"com.acme.version.v2\", [], [0, \"void\", \"void\"], \"Acme.Widget.Delete\", [\"com.acme.WidgetFault\", \"evdatix.RuntimeFault\"]]]);"));
   }

   /** A version newer than the target is not registered, and nor are its members. */
   @Test
   public void leavesOutWhatIsNewerThanTheTarget() throws Exception {
      File file = new File(tmp.getRoot(), "v1.js");
      // With target v1, the v2 version and every member it introduced should be dropped.
      String js = js(Apt.run(List.of(new File("example")), "-Aver-target=com.acme.version.v1", "-Ajs=" + file), file);
      // v1's parent is now the built-in base version.
      assertTrue(js, js.contains("AddVersionParent(\"com.acme.version.v1\", \"evdatix.version.version0\");"));
      assertFalse(js, js.contains("com.acme.version.v2"));
      // The field list closes right after password, because created, a v2 field, is gone.
      assertTrue(js, js.contains("[\"password\", \"string\", \"com.acme.version.v1\", F_OPTIONAL]]);"));
   }
}
