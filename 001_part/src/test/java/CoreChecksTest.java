/*
 * Runs EvdatixApf through Apt on the example definitions plus extra files written into a JUnit
 * temporary folder, then checks the exit code and either the printed output or an emitted Python
 * file. Each test writes its inputs, calls Apt.run with -A options, and asserts on Result.exit and
 * Result.output. The output is passed as the assertion message, so a failure shows everything the
 * run printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The checks EvdatixApf always makes, through the apt launcher. */
public class CoreChecksTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void rejectsABadDefinitionAndAMissingTargetVersion() throws Exception {
      File bad = Apt.write(tmp.getRoot(), "com/acme/Bad.java",
            "package com.acme;",
            "@com.acme.version.v1",
            "public class Bad extends evdatix.DataObject {",
            "   public char letter;",
            "}");
      Apt.Result r = Apt.run(List.of(new File("example"), tmp.getRoot()), "-Aver-target=com.acme.version.v2");
      assertEquals(r.output, 1, r.exit);
      assertTrue(r.output, r.output.contains("Bad.letter")
                           && r.output.contains("char in " + bad.getAbsolutePath() + ":4"));

      // Same example folder with no options at all, so the missing target version alone must give
      // exit 1.
      r = Apt.run(List.of(new File("example")));
      assertEquals(r.output, 1, r.exit);
      assertTrue(r.output, r.output.contains("error: Target version not specified through -Aver-target"));
   }

   @Test
   public void namesNestedTaskTypeByItsContainerAndMapsObjectToDynamicData() throws Exception {
      Apt.write(tmp.getRoot(), "com/acme/Holder.java",
            "package com.acme;",
            "@com.acme.version.v1",
            "public class Holder extends evdatix.DataObject {",
            "   @com.acme.version.v1 public static class TaskInfo extends evdatix.DataObject { public String state; }",
            "}");
      Apt.write(tmp.getRoot(), "com/acme/Runner.java",
            "package com.acme;",
            "import evdatix.*;",
            "@com.acme.version.v1 @managed",
            "public interface Runner extends ManagedObject {",
            "   @task @privilege(\"System.Read\") void run(Object argument);",
            "}");
      File py = new File(tmp.getRoot(), "out.py");
      // Only the example's version folder is included beside the test's own files.
      // -Atask-return-type names the nested TaskInfo through its container Holder. The Python
      // output must show the Object parameter as evdatix.DynamicData and the task's return as that
      // nested name.
      Apt.Result r = Apt.run(List.of(new File("example/com/acme/version"), tmp.getRoot()),
            "-Aver-target=com.acme.version.v1", "-Atask-return-type=com.acme.Holder.TaskInfo",
            "-Apy=" + py);
      assertEquals(r.output, 0, r.exit);
      String out = new String(java.nio.file.Files.readAllBytes(py.toPath()));
      assertTrue(out, out.contains("(\"argument\", \"evdatix.DynamicData\"")
                      && out.contains("(0, \"com.acme.Holder.TaskInfo\", \"void\")"));
   }
}
