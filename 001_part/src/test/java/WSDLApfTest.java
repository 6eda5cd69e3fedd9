/*
 * Checks the WSDL and XSD processors on the example. Each test runs the Apt helper with -Awsdl,
 * -Axsd or -Awsdl-sharing options, then parses the written files with the JDK DOM parser. names
 * collects the name attribute of every element of one namespace and local name. The last test
 * expects a failing run, its error messages and no written WSDL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The WSDL/XSD processors (-Awsdl*, -Axsd*, -Awsdl-sharing) on the example. */
public class WSDLApfTest {
   /**
    * These namespaces select schema and WSDL elements, so a prefix change in the output does not
    * matter.
    */
   private static final String XSD = "http://www.w3.org/2001/XMLSchema";
   private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** The names of the elements of the given kind, parsing the file with the JDK's parser. */
   private static List<String> names(File file, String ns, String element) throws Exception {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, elements have no namespace URI and getElementsByTagNameNS
      // matches none.
      f.setNamespaceAware(true);
      Document doc = f.newDocumentBuilder().parse(file);
      List<String> names = new ArrayList<String>();
      NodeList nodes = doc.getElementsByTagNameNS(ns, element);
      for (int i = 0; i < nodes.getLength(); i++) {
         // getAttribute returns an empty string when the attribute is absent, so unnamed elements
         // add "".
         names.add(((Element) nodes.item(i)).getAttribute("name"));
      }
      return names;
   }

   private static void assertHasOperations(File wsdl) throws Exception {
      List<String> ops = names(wsdl, WSDL, "operation");
      // The two operations are the example's wsdl names for reconfigure and destroy.
      assertTrue(ops.toString(), ops.contains("Reconfigure") && ops.contains("DestroyWidget"));
   }

   @Test
   public void writesSchemaAndWsdl() throws Exception {
      File wsdl = new File(tmp.getRoot(), "acme.wsdl");
      File xsd = new File(tmp.getRoot(), "acme.xsd");
      // -Awsdl-service names the service for the single-file output.
      Apt.Result r = Apt.example("-Awsdl=" + wsdl, "-Axsd=" + xsd, "-Awsdl-service=acme");
      assertEquals(r.output, 0, r.exit);
      List<String> types = names(xsd, XSD, "simpleType");
      types.addAll(names(xsd, XSD, "complexType"));
      // The list mixes the example types, the built-in fault, and generated wrappers for a string
      // array, a reference and a request.
      for (String t : new String[] { "ComAcmeColor", "ComAcmeWidgetSpec", "ComAcmeWidgetFault",
            "EvdatixMethodFault", "ArrayOfString", "ManagedObjectReference", "ReconfigureRequestType" }) {
         assertTrue(t + " in " + types, types.contains(t));
      }
      // A fault type also gets an element, named after the type with Fault appended.
      assertTrue(names(xsd, XSD, "element").contains("ComAcmeWidgetFaultFault"));
      assertHasOperations(wsdl);
   }

   @Test
   public void splitsBySharedService() throws Exception {
      // The example names no service; this puts its types in "acme", the built-in ones are in "evdatix".
      File defs = tmp.newFolder("defs");
      File out = tmp.newFolder("out");
      Apt.write(defs, "com/acme/package-info.java",
            "@evdatix.service(name = \"acme\", namespace = \"urn:acme\") package com.acme;");
      Apt.Result r = Apt.run(List.of(new File("example"), defs),
            "-Aver-target=com.acme.version.v2", "-Awsdl-sharing=" + out);
      assertEquals(r.output, 0, r.exit);
      File acme = new File(out, "acme.xsd");
      File evdatix = new File(out, "evdatix.xsd");
      List<String> acmeTypes = names(acme, XSD, "complexType");
      assertTrue(acmeTypes.toString(), acmeTypes.contains("ComAcmeWidgetSpec"));
      assertFalse(acmeTypes.toString(), acmeTypes.contains("EvdatixMethodFault"));
      assertTrue(names(evdatix, XSD, "complexType").contains("EvdatixMethodFault"));
      // acme.xsd reaches the built-in types by importing evdatix.xsd.
      assertTrue(new String(Files.readAllBytes(acme.toPath()))
            .contains("<import namespace=\"urn:evdatix\" schemaLocation=\"evdatix.xsd\"/>"));
      assertHasOperations(new File(out, "acme.wsdl"));
   }

   @Test
   public void reportsConflictsInternalUsesAndBadOptions() throws Exception {
      File defs = tmp.newFolder("defs");
      // Paint takes the schema name of com.acme.Color; Holder is public but uses the @internal Secret.
      Apt.write(defs, "com/acme/bad/Paint.java",
            "package com.acme.bad;", "@com.acme.version.v1 @evdatix.wsdlName(\"ComAcmeColor\") public class Paint {}");
      Apt.write(defs, "com/acme/bad/Secret.java",
            "package com.acme.bad;", "@com.acme.version.v1 @evdatix.internal public class Secret {}");
      Apt.write(defs, "com/acme/bad/Holder.java",
            "package com.acme.bad;", "@com.acme.version.v1 public class Holder { public Secret secret; }");
      File wsdl = new File(tmp.getRoot(), "bad.wsdl");
      Apt.Result r = Apt.run(List.of(new File("example"), defs),
            "-Aver-target=com.acme.version.v2", "-Awsdl=" + wsdl, "-Awsdl-service=acme");
      // Any non-zero exit is accepted; the messages are checked next.
      assertNotEquals(r.output, 0, r.exit);
      assertTrue(r.output, r.output.contains("have the same unqualified name"));
      assertTrue(r.output, r.output.contains("com.acme.bad.Secret is @internal"));
      // The errors stop the WSDL from being written at all.
      assertFalse(wsdl.exists());

      // The location option is checked on its own run against the unchanged example.
      r = Apt.example("-Awsdl=" + wsdl, "-Awsdl-location=not a url");
      assertNotEquals(r.output, 0, r.exit);
      assertTrue(r.output, r.output.contains("Invalid value 'not a url' for option -Awsdl-location"));
   }
}
