/*
 * Checks the Java client stubs written for the example under the two options -Ajava-package and
 * -Avijava. generate runs the emitter into a temporary folder, compiles every .java file found
 * there with the system compiler, and returns the com/acme/client folder. The tests then check
 * fragments of single files with assertHas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Java client stubs of the example (-Ajava-package, -Avijava), which must compile. */
public class JavaStubEmitterTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** Runs the example with the option, compiles all it wrote and returns package folder. */
   private Path generate(String option) throws Exception {
      // newFolder fails on an existing name, so each test can call generate once.
      File out = tmp.newFolder("out");
      // The option's value is the target package, and -Ajava-dir is the output root.
      Apt.Result result = Apt.example(option + "=com.acme.client", "-Ajava-dir=" + out);
      assertEquals(result.output, 0, result.exit);
      List<File> sources;
      // The walk stream holds open directory handles, so it is closed.
      try (Stream<Path> files = Files.walk(out.toPath())) {
         sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toFile)
            .collect(Collectors.toList());
      }
      // getSystemJavaCompiler returns null when the runtime has no compiler, and the getTask call
      // below would then throw.
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
         // Class files go to their own folder, so a later walk of out still finds sources alone.
         List<String> options = Arrays.asList("-d", tmp.newFolder("classes").getPath());
         // call returns true only when compilation ends without errors.
         assertTrue(javac.getTask(null, files, null, options, null,
                                  files.getJavaFileObjectsFromFiles(sources)).call());
      }
      return out.toPath().resolve("com/acme/client");
   }

   private static void assertHas(Path file, String... lines) throws Exception {
      String text = new String(Files.readAllBytes(file));
      for (String line : lines) {
         assertTrue(file + " lacks " + line + " in\n" + text, text.contains(line));
      }
   }

   @Test
   public void javaPackageWritesStubsThatCallTheClient() throws Exception {
      Path dir = generate("-Ajava-package");
      assertHas(dir.resolve("Color.java"), "public enum Color", "green,");
      // The trailing \n requires the class line to end there, with no extends or implements
      // clause.
      assertHas(dir.resolve("WidgetSpec.java"), "public class WidgetSpec\n",
                "private int size;", "public Color getColor() { return color; }",
                "private String[] tags;", "private java.util.Calendar created;");
      assertHas(dir.resolve("WidgetFault.java"), "class WidgetFault extends RuntimeException",
                "public void setReason(String reason)");
      // Each method forwards to invoke with its wsdl name and its arguments in an Object array.
      assertHas(dir.resolve("Widget.java"), "class Widget extends ManagedObject",
                "public WidgetSpec getSpec()\n",
                "public String[] getLabels()\n",
                "public void reconfigure(WidgetSpec spec, Widget peer) throws WidgetFault\n",
                "invoke(\"Reconfigure\", new Object[] {spec, peer});",
                "public void destroy() throws WidgetFault, RuntimeException\n",
                "invoke(\"DestroyWidget\", new Object[] {});");
   }

   @Test
   public void vijavaWritesPlainClassesReadingPropertiesByName() throws Exception {
      Path dir = generate("-Avijava");
      // The vijava stubs expose public fields together with getters.
      assertHas(dir.resolve("WidgetSpec.java"), "public String key;", "public String getKey()");
      // Properties are read by name and cast to the declared type.
      assertHas(dir.resolve("Widget.java"),
                "return (WidgetSpec) getCurrentProperty(\"spec\");",
                "public void reconfigure(WidgetSpec spec, Widget peer) throws WidgetFault\n");
      // The emitter also writes its own ManagedObject base class.
      assertHas(dir.resolve("ManagedObject.java"), "Object getProperty(ManagedObject target");
   }
}
