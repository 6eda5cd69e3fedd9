/*
 * Runs the code emitters over the example definitions and checks their output by substring. Each
 * test builds processor options, runs them through the Apt helper, asserts the exit code and
 * searches the written files for expected fragments. Several tests write extra definitions into a
 * temporary folder with Apt.write and run them beside example with a -Aver-target version. Files
 * under the TemporaryFolder rule are removed by JUnit. The Java server emitter's java folder is
 * cleared by deleteJavaOutput after every test, and once in mid-test so that a second run starts
 * from an empty folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One run per emitter on the README example (001_part/example), through the apt launcher. */
public class EmittersTest {
   /** The Java server emitter always writes under ./java (the working directory: 001_part). */
   private static final File JAVA = new File("java");

   /**
    * Each test gets a fresh folder that JUnit deletes afterwards, so output paths under it cannot
    * collide across tests.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * This runs after each test, whether or not the test wrote Java output, because one test's java
    * tree would otherwise satisfy the assertions of the next.
    */
   @After
   public void deleteJavaOutput() throws IOException {
      // Files.walk throws when its start path is missing, so the walk is skipped when nothing was
      // written.
      if (JAVA.exists()) {
         // The stream holds open directory handles, so it is closed with try-with-resources.
         try (var files = Files.walk(JAVA.toPath())) {
            // Reverse path order puts every file before its parent folder, so each folder is empty
            // by the time its own delete runs. The boolean results of delete are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
         }
      }
   }

   @Test
   public void cppHeaders() throws Exception {
      // -Ahpp-dir takes a folder, and one header is read per type at Com/Acme/<Type>.h.
      File dir = new File(tmp.getRoot(), "hpp");
      ok(Apt.example("-Ahpp-dir=" + dir));
      // Widget is managed: each property becomes a getter filling a Ref result, and each method a
      // pure virtual member.
      has(read(dir, "Com/Acme/Widget.h"), " * A widget.", "class Widget : virtual public ::Evdatix::ManagedObject",
          "GetSpec(Ref< ::Com::Acme::WidgetSpec >& result", "GetLabels(Ref< Vmomi::Array<Vmomi::String> >& result",
          "virtual void Reconfigure(::Com::Acme::WidgetSpec *spec, Vmomi::MoRef *peer) = 0;",
          "virtual void Destroy() = 0;");
      // Fields seen as optional elsewhere (color, password, created) are wrapped in Optional, the
      // tags array in ArrayField, and key and size stay plain.
      has(read(dir, "Com/Acme/WidgetSpec.h"), "class WidgetSpec : public ::Evdatix::DynamicData",
          "Vmomi::String _key;", "int32 _size;", "Optional< ::Com::Acme::Color > _color;",
          "ArrayField< Vmomi::Array<Vmomi::String> > _tags;", "Optional<Vmomi::String> _password;",
          "Optional<Vmomi::DateTime> _created;");
      has(read(dir, "Com/Acme/WidgetFault.h"), "class WidgetFault : public ::Evdatix::MethodFault", "_reason");
      // The enum constants are listed one per line, each followed by a comma.
      has(read(dir, "Com/Acme/Color.h"), "red,", "green,", "blue,");
   }

