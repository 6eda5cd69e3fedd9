import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

/** Runs the compiler (EvdatixApf) through the apt stand-in apt.Main, as the README example does. */
final class Apt {
   /** The evdatix roots given with every input (and kept out of emission). */
   private static final List<String> ROOTS = List.of("ManagedObject", "DataObject", "DynamicData",
         "MethodFault", "RuntimeFault", "version/version0");

   static final class Result {
      final int exit;
      /** Everything printed during the run. */
      final String output;

      Result(int exit, String output) {
         this.exit = exit;
         this.output = output;
      }
   }

   /** Compiles every .java under the folders (against target/classes), then runs EvdatixApf
       through apt.Main on them plus the evdatix roots, with the options. */
   static Result run(List<File> definitionFolders, String... options) throws IOException {
      List<String> sources = new ArrayList<>();
      for (File folder : definitionFolders) {
         try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toString()));
         }
      }
      // The target folder must already exist; each run gets a fresh folder inside it.
      File classes = Files.createTempDirectory(Path.of("target"), "definitions").toFile();
      // Definitions are compiled first without processors; apt.Main then loads them from this
      // classpath.
      List<String> args = new ArrayList<>(List.of("-proc:none", "-d", classes.getPath(), "-cp", "target/classes"));
      args.addAll(sources);
      ByteArrayOutputStream javacOut = new ByteArrayOutputStream();
      int exit = ToolProvider.getSystemJavaCompiler().run(null, javacOut, javacOut, args.toArray(new String[0]));
      // A javac failure returns its output at once, before apt.Main runs.
      if (exit != 0) {
         return new Result(exit, javacOut.toString());
      }
      args = new ArrayList<>(List.of("-cp", classes + File.pathSeparator + "target/classes",
                                     "-factory", "EvdatixApf"));
      // Root paths are relative to the working directory, so runs start from the module folder.
      for (String root : ROOTS) {
         String file = "src/main/java/evdatix/" + root + ".java";
         args.add("-Anoemit=" + file);
         sources.add(file);
      }
      args.addAll(Arrays.asList(options));
      args.addAll(sources);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // apt.Main prints to the standard streams; both are captured and restored in finally, even
      // if it throws.
      PrintStream oldOut = System.out, oldErr = System.err;
      try (PrintStream print = new PrintStream(out, true)) {
         System.setOut(print);
         System.setErr(print);
         exit = apt.Main.run(args.toArray(new String[0]));
      } finally {
         System.setOut(oldOut);
         System.setErr(oldErr);
      }
      return new Result(exit, out.toString());
   }

   /** Writes a definition file under the folder (for a test's extra definitions). */
   static File write(File folder, String path, String... lines) throws IOException {
      File file = new File(folder, path);
      // Creates package folders, such as com/acme, before writing.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), Arrays.asList(lines));
      return file;
   }

   /**
    * Fixed to target v2; extra options come after it.
    */
   static Result example(String... options) throws IOException {
      List<String> all = new ArrayList<>(List.of("-Aver-target=com.acme.version.v2"));
      all.addAll(Arrays.asList(options));
      return run(List.of(new File("example")), all.toArray(new String[0]));
   }
}
