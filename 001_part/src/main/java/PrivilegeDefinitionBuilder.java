import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads privilege definition files:
 *
 * <pre>
 * &lt;privileges&gt;
 *    &lt;privilege id="Acme.Widget.Delete" group="Acme.Widget" onParent="false"/&gt;
 * &lt;/privileges&gt;
 * </pre>
 *
 * onParent may be left out (false).
 */
public class PrivilegeDefinitionBuilder {

   /**
    * @return the privileges defined in the file, in file order; none for a null path
    */
   public ArrayList<Privilege> loadPrivileges(String path) {
      ArrayList<Privilege> privileges = new ArrayList<Privilege>();
      // A null path means there is no definitions file, so the result is an empty list rather than
      // an error.
      if (path == null) {
         return privileges;
      }
      try {
         NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(path)).getElementsByTagName("privilege");
         for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            // getAttribute gives "" for a missing attribute, so an absent onParent parses as
            // false.
            privileges.add(new Privilege(e.getAttribute("id"), e.getAttribute("group"),
                                         Boolean.parseBoolean(e.getAttribute("onParent"))));
         }
      } catch (Exception ex) {
         // Any read or parse failure becomes unchecked and carries the path.
         throw new RuntimeException("Cannot read privilege definitions " + path, ex);
      }
      return privileges;
   }

   /**
    * @return the ids of the privileges the system defines, which no file needs to list
    */
   public List<String> systemDefinedPrivileges() {
      return Arrays.asList("System.Read");
   }
}
