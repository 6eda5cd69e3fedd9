/*
 * Collects managed-object types into an in-memory DOM under an evdatix root element and writes it
 * to the given path with a default Transformer. emitObjects walks each object depth first,
 * handling nested objects before the object that holds them. Only managed objects yield a
 * managedObject element, which holds a name, a wsdlName, an optional base and one property element
 * per property. beginTag and endTag keep _curNode, _nodeStack and _indent in step, so each
 * beginTag needs a matching endTag. The base class text buffer is never opened.
 */
import com.sun.mirror.apt.Filer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import evdatix.ManagedObject;

/**
 * Writes a evdatix XML file listing managed objects with their properties. The DOM is built with
 * explicit whitespace text nodes so the output is indented without relying on transformer
 * settings.
 */
public class XMLTypeInfoEmitter extends EvdatixEmitter
{
   private final String _filename;
   private Document _doc;
   /** Stack of enclosing nodes for the currently open tags. */
   private Stack<Node> _nodeStack;
   /** Node that new content is appended to. */
   private Node _curNode;
   /**
    * Depth for the whitespace text nodes, separate from the base class indentation.
    */
   private int _indent = 0;

   XMLTypeInfoEmitter(Filer filer, String filename)
   {
      super(filer);
      _filename = filename;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory
               .newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();

         _doc = builder.newDocument();
      } catch (ParserConfigurationException pce) {
         throw new RuntimeException("Parse configuration error: " + pce.getMessage());
      }
      // The root evdatix element is the first current node. The stack holds only the elements opened
      // inside it.
      _curNode = _doc.createElement("evdatix");
      _doc.appendChild(_curNode);
      _nodeStack = new Stack<Node>();
      appendNewline();
      _indent++;
   }

   /**
    * Three spaces per level, so depth 2 adds a six-space text node before the next element.
    */
   private void appendIndent()
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < _indent * 3; i++) {
         sb.append(" ");
      }
      Node textNode = _doc.createTextNode(sb.toString());
      _curNode.appendChild(textNode);
   }

   private void appendNewline()
   {
      Node textNode = _doc.createTextNode("\n");
      _curNode.appendChild(textNode);
   }

   private void beginTag(String name)
   {
      appendIndent();
      Node elemNode = _doc.createElement(name);
      _curNode.appendChild(elemNode);
      // The parent is saved so endTag can return to it, and the newline after the open tag puts
      // the children on their own lines.
      _nodeStack.push(_curNode);
      _curNode = elemNode;
      appendNewline();
      _indent++;
   }

   private void endTag()
   {
      // Depth drops and the indent is added before the pop, so the closing tag lines up with its
      // opening tag. The newline after the pop lands in the parent.
      _indent--;
      appendIndent();
      _curNode = _nodeStack.pop();
      appendNewline();
   }

   private void valueTag(String tagName, String value)
   {
      // A one-line element with its text inline; the indent and newline nodes are siblings in the
      // current node, not children.
      Node elemNode = _doc.createElement(tagName);
      Node textNode = _doc.createTextNode(value);
      elemNode.appendChild(textNode);
      appendIndent();
      _curNode.appendChild(elemNode);
      appendNewline();
   }

   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      for (EvdatixType.Object obj : objects) {
         processObject(obj);
      }

      try
      {
         TransformerFactory tranFactory = TransformerFactory.newInstance();
         Transformer aTransformer = tranFactory.newTransformer();
         Source src = new DOMSource(_doc);
         // Written straight to the path rather than through the Filer, so the file is rewritten on
         // every run.
         OutputStream os = new FileOutputStream(_filename);
         Result dest = new StreamResult(os);

         aTransformer.transform(src, dest);
         os.close();
      }
      catch (Exception e)
      {
         throw new RuntimeException("XML transform error: " + e.getMessage());
      }
   }

   private void processObject(EvdatixType.Object obj)
   {
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         processObject(nestedObj);
      }
      if (obj instanceof EvdatixType.ManagedObject) {
         processManagedObject((EvdatixType.ManagedObject)obj);
      }
   }

   private void processManagedObject(EvdatixType.ManagedObject mobj)
   {
      beginTag("managedObject");
      valueTag("name", mobj.getQualifiedEvdatixType());
      valueTag("wsdlName", mobj.getWsdlName());

      // The cast assumes a managed object's base is also a managed object.
      EvdatixType.ManagedObject base = (EvdatixType.ManagedObject)mobj.getBaseObject();
      // The base is left out when there is none or when it is the root ManagedObject type itself.
      if (base != null &&
          !base.getQualifiedEvdatixType().equals(ManagedObject.class.getName())) {
         valueTag("base", base.getQualifiedEvdatixType());
      }

      for (EvdatixType.Property prop : mobj.getPropertyList()) {
         beginTag("property");
         valueTag("name", prop.getName());
         valueTag("wsdlName", prop.getWsdlName());

         String privId = prop.getPrivilegeId();
         // A property with no privilege id is listed with System.Read.
         if (null == privId) {
            privId = "System.Read";
         }
         valueTag("privilege", privId);
         endTag();
      }

      endTag();
   }
}
