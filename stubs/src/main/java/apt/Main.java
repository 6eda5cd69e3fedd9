/*
 * Stand-in for the apt host (the tool that loaded a com.sun.mirror AnnotationProcessorFactory and
 * ran it on Java sources; gone from Java and not served). It runs javac (javax.tools, -proc:only)
 * with one JSR 269 processor that, in the first round, loads the factory and hands it the mirror
 * objects of Mirrors.
 *
 * Command line: -cp <path> -factory <class> [-A<key>[=<value>]...] <source files>
 * The factory is loaded from the -cp entries in a fresh class loader per run, so its
 * Class.forName calls find the compiled definitions and its static state starts anew.
 */
package apt;

import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public final class Main {
   private String _factory;
   private ClassLoader _loader;
   /** apt's form: each key is the whole "-Akey=value" text; the value is the part after "=". */
   private final Map<String, String> _options = new LinkedHashMap<>();
   private final Set<String> _errors = new HashSet<>();
   private int _errorCount;

   public static void main(String[] args) {
      System.exit(run(args));
   }

   /** Returns 0, or 1 when javac or the factory reported an error or the factory threw. */
   public static int run(String... args) {
      try {
         return new Main().runInt(args);
      } catch (IOException ex) {
         System.err.println("error: " + ex.getMessage());
         return 1;
      }
   }

   private int runInt(String[] args) throws IOException {
      String classPath = "";
      List<String> sources = new ArrayList<>();
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         if (arg.equals("-cp") || arg.equals("-classpath")) {
            classPath = args[++i];
         } else if (arg.equals("-factory")) {
            _factory = args[++i];
         } else if (arg.startsWith("-A")) {
            int eq = arg.indexOf('=');
            _options.put(arg, eq < 0 ? null : arg.substring(eq + 1));
         } else {
            sources.add(arg);
         }
      }
      List<URL> urls = new ArrayList<>();
      for (String entry : classPath.split(File.pathSeparator)) {
         if (!entry.isEmpty()) {
            urls.add(new File(entry).toURI().toURL());
         }
      }
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      PrintWriter out = new PrintWriter(System.err, true);
      try (URLClassLoader loader = new ChildFirstLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());
           StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
         _loader = loader;
         // -proc:only never writes class files, whereas apt compiled the sources after processing
         // unless given -nocompile.
         JavaCompiler.CompilationTask task = javac.getTask(out, files, null,
               List.of("-proc:only", "-encoding", "UTF-8", "-classpath", classPath), null,
               files.getJavaFileObjectsFromStrings(sources));
         task.setProcessors(List.of(new Host()));
         boolean ok = task.call();
         out.flush();
         return ok && _errorCount == 0 ? 0 : 1;
      }
   }

   /** Compiler-style diagnostics: "<file>:<line>: error: <msg>", or "error: <msg>" without a position. */
   private void print(String kind, SourcePosition pos, String msg) {
      if (kind.equals("error")) {
         _errorCount++;
         _errors.add(msg);
      }
      String prefix = kind.equals("notice") ? "" : kind + ": ";
      System.err.println((pos == null ? "" : pos.file() + ":" + pos.line() + ": ") + prefix + msg);
   }

   /** "error: <message>: <cause's message>...", leaving out what was already said. */
   private void printException(Throwable t) {
      List<String> messages = new ArrayList<>();
      for (Throwable c = t; c != null; c = c.getCause()) {
         String msg = c.getMessage() != null ? c.getMessage() : c.getCause() == null ? c.toString() : null;
         if (msg != null && !_errors.contains(msg) && messages.stream().noneMatch(m -> m.contains(msg))) {
            messages.add(msg);
         }
      }
      _errorCount++;
      if (!messages.isEmpty()) {
         System.err.println("error: " + String.join(": ", messages));
      }
   }

   /** The one JSR 269 processor: runs the factory's processor in the first round. */
   private final class Host extends AbstractProcessor {
      private boolean _done;

      @Override
      public Set<String> getSupportedAnnotationTypes() {
         return Set.of("*");
      }

      @Override
      public SourceVersion getSupportedSourceVersion() {
         return SourceVersion.latestSupported();
      }

      @Override
      public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
         if (_done) {
            return false;
         }
         _done = true;
         Mirrors mirrors = new Mirrors(processingEnv, Main.this::print);
         Set<AnnotationTypeDeclaration> atds = new HashSet<>();
         for (TypeElement a : annotations) {
            atds.add((AnnotationTypeDeclaration)mirrors.declaration(a));
         }
         try {
            AnnotationProcessorFactory factory = (AnnotationProcessorFactory)
                  Class.forName(_factory, true, _loader).getDeclaredConstructor().newInstance();
            factory.getProcessorFor(atds, mirrors.environment(round.getRootElements(), _options)).process();
         } catch (Throwable t) {
            printException(t);
         }
         return false;
      }
   }

   /** Loads from its own entries first; the platform and the mirror API come from the parent. */
   private static final class ChildFirstLoader extends URLClassLoader {
      ChildFirstLoader(URL[] urls, ClassLoader parent) {
         super(urls, parent);
      }

      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
         for (String prefix : new String[] { "java.", "javax.", "jdk.", "sun.", "com.sun." }) {
            if (name.startsWith(prefix)) {
               return super.loadClass(name, resolve);
            }
         }
         synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
               try {
                  c = findClass(name);
               } catch (ClassNotFoundException ex) {
                  c = super.loadClass(name, false);
               }
            }
            if (resolve) {
               resolveClass(c);
            }
            return c;
         }
      }
   }
}