   @Test
   public void cppImplementation() throws Exception {
      File file = new File(tmp.getRoot(), "all.cpp");
      // -Acpp writes every type into the one file given.
      ok(Apt.example("-Acpp=" + file));
      // Method rows carry the name, the wsdl name and the privilege. Field rows carry the type
      // info, the flags and the version that added the field, so created is F_OPTIONAL from v2
      // while key is 0 from v1.
      has(read(file), "{\"reconfigure\", \"Reconfigure\", \"Acme.Widget.Reconfigure\"",
          "{\"destroy\", \"DestroyWidget\", \"Acme.Widget.Delete\"",
          "{\"key\", NULL, NULL, &gStringTypeInfo, 0, \"com.acme.version.v1\"}",
          "{\"created\", NULL, NULL, &gDateTimeTypeInfo, F_OPTIONAL, \"com.acme.version.v2\"}",
          "WidgetFault::WidgetFault(const Vmomi::String& reason_)", "COLOR_RED = \"red\"");
      File dir = new File(tmp.getRoot(), "cpp");
      // -Acpp-dir instead splits the output into several files, of which typeinfo.cpp and stub.cpp
      // are checked.
      ok(Apt.example("-Acpp-dir=" + dir));
      has(read(dir, "typeinfo.cpp"), "gComAcmeWidgetTypeInfo", "gComAcmeWidgetSpecTypeInfo");
      has(read(dir, "stub.cpp"), "WidgetStub::Reconfigure(::Com::Acme::WidgetSpec *spec, Vmomi::MoRef *peer)");

      // Once the target names its service, a version that names none has no namespace and no entry.
      File defs = tmp.newFolder("defs");
      // This gives com.acme a service name and a namespace, so the target version's service is
      // known.
      Apt.write(defs, "com/acme/package-info.java",
            "@evdatix.service(name = \"acme\", namespace = \"urn:acme\") package com.acme;");
      // This is a version annotation in another package, with a wsdlName but no service of its
      // own.
      Apt.write(defs, "org/other/version/v5.java", "package org.other.version;",
            "@evdatix.wsdlName(\"urn:other/5\") @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)",
            "public @interface v5 {}");
      // The example and the extra folder are compiled together against target v2, and the output
      // overwrites the same all.cpp.
      ok(Apt.run(List.of(new File("example"), defs), "-Aver-target=com.acme.version.v2", "-Acpp=" + file));
      String cpp = read(file);
      // The last argument of AddVersion is now the acme service namespace.
      has(cpp, "AddVersion(\"com.acme.version.v2\", \"urn:acme/2.0\", \"2.0\", false, \"\", false, \"urn:acme\");");
      // The foreign version leaves no trace in the output, not even its name.
      assertFalse(cpp, cpp.contains("org.other.version.v5"));
   }

   @Test
   public void cppPrivileges() throws Exception {
      File file = new File(tmp.getRoot(), "privs.h");
      // -Aprivhpp-xml names the privilege list the header is built from, as a path relative to the
      // working directory.
      ok(Apt.example("-Aprivhpp=" + file, "-Aprivhpp-xml=example/privileges.xml"));
      // Each privilege gives a constant and a PrivilegeDef row with its group and a flag: false
      // for Reconfigure and true for Delete.
      has(read(file), "PRIV_ACME_WIDGET_RECONFIGURE = \"Acme.Widget.Reconfigure\"",
          "PrivilegeDef(PRIV_ACME_WIDGET_RECONFIGURE, \"Acme.Widget\", false)",
          "PrivilegeDef(PRIV_ACME_WIDGET_DELETE, \"Acme.Widget\", true)");

      File defs = tmp.newFolder("defs");
      // Gadget adds a managed method, poke, that carries no @privilege.
      Apt.write(defs, "com/acme/Gadget.java",
            "package com.acme;",
            "@com.acme.version.v1 @evdatix.managed",
            "public interface Gadget extends evdatix.ManagedObject { void poke(); }");
      Apt.Result r = Apt.run(List.of(new File("example"), defs), "-Aver-target=com.acme.version.v2",
                             "-Aprivhpp=" + file, "-Aprivhpp-xml=example/privileges.xml");
      // Exit code 1 marks the failed run, and the message is passed so it shows when the assertion
      // fails.
      assertEquals(r.output, 1, r.exit);
      // The error names the method by its qualified name.
      has(r.output, "com.acme.Gadget.poke", "error: Fix managed methods missing privileges.");
   }

   @Test
   public void csPrivilegeIds() throws Exception {
      File file = new File(tmp.getRoot(), "PrivilegeIds.cs");
      // -Acs-priv-consts is the output file and -Acs-priv-xml the privilege list.
      ok(Apt.example("-Acs-priv-consts=" + file, "-Acs-priv-xml=example/privileges.xml"));
      // Each dotted segment of a privilege id becomes a nested class, so Acme.Widget.Reconfigure
      // yields class Acme, then class Widget, then the field Reconfigure.
      has(read(file), "public class Acme", "public class Widget",
          "Reconfigure = new PrivilegeId(\"Acme.Widget.Reconfigure\");",
          "Delete = new PrivilegeId(\"Acme.Widget.Delete\");", "Read = new PrivilegeId(\"System.Read\");");
   }

