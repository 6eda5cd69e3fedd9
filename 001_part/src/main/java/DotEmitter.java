/*
 * Writes a Graphviz DOT digraph of EVDATIX data and managed objects. setOptions fills the package
 * include and exclude sets and the feature flags from an option map. emitObjects then writes one
 * file, named by the constructor's filename, with a record node for each included object, followed
 * by inheritance edges and property-to-type edges when those are enabled. IsIncluded is the shared
 * filter applied to every node and to both ends of every edge, and GetDotName supplies the
 * identifiers the edges refer to. Options must be set before emitObjects for them to affect the
 * output.
 */
import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DotEmitter extends EvdatixEmitter {
   
   private String _filename;
   /**
    * An empty set lets every package through; see IsIncluded.
    */
   private Set<String> _includePackageNames;
   private Set<String> _excludePackageNames;

   /**
    * setOptions only ever switches these on, so each stays false unless its letter appears in an
    * "options" value.
    */
   private boolean _includeProperties;
   private boolean _includeMethods;
   private boolean _includePropertyDependencies;
   private boolean _includeClassDependencies;

   DotEmitter(Filer filer, String filename) {
      super(filer);
      _filename = filename;
      _includePackageNames = new HashSet<String>();
      _excludePackageNames = new HashSet<String>();
   }

   /**
    * Package lists are colon separated, so "a.b:c" adds "a.b" and "c", and later calls add to the
    * sets rather than replacing them. Keys other than include, exclude and options are printed but
    * otherwise ignored.
    */
   public void setOptions(Map<String, String> options) {
      for (String key : options.keySet()) {
	 String value = options.get(key);
	 System.out.println(key + " " + value);
	 if (key.equals("include")) {
	    for (String s : value.split(":")) {
	       _includePackageNames.add(s);
	    }
	 }
	 if (key.equals("exclude")) {
	    for (String s : value.split(":")) {
	       _excludePackageNames.add(s);
	    }
	 }
	 if (key.equals("options")) {
	    // Letters are matched anywhere in the value, so "pr" enables both properties and property
	    // edges: p for properties, m for methods, r for property edges and h for base-class edges.
	    if (value.indexOf('p') != -1) {
	       _includeProperties = true;
	    }
	    if (value.indexOf('m') != -1) {
	       _includeMethods = true;
	    }
	    if (value.indexOf('r') != -1) {
	       _includePropertyDependencies = true;
	    }
	    if (value.indexOf('h') != -1) {
	       _includeClassDependencies = true;
	    }
	 }
      }
   }
    
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      beginFile(_filename);

      emitLine("# Generated EVDATIX dot file");
      emitLine("digraph structs {");
      indent();
      emitLine("node[fontsize=10];");
      emitLine();

      // Each object's node is followed by its own edges, so an edge may name a target node whose
      // line comes later in the file.
      for (EvdatixType.Object obj : objects) {
	 EmitNodeStructure(obj);
	 if (_includeClassDependencies) {
	    EmitClassDependency(obj);
	 }
	 if (_includePropertyDependencies) {
	    EmitPropertyDependencies(obj);
	 }
      }

      unindent();
      emitLine("}");
      endFile();
   }
   
   String GetDotName(EvdatixType.Object obj) {
      // Dots become underscores to form a DOT identifier, so "a.b.C" gives "a_b_C". The edge
      // methods rely on this matching the node name exactly.
      return obj.getQualifiedEvdatixType().replace('.', '_');
   }

   void EmitNodeStructure(EvdatixType.Object obj) {
      if (!IsIncluded(obj)) {
	 return;
      }

      // Data objects get square record boxes and managed objects get rounded Mrecord boxes.
      String shape = obj instanceof EvdatixType.DataObject ? "record" : "Mrecord";
      String label;
      if (!_includeProperties && !_includeMethods) {
	 label = "\"<d0>" + obj.getFullClassName() + "\"";
      } else {
	 StringBuffer sbuf = new StringBuffer();
	 sbuf.append("\"{ <d0>\\\"" + obj.getFullClassName() + "\\\"");
	 // The title field is port d0 and properties are numbered from d1. EmitPropertyDependencies
	 // counts the same way, so its :dN edges land on the matching field. A class with an int
	 // property size gets the label "{ <d0>\"Name\"|<d1> Int size}".
	 int count = 1;
	 if (_includeProperties == true) {
	    for (EvdatixType.Property p : obj.getPropertyList()) {
	       sbuf.append("|<d");
	       sbuf.append(count++);
	       sbuf.append("> ");
	       sbuf.append(formatPrefix(p.getType()));
	       sbuf.append(" ");
	       sbuf.append(p.getName());              
	    }
	 }
	 // Methods are listed only for managed objects, and their fields have no port, so no edge can
	 // target them.
	 if (_includeMethods == true && obj instanceof EvdatixType.ManagedObject) {
	    EvdatixType.ManagedObject mo = (EvdatixType.ManagedObject) obj;
	    for (EvdatixType.Method m : mo.getMethodList()) {
	       sbuf.append("|");
	       sbuf.append(m.getName());
	       sbuf.append("()");
	    }
	 }
	 sbuf.append("}\"");
	 label = sbuf.toString();
      }

      emitLine(GetDotName(obj) + "[label=" + label + " shape=" + shape + "];");
   }
   
   void EmitClassDependency(EvdatixType.Object obj) {
      if (!IsIncluded(obj)) {
	 return;
      }

      EvdatixType.Object parent = obj.getBaseObject();
      // The edge is drawn only when the base is also included, so it never points at a
      // filtered-out node.
      if (parent == null || !IsIncluded(parent)) {
	 return;
      }

      emitLine(GetDotName(obj) + " -> " + GetDotName(parent) + 
	       "[arrowhead=dot]");
   }
   
   void EmitPropertyDependencies(EvdatixType.Object obj) {
      if (!IsIncluded(obj)) {
	 return;
      }

      int count = 1;
      for (EvdatixType.Property p : obj.getPropertyList()) {
	 EvdatixType type = p.getType();
	 if (type.isData() || type.isManaged()) {
	    EvdatixType.Object target = type.getObject();
	    // Targets that have a container, meaning nested types, get no edge.
	    if (IsIncluded(target) && target.getContainer() == null) {
	       emitLine(GetDotName(obj) + ":d" + count + " -> " + 
			GetDotName(target) + ":d0;");
	    }
	 }
	 // Advances for every property, whether or not an edge was emitted, to stay aligned with the
	 // label's ports.
	 count++;
      }
   }

   /**
    * Only data and managed objects pass. A non-empty include set must then contain the package,
    * and the exclude set removes it afterwards. With include "a:b" and exclude "b", package "a"
    * passes while "b" and "c" are rejected.
    */
   boolean IsIncluded(EvdatixType.Object obj) {
      if (!((obj instanceof EvdatixType.DataObject) ||
	    (obj instanceof EvdatixType.ManagedObject))) {
	 return false;
      }

      String pckName = obj.getPackage();
      if (_includePackageNames.isEmpty() == false && 
	  !_includePackageNames.contains(pckName)) {
	 return false;
      }

      if (_excludePackageNames.isEmpty() == false && 
	  _excludePackageNames.contains(pckName)) {
	 return false;
      }

      return true;
   }

    // Assumption: "type" is not an array type; proper check and behavior not 
    // guaranteed.
    protected String formatPrefix(EvdatixType type) {
        switch (type.getTypeId()) {
          case BOOLEAN:
            return "Bool";
          case BYTE:
            return "Byte";
          case SHORT:
            return "Short";
          case INT:
            return "Int";
          case LONG:
            return "Long";
          case FLOAT:
             return "Float";
          case DOUBLE:
             return "Double";
          case STRING:
             return "String";
          case DATETIME:
             return "DateTime";
          case TYPENAME:
             return "TypeName";
          case METHODNAME:
             return "MethodName";
          case PROPPATH:
             return "PropertyPath";
          case ANY:
             return "Any";
          // With an object present, MANAGED falls through to the ENUM/DATA case and uses the
          // object's name. Type ids not listed here, such as URI or BINARY, reach the exception.
          case MANAGED:
             // A managed type without an object is the generic ManagedObject
             if (type.getObject() == null) {
                return "ManagedObject";
             }
          case ENUM:
          case DATA:
             return formatPrefix(type.getObject());
       }
       throw new RuntimeException("Invalid type");
    }

    /**
     * Each dot-separated segment of the qualified type goes through capitalize, and the results
     * are concatenated without the dots.
     */
    protected String formatPrefix(EvdatixType.Object obj) {
        StringBuffer prefix = new StringBuffer("");
        String evdatixTypeName = obj.getQualifiedEvdatixType();
        for (String pkg : evdatixTypeName.split("[.]")) {
           prefix.append(capitalize(pkg));
        }
        return prefix.toString();
    }
}
