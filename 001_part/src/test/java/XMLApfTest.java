/*
 * Runs the annotation tool on the example sources with a target version and an output path, then
 * parses the XML file it writes and checks it with XPath queries. The first test checks that
 * version v2 yields enums, data objects, faults, managed objects with their operations, and array
 * types. The second checks that v1 leaves out newer members, and that an unknown option makes the
 * tool fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** -Axml on the example: the types, properties and operations of the target version. */
public class XMLApfTest {

   /**
    * JUnit gives each test a fresh folder and deletes it afterwards, so one run never reads the
    * model.xml of another.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private XPath _xpath = XPathFactory.newInstance().newXPath();

   /**
    * Both options name the target and the output file; the run must exit with 0 before the file is
    * parsed into a DOM.
    */
   private Document run(String target) throws Exception {
      File out = new File(tmp.getRoot(), "model.xml");
      Apt.Result result = Apt.run(List.of(new File("example")), "-Aver-target=" + target, "-Axml=" + out);
      // The tool's output is the failure message, so a nonzero exit shows its diagnostics.
      assertEquals(result.output, 0, result.exit);
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
   }

   private boolean has(Document doc, String path) throws Exception {
      // boolean() turns the node-set into true when it is non-empty, so a path that matches
      // nothing gives false instead of an empty result.
      return (Boolean) _xpath.evaluate("boolean(" + path + ")", doc, XPathConstants.BOOLEAN);
   }

   @Test
   public void writesTheTypesAndOperationsOfTheTarget() throws Exception {
      Document doc = run("com.acme.version.v2");
      assertTrue(has(doc, "/evdatix[@version='com.acme.version.v2' and @namespace='urn:acme/2.0']"));
      assertTrue(has(doc, "/evdatix/enum[@name='ComAcmeColor'][value='red'][value='green'][value='blue']"));
      // Each bracketed predicate must hold for the same dataObject element, but each property is
      // checked on its own, so their order in the file is not checked.
      assertTrue(has(doc, "/evdatix/dataObject[@name='ComAcmeWidgetSpec' and @base='EvdatixDynamicData']"
            + "[property[@name='key' and @type='xsd:string']][property[@name='size' and @type='xsd:int']]"
            + "[property[@name='color' and @type='ComAcmeColor' and @optional='true']]"
            + "[property[@name='tags' and @type='ArrayOfString']][property[@name='created' and @type='xsd:dateTime']]"));
      assertTrue(has(doc, "/evdatix/fault[@name='ComAcmeWidgetFault' and @base='EvdatixMethodFault']"
            + "/property[@name='reason']"));
      String widget = "/evdatix/managedObject[@name='ComAcmeWidget' and @base='EvdatixManagedObject']";
      assertTrue(has(doc, widget + "[property[@name='spec' and @type='ComAcmeWidgetSpec']]"
            + "[property[@name='labels' and @type='ArrayOfString']]"));
      // parameter[1] and parameter[2] are positional, so the order of parameters is checked here;
      // not(returns) requires that no return element is written.
      assertTrue(has(doc, widget + "/operation[@name='Reconfigure'][parameter[1][@name='spec' and @type='ComAcmeWidgetSpec']]"
            + "[parameter[2][@name='peer' and @type='ManagedObjectReference' and @optional='true']]"
            + "[throws/@type='ComAcmeWidgetFault'][not(returns)]"));
      assertTrue(has(doc, widget + "/operation[@name='DestroyWidget'][throws/@type='EvdatixRuntimeFault']"));
      assertTrue(has(doc, "/evdatix/arrayType[@name='ArrayOfString' and @itemType='xsd:string']"));
   }

   @Test
   public void leavesOutWhatIsNewerThanTheTargetAndRefusesUnknownOptions() throws Exception {
      // With the older target, members present in v1 stay and those added later are left out.
      Document doc = run("com.acme.version.v1");
      assertTrue(has(doc, "//operation[@name='Reconfigure'] and //property[@name='key']"));
      assertTrue(has(doc, "not(//operation[@name='DestroyWidget']) and not(//property[@name='created'])"));

      // Only an unknown option is passed, so the failure must come from the option check.
      Apt.Result result = Apt.example("-Axml-indent=4");
      assertNotEquals(0, result.exit);
      assertTrue(result.output, result.output.contains("Unsupported option -Axml-indent"));
   }
}