   @Test
   public void dot() throws Exception {
      File file = new File(tmp.getRoot(), "example.dot");
      // The letters of -Adot-options are passed as they stand.
      ok(Apt.example("-Adot=" + file, "-Adot-options=pmrh"));
      // Each type is a record node whose port d0 holds its quoted name and whose next ports hold
      // its fields, and managed Widget also lists its methods in an Mrecord. The edge from
      // Widget:d1 (spec) to WidgetSpec:d0 links a field to its type, and a plain edge links
      // WidgetFault to its supertype.
      has(read(file),
          "com_acme_Widget[label=\"{ <d0>\\\"Widget\\\"|<d1> ComAcmeWidgetSpec spec|<d2> String labels"
          + "|reconfigure()|destroy()}\" shape=Mrecord];",
          "com_acme_WidgetSpec[label=\"{ <d0>\\\"WidgetSpec\\\"|<d1> String key|<d2> Int size|<d3> ComAcmeColor color"
          + "|<d4> String tags|<d5> String password|<d6> DateTime created}\" shape=record];",
          "com_acme_Widget:d1 -> com_acme_WidgetSpec:d0;", "com_acme_WidgetFault -> evdatix_MethodFault");
   }

   @Test
   public void python() throws Exception {
      File defs = tmp.newFolder("defs");
      // Gadget adds a public method, poke, and an @internal one, tweak, so the full and public
      // outputs differ.
      Apt.write(defs, "com/acme/Gadget.java",
            "package com.acme;",
            "import evdatix.*;",
            "@com.acme.version.v1 @managed",
            "public interface Gadget extends ManagedObject {",
            "   @privilege(\"System.Read\") void poke();",
            "   @internal @privilege(\"System.Read\") void tweak();",
            "}");
      // -Apy gets the full module and -Apypublic the published one.
      File full = new File(tmp.getRoot(), "full.py"), pub = new File(tmp.getRoot(), "public.py");
      ok(Apt.run(List.of(new File("example"), defs), "-Aver-target=com.acme.version.v2",
                 "-Apy=" + full, "-Apypublic=" + pub));
      // Type rows carry the qualified name, the wsdl name and the first version. Field tuples are
      // (name, type, version, flags), and managed properties add a privilege.
      has(read(full), "CreateEnumType(\"com.acme.Color\", \"ComAcmeColor\", \"com.acme.version.v1\", [\"red\", \"green\", \"blue\"])",
          "(\"key\", \"string\", \"com.acme.version.v1\", 0), (\"size\", \"int\", \"com.acme.version.v1\", 0), "
          + "(\"color\", \"com.acme.Color\", \"com.acme.version.v1\", F_OPTIONAL)",
          "(\"created\", \"evdatix.DateTime\", \"com.acme.version.v2\", F_OPTIONAL)",
          "CreateDataType(\"com.acme.WidgetFault\", \"ComAcmeWidgetFault\", \"evdatix.MethodFault\"",
          "(\"spec\", \"com.acme.WidgetSpec\", \"com.acme.version.v1\", 0, \"System.Read\")",
          "(\"reconfigure\", \"Reconfigure\", \"com.acme.version.v1\"", "(\"destroy\", \"DestroyWidget\", \"com.acme.version.v2\"",
          "(\"tweak\", \"Tweak\"");
      String published = read(pub);
      // The public module keeps public methods such as poke and the example's reconfigure.
      has(published, "(\"poke\", \"Poke\"", "(\"reconfigure\", \"Reconfigure\"");
      // tweak is @internal, so it is absent from the public file although the full one has it.
      assertFalse(published, published.contains("tweak"));
   }

   @Test
   public void javaServerBindings() throws Exception {
      // -Ajava-vmomi gives the package prefix, and -Ajava-root-context gives the folder of
      // context.xml.
      ok(Apt.example("-Ajava-vmomi=com.acme.server", "-Ajava-root-context=com.acme"));
      // Types land under the prefix followed by their own package, split into interface and impl
      // trees.
      has(read(JAVA, "interface/com/acme/server/com/acme/Widget.java"), "@wsdlName(\"DestroyWidget\")",
          "public void reconfigure(", "com.acme.server.com.acme.WidgetSpec spec", "public void destroy(");
      has(read(JAVA, "impl/com/acme/server/impl/com/acme/WidgetSpecImpl.java"), "public String getKey()",
          "java.util.Calendar created");
      // context.xml lists each bound type, the version annotation v2 among them.
      has(read(JAVA, "interface/com/acme/context.xml"), "<value>com.acme.server.com.acme.Color</value>",
          "<value>com.acme.server.com.acme.WidgetFault</value>", "<value>com.acme.server.com.acme.version.v2</value>");
   }

