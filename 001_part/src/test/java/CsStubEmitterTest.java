/*
 * Checks the C# output of EvdatixApf. That output is the stubs file named by -Acs, plus a
 * MetaTypes file in -Acs-type-support-dir whose name here is the stubs file's base name followed
 * by .MetaTypes.cs. One test runs on the example definitions and matches fragments of both files
 * exactly, newlines and three-space indents included. The other writes its own small definition
 * set to test name qualification, renaming of clashing members and nullable optional values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsStubEmitterTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Checks each fragment in turn and puts the missing fragment and the whole text in the message,
    * so a failure shows which piece of the layout changed.
    */
   private static void assertHas(String text, String... parts) {
      for (String part : parts) {
         assertTrue(part + " missing from:\n" + text, text.contains(part));
      }
   }

   /** -Acs writes the stubs of the example and metatypes whose typeof(...) name them. */
   @Test
   public void csWritesStubsAndMetaTypesNamingThem() throws Exception {
      File dir = tmp.getRoot();
      // Apt.example adds -Aver-target=com.acme.version.v2 ahead of these options and reads the
      // example folder.
      Apt.Result result = Apt.example("-Acs=" + new File(dir, "Acme.cs"),
                                      "-Acs-type-support-dir=" + dir);
      assertEquals(result.output, 0, result.exit);
      String stubs = Files.readString(new File(dir, "Acme.cs").toPath());
      String meta = Files.readString(new File(dir, "Acme.MetaTypes.cs").toPath());

      assertHas(stubs, "namespace Com.Acme {",
                "public enum Color\n{\n   red,\n   green,\n   blue,\n}",
                "public class WidgetSpec : VirtualInfrastructure.DynamicData\n{\n"
                + "   public string Key { get; set; }\n   public int Size { get; set; }\n"
                + "   public Color? Color { get; set; }\n   public string[] Tags { get; set; }\n",
                "   public System.DateTime? Created { get; set; }\n",
                "public class WidgetFault : VirtualInfrastructure.MethodFault\n{\n"
                + "   public string Reason { get; set; }\n",
                "public class Widget : VirtualInfrastructure.ManagedObject\n{\n"
                + "   public WidgetSpec Spec { get { return (WidgetSpec)InvokeMethod(\"GetSpec\"); } }\n",
                "   public void Reconfigure(WidgetSpec spec, Widget peer)\n   {\n"
                + "      InvokeMethod(\"reconfigure\", spec, peer);\n   }\n",
                "   public void Destroy()\n");

      assertHas(meta, "using StubCom = Com;", "namespace VmomiSupport.MetaTypes.Com.Acme {",
                "public class WidgetSpec : VirtualInfrastructure.DynamicData",
                "public WidgetSpec Spec { get", "Reconfigure = provider[\"Reconfigure\",\"reconfigure\"];",
                "QK(key.Key)");
      // Every stub type the metatypes reflect on is declared in the stubs.
      Matcher typeOf = Pattern.compile("typeof\\(StubCom\\.Acme\\.(\\w+)").matcher(meta);
      int found = 0;
      while (typeOf.find()) {
         // Each typeof(StubCom.Acme.X) in the metatypes must match a class or enum X in the stubs.
         // The \b stops a name such as Widget from matching a declaration of WidgetSpec.
         assertTrue(typeOf.group(1), Pattern.compile("public (class|enum) " + typeOf.group(1) + "\\b")
                    .matcher(stubs).find());
         found++;
      }
      // Requiring at least four matches keeps the loop from passing when the pattern finds
      // nothing.
      assertTrue(meta, found >= 4);
   }

   /** Names that C# would resolve otherwise: a nested type hiding a namespace type, a member
       named like a nested type; and an optional value is nullable. */
   @Test
   public void csQualifiesAndRenamesWhereCSharpNeedsIt() throws Exception {
      // Builds package org.demo with its own version annotation d1, a top-level enum Color, and a
      // Holder that contains a nested class also named Color. Inside Holder, the simple name Color
      // is therefore ambiguous.
      File defs = tmp.newFolder("defs"), demo = new File(defs, "org/demo");
      new File(demo, "version").mkdirs();
      Files.writeString(new File(demo, "version/d1.java").toPath(), "package org.demo.version;\n"
            + "@evdatix.wsdlName(\"urn:demo/1\") @java.lang.annotation.Retention("
            + "java.lang.annotation.RetentionPolicy.RUNTIME) public @interface d1 {}");
      Files.writeString(new File(demo, "Color.java").toPath(),
            "package org.demo; @org.demo.version.d1 public enum Color { red }");
      Files.writeString(new File(demo, "Holder.java").toPath(), "package org.demo; import evdatix.*;\n"
            + "@org.demo.version.d1 public class Holder extends DataObject {\n"
            + "   public org.demo.Color color; public Holder.Color inner; @optional public boolean flag;\n"
            + "   @org.demo.version.d1 public static class Color extends DataObject { public int shade; } }");
      File stubsFile = new File(defs, "Demo.cs");
      Apt.Result result = Apt.run(List.of(defs), "-Aver-target=org.demo.version.d1",
                                  "-Acs=" + stubsFile, "-Acs-type-support-dir=" + defs);
      assertEquals(result.output, 0, result.exit);
      // The field typed with the top-level enum gets the full C# name Org.Demo.Color, and its
      // property is renamed Color_ so it cannot clash with the nested Color. The nested type stays
      // Holder.Color, and the optional boolean becomes bool?.
      assertHas(Files.readString(stubsFile.toPath()), "   public Org.Demo.Color Color_ { get; set; }\n"
                + "   public Holder.Color Inner { get; set; }\n   public bool? Flag { get; set; }\n\n"
                + "   public class Color : VirtualInfrastructure.DataObject\n");
      // The metatypes reuse the Color_ name and refer to the enum through the StubOrg alias.
      assertHas(Files.readString(new File(defs, "Demo.MetaTypes.cs").toPath()),
                "public PropertyPath Color_ { get { return new PropertyPath(_Provider, _Path + _Resolver"
                + " + \"color\", typeof(StubOrg.Demo.Color)); } }", "public Holder.Color Inner {");
   }
}