   @Test
   public void javaServerBindingsOfServicesAndVersions() throws Exception {
      // com.acme names its service; org.other names none, so it goes with the target service.
      File defs = tmp.newFolder("defs");
      Apt.write(defs, "com/acme/package-info.java",
            "@evdatix.service(name = \"acme\", namespace = \"urn:acme\") package com.acme;");
      Apt.write(defs, "org/other/Gizmo.java", "package org.other;", "@com.acme.version.v1 public enum Gizmo { small }");
      // Gizmo is bound under the com.acme.server prefix in the acme service, the same as the
      // example types.
      ok(javaServer("com.acme.version.v2", new File("example"), defs));
      has(read(JAVA, "interface/com/acme/context.xml"), "<value>com.acme.server.com.acme.Widget</value>",
          "<value>com.acme.server.org.other.Gizmo</value>");
      // The folder is cleared so that the next assertions read the second run's context.xml, not
      // the first run's.
      deleteJavaOutput();

      // A version of the evdatix package is named as the generated annotations name it.
      File builtIn = tmp.newFolder("builtin");
      // The version annotation is nested two classes deep inside the evdatix package.
      Apt.write(builtIn, "evdatix/Extras.java", "package evdatix;",
            "@Extras.version.v9 public class Extras {",
            "   @Extras.version.v9 public static class version {",
            "      @wsdlName(\"urn:extras\") @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)",
            "      public @interface v9 {}",
            "   }",
            "}");
      // The target is given by binary name, with $ between the nested classes.
      ok(javaServer("evdatix.Extras$version$v9", builtIn));
      // The built-in version is bound under a fixed binding package, not under the -Ajava-vmomi
      // prefix.
      has(read(JAVA, "interface/com/acme/context.xml"), "<value>com.vmware.vim.binding.evdatix.Extras$version$v9</value>");
   }

   @Test
   public void javaServerBindingsLeaveOutFilteredProperties() throws Exception {
      File defs = tmp.newFolder("defs");
      // Gauge has a plain field level and a note property marked @undocumented and @readonly.
      Apt.write(defs, "com/acme/Gauge.java", "package com.acme;",
            "@com.acme.version.v1 public class Gauge {",
            "   public String note; public int level;",
            "   @evdatix.undocumented @evdatix.readonly public String note() { return note; }",
            "}");
      ok(javaServer("com.acme.version.v2", new File("example"), defs));
      // The filtered note is absent from the property order, leaving level alone.
      has(read(JAVA, "interface/com/acme/server/com/acme/Gauge.java"), "@propertyOrder({\"level\"})");
      // The constructor likewise takes level alone. The exact text includes the emitter's line
      // breaks and indentation.
      has(read(JAVA, "impl/com/acme/server/impl/com/acme/GaugeImpl.java"),
          "public GaugeImpl(\n      int level) {\n\n      this.level = level;\n   }");
   }

   @Test
   public void xmlTypeInfo() throws Exception {
      File file = new File(tmp.getRoot(), "typeinfo.xml");
      ok(Apt.example("-Axti=" + file));
      // All whitespace is removed from both sides of the comparison, so indentation and line
      // breaks in the XML cannot affect the match.
      has(read(file).replaceAll("\\s+", ""),
          "<managedObject><name>com.acme.Widget</name><wsdlName>ComAcmeWidget</wsdlName>"
          + "<property><name>spec</name><wsdlName>Spec</wsdlName><privilege>System.Read</privilege></property>"
          + "<property><name>labels</name><wsdlName>Labels</wsdlName><privilege>System.Read</privilege></property>");
   }

   /**
    * The tool's output is the assertion message, so a failed run shows its log.
    */
   private static void ok(Apt.Result r) {
      assertEquals(r.output, 0, r.exit);
   }

   private static void has(String text, String... parts) {
      for (String part : parts) {
         // The message holds the whole text, so a missing fragment can be compared against what
         // was written.
         assertTrue("missing: " + part + "\n" + text, text.contains(part));
      }
   }

   private static String read(File dir, String path) throws IOException {
      return read(new File(dir, path));
   }

   private static String read(File file) throws IOException {
      // Files.readString decodes as UTF-8 and throws on malformed input.
      return Files.readString(file.toPath());
   }

   /** Runs the Java server emitter on the definitions in the folders. */
   private static Apt.Result javaServer(String target, File... folders) throws IOException {
      // The settings are the same as in javaServerBindings, but the target and the source folders
      // vary.
      return Apt.run(List.of(folders), "-Aver-target=" + target, "-Ajava-vmomi=com.acme.server",
                     "-Ajava-root-context=com.acme");
   }
}
