import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.util.SimpleDeclarationVisitor;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import evdatix.internal;
import evdatix.internalBefore;
import evdatix.task;
import evdatix.undocumented;

/**
 * Various utility methods used by different emitters.
 */
public class EmitterUtils {

   /**
    * Returns the substring from startIndex up to the next occurrence of
    * wordDelim, or up to the end of the string if there is none.
    * @param startIndex Index at which this call will start searching
    * for the first word delimiter.
    * @return The first word. Returns the empty string if startIndex is at
    * or past the end of the string and no delimiter was found.
    */
   public static String firstWord(String s, int startIndex, String wordDelim) {
      // If no delimiter is found and startIndex is at or past the end, the empty string is
      // returned rather than throwing.
      int index = s.indexOf(wordDelim, startIndex);
      if (index != -1) {
         return s.substring(startIndex, index);
      }
      
      if (startIndex < s.length()) {
         return s.substring(startIndex);
      } else {
         return "";
      }
   }
   public static String firstWord(String s, String wordDelim) {
      int index = s.indexOf(wordDelim);
      if (index != -1) {
         return s.substring(0, index);
      }

      // No word delim, return everything
      return s;
   }

   public static String removeFirstWord(String s, String wordDelim, StringBuffer word) {
      word.setLength(0);
      int index = s.indexOf(wordDelim);
      if (index == -1) {
         // No word delim
         word.append(s);
         return "";
      } else {
         word.append(s.substring(0, index));
         // Skips one character after the delimiter, so this is only correct for single-character
         // delimiters.
         return s.substring(index + 1);
      }
   }

   public static String lastWord(String s, String wordDelim) {
      int index = s.lastIndexOf(wordDelim);
      if (index == -1) {
         // No word delim
         return s;
      } else {
         // The same single-character assumption applies here and in the other last-word helpers
         // that use index + 1.
         return s.substring(index + 1);
      }
   }

   public static String lastWord(String s, String[] wordDelims) {
      int index = -1;
      for (String wordDelim : wordDelims) {
         // Takes the rightmost position of any delimiter. For example, "a.b$c" with {".", "$"}
         // gives "c".
         index = Math.max(index, s.lastIndexOf(wordDelim));
      }
      if (index == -1) {
         // No word delim
         return s;
      } else {
         return s.substring(index + 1);
      }
   }

   public static String removeLastWord(String s, String wordDelim) {
      int index = s.lastIndexOf(wordDelim);
      if (index == -1) {
         // We remove everything
         return "";
      } else {
         return s.substring(0, index);
      }
   }

   public static String removeLastWord(String s, String wordDelim, StringBuffer word) {
      word.setLength(0);
      int index = s.lastIndexOf(wordDelim);
      if (index == -1) {
         // No word delim
         word.append(s);
         return "";
      } else {
         word.append(s.substring(index + 1));
         return s.substring(0, index);
      }
   }

   /**
    * Return true if the given obj has nested type with given name.
    */
   public static boolean containsNestedTypeOfName(EvdatixType.Object obj,
						  String name) {
      return nestedTypeByName(obj, name) != null;
   }

   /**
    * Returns the nested type in the base of our container that has the same
    * name as the given type, if any.
    */
   public static EvdatixType.Object conflictingContainerNestedType(EvdatixType.Object obj) {
      EvdatixType.Object container = obj.getContainer();
      EvdatixType.Object containerBase =
	 container == null ? null : container.getBaseObject();
      // A null container makes containerBase null, and nestedTypeByName then returns null.
      return nestedTypeByName(containerBase, obj.getClassName());
   }

   public static String uncapitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        } else {
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }
   }

    /**
     * Returns a filename relative to 'relativeTo'.  E.g. if relativeTo is "totoot",
     * and path is "totoot/tata/in.xml", then "tata/in.xml" will be returned.
     */
    public static String relativePath(String relativeTo, String path, String wordDelim) {
        if (relativeTo.length() > 0) {
            String relativeRoot = relativeTo + wordDelim;
            if (path.startsWith(relativeRoot)) {
                return path.substring(relativeRoot.length());
            }
        }
        return path;
    }

   /**
    * Returns an iterator over all nested types of this type,
    * including itself and transitively.
    */
   public static Iterable<EvdatixType.Object> allNestedTypes(final EvdatixType.Object obj) {
      return new Iterable<EvdatixType.Object>() {
	    public Iterator<EvdatixType.Object> iterator() {
	       return new NestedTypeIter(obj);
	    }
	 };
   }

   /**
    * Returns true if this object is nested.
    */
   public static boolean isNestedType(EvdatixType.Object obj) {
      return obj != null && obj.getContainer() != null;
   }

   /**
    * A type is "constitutionally managed" if it is a managed type, or
    * contains a nested managed type or a nested type that contains a
    * managed type, etc.
    */
   public static boolean isConstitutionallyManaged(EvdatixType.Object obj) {
      if (obj instanceof EvdatixType.ManagedObject) {
	 return true;
      }
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
	 if (isConstitutionallyManaged(nestedObj)) {
	    return true;
	 }
      }
      return false;
   }

   /**
    * An empty data is a data object without properties and without
    * nested type, and where the base, if it exists, is also an empty data
    * type.
    */
   public static boolean isEmptyDataType(EvdatixType.Object obj) {
      if (obj instanceof EvdatixType.DataObject &&
	  obj.getPropertyList().size() == 0 &&
	  obj.getNestedList().size() == 0 &&
	  (obj.getBaseObject() == null ||
	   isEmptyDataType(obj.getBaseObject()))) {
	 return true;
      } else {
	 return false;
      }
   }

   /**
    * Get a nested type by name. Accounts for inheritance.
    */
   public static EvdatixType.Object nestedTypeByName(EvdatixType.Object obj, String name) {

      if (obj == null) {
	 return null;
      }

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
	 if (nestedObj.getClassName().equals(name)) {
	    return nestedObj;
	 }
      }

      // Searches its own nested types first, then walks up the base chain. A null object ends the
      // recursion.
      return nestedTypeByName(obj.getBaseObject(), name);
   }

   /**
    * Get a property by name. Accounts for inheritance.
    */
   public static EvdatixType.Property propertyByName(EvdatixType.Object obj,
						   String propName) {
      for (EvdatixType.Property prop : obj.getPropertyList()) {
	 if (prop.getName().equals(propName)) {
	    return prop;
	 }
      }
      // Properties are searched in the object first, so a redeclared name hides the base property.
      if (obj.getBaseObject() != null) {
	 return propertyByName(obj.getBaseObject(), propName);
      }

      return null;
   }

   // Helper method that returns the value of the internalBefore class
   // attribute for a declaration
   //
   private static Class<? extends Annotation> getInternalBefore(Declaration d)
   {
      internalBefore ib = d.getAnnotation(internalBefore.class);
      if (ib == null) {
	 return null;
      }
      try {
	 return ib.value();
      } catch (MirroredTypeException mte) {
	 try {
	    Class<?> c = Class.forName(mte.getQualifiedName());
	    return c.asSubclass(Annotation.class);
	 } catch (ClassNotFoundException ex) {
	    throw new RuntimeException("Shouldn't happen", ex);
	 }
      }
   }
      
   private static boolean declIsUndocumented(Declaration d)
   {
      return d.getAnnotation(undocumented.class) != null;
   }

   private static boolean declIsInternal(Declaration d, EvdatixApf evdatixApf)
   {
      Class<? extends Annotation> targetVersion = evdatixApf.getTargetVersion();
      if (d.getAnnotation(internal.class) != null) {
	 // Explicitly internal
	 return true;
      } else {
	 // Check the internalBefore annotation against the target version
	 Class<? extends Annotation> ibVersion = getInternalBefore(d);
	 // Internal only when both versions are known and the target is not an ancestor of the
	 // internalBefore version.
	 return
	    targetVersion != null && ibVersion != null &&
	    !evdatixApf.getVersionUtil().isAncestor(targetVersion, ibVersion);
      }
   }
   
   /**
    * Returns false if d is internal and hideInternalDecls is set, or if d is
    * undocumented and hideUndocumentedDecls is set. Otherwise returns true
    * when there is no target version, and else whether the version of d
    * (depending on its kind of declaration) belongs to the target version.
    */
   public static boolean shouldEmit(final Declaration d,
				    final EvdatixApf evdatixApf,
				    boolean hideInternalDecls,
				    boolean hideUndocumentedDecls)
   {
      Class<? extends Annotation> targetVersion = evdatixApf.getTargetVersion();

      // The internal and undocumented filters apply even when there is no target version.
      if (declIsInternal(d, evdatixApf) && hideInternalDecls) {
	 return false;
      }
      if (declIsUndocumented(d) && hideUndocumentedDecls) {
	 return false;
      }
      if (targetVersion == null) {
	 return true;
      }
	 
      // Decide per declaration kind whether it appears in the target version
      class ShouldGenerateForVisitor extends SimpleDeclarationVisitor {
	 boolean _result;
	 public void visitMemberDeclaration(MemberDeclaration md) {
	    // Without an annotated version, the declaring type's version applies
	    Class<? extends Annotation> declVersion = evdatixApf.getAnnotatedVersion(md);
	    // Members without their own version annotation inherit the version of their declaring
	    // type.
	    if (declVersion == null) {
	       EvdatixType.Object obj =
		  evdatixApf.getObject(md.getDeclaringType());
	       _result = evdatixApf.getVersionUtil().isAncestor(targetVersion, obj.getVersion());
	    } else {
	       _result =
		  evdatixApf.getVersionUtil().isAncestor(targetVersion, declVersion);
	    }
	 }
	 public void visitParameterDeclaration(ParameterDeclaration pd) {
	    // do not generate this class if the parameter that uses this class is not in the version
	     Class<? extends Annotation> pdVersion = evdatixApf.getAnnotatedVersion(pd);
	    // A parameter without a version annotation is always emitted.
	    if (pdVersion == null) {
	       _result = true;
	    } else {
	       _result =
		  evdatixApf.getVersionUtil().isAncestor(targetVersion, pdVersion);
	    }
	 }
	 public void visitTypeDeclaration(TypeDeclaration td) {
	    // Types that are not EVDATIX types are never emitted once a target version is set.
	    if (!evdatixApf.isEvdatixType(td)) {
	       // Not a EVDATIX type
	       _result = false;
	    } else {
	       EvdatixType.Object obj = evdatixApf.getObject(td);
	       Class<? extends Annotation> objVersion = obj.getVersion();
	       _result = evdatixApf.getVersionUtil().isAncestor(targetVersion, objVersion);
	    }
	 }
      }
	 
      ShouldGenerateForVisitor visitor = new ShouldGenerateForVisitor(); 
      d.accept(visitor);
      return visitor._result;
   }

   public static class LinePrinter {

       private PrintWriter _writer;
       /**
        * Current indentation for the line.
        */
       private StringBuffer _indentation = new StringBuffer();
       private final String EOL = System.getProperty("line.separator");
       private final String _unitIndentation = "   ";
       private final int _unitIndentationLength = _unitIndentation.length();

       LinePrinter(PrintWriter writer) {
           _writer = writer;
       }

       /**
        * Increase indentation level by 1.
        */
       public void indent() {
           _indentation.append(_unitIndentation);
       }

       /**
        * Decrease indentation level by 1.
        */
       public void unindent() {
           // Callers must pair each unindent with an earlier indent; otherwise setLength receives
           // a negative value and throws.
           _indentation.setLength(_indentation.length() - _unitIndentationLength);
       }

       public void emit() {
           emit("");
       }

       /**
        * Emit the given line of text.
        */
       public void emit(String s) {
           _writer.print(_indentation + s + EOL);
       }

       public void close() {
           _writer.close();
       }
   }

   /**
    * Wsdl-specific formatting functionality.
    */
    public static class WsdlFormatter {
       AnnotationProcessorEnvironment _env;
       private Map<String, Set<MethodDeclaration>> _operations;

       public WsdlFormatter(AnnotationProcessorEnvironment env) {
          _env = env;
          _operations = new HashMap<String, Set<MethodDeclaration>>();
       }

       /**
        * Return the fully qualified capitalized name.
        */
       public String schemaTypeName(TypeDeclaration td) {
          return BaseXMLGenerationAp.schemaTypeName(_env, td);
       }

       // Keeps track of all methods by capitalized name to detect WSDL
       // operation name collisions. Note: All methods must be collected
       // before calling wsdlOperationName() on any declaration.
       public void collectMethod(MethodDeclaration md) {
          String name = BaseXMLGenerationAp.capitalizedEvdatixName(md);
          Set<MethodDeclaration> methods = _operations.get(name);
          if (methods == null) {
             HashSet<MethodDeclaration> set =
                new HashSet<MethodDeclaration>(1);
             set.add(md);
             _operations.put(name, set);
          } else {
             methods.add(md);
          }
       }

       /**
        * Returns the WSDL operation name for this method. To prevent name
        * collisions, we prepend the schema type name of the declaring class
        * when there are multiple methods with the same name, and we append
        * "_Task" if the method has a @task annotation.
        */
       public String wsdlOperationName(MethodDeclaration md) {
          String name = BaseXMLGenerationAp.capitalizedEvdatixName(md);
          Set<MethodDeclaration> methods = _operations.get(name);

          // The _Task suffix is appended after the collision lookup, so collisions are judged on
          // the base name.
          if (md.getAnnotation(task.class) != null) {
             name += "_Task";
          }
          // Unique method name => no class name prefix, no name mangling.
          if (   methods == null
              || methods.size() == 1) {
             return name;
          }
          return schemaTypeName(md.getDeclaringType()) + '_' + name;
       }

       public static boolean classIsManagedObjectType(ClassDeclaration cd) {
          return BaseXMLGenerationAp.classIsManagedObjectType(cd);
       }

       public static boolean methodIsProperty(MethodDeclaration md) {
          return BaseXMLGenerationAp.methodIsProperty(md);
       }

       public static boolean declIsInternal(Declaration d) {
          return d.getAnnotation(internal.class) != null;
       }

       private static StringBuilder capitalize(String s) {
          return BaseXMLGenerationAp.capitalize(s);
       }

       public static String capitalizedWsdlName(MethodDeclaration md) {
          return BaseXMLGenerationAp.capitalizedEvdatixName(md);
       }
    }

    /**
     * Returns the EVDATIX type name for the supplied type, with the
     * array suffix {@code []} appended for array types.
     *
     * @param type evdatix type.
     * @return Evdatix type name.
     */
    public static String evdatixTypeName(EvdatixType type) {
        String typeName;
        switch (type.getTypeId()) {
            case BOOLEAN:
                typeName = "boolean";
                break;
            case BYTE:
                typeName = "byte";
                break;
            case SHORT:
                typeName = "short";
                break;
            case INT:
                typeName = "int";
                break;
            case LONG:
                typeName = "long";
                break;
            case FLOAT:
                typeName = "float";
                break;
            case DOUBLE:
                typeName = "double";
                break;
            case STRING:
                typeName = "string";
                break;
            case DATETIME:
                typeName = "evdatix.DateTime";
                break;
            case TYPENAME:
                typeName = "evdatix.TypeName";
                break;
            case METHODNAME:
                typeName = "evdatix.MethodName";
                break;
            case PROPPATH:
                typeName = "evdatix.PropertyPath";
                break;
            case URI:
                typeName = "evdatix.URI";
                break;
            case BINARY:
                typeName = "evdatix.Binary";
                break;
            case ANY:
                typeName = "anyType";
                break;
            case VOID:
                typeName = "void";
                break;
            case ENUM:
            case MANAGED:
            case DATA:
                EvdatixType.Object obj = type.getObject();
                if (obj != null) {
                    typeName = obj.getQualifiedEvdatixType();
                } else {
                    // A data or managed type with no object maps to the generic base type of its
                    // kind.
                    if (type.isData()) {
                        typeName = "evdatix.DataObject";
                    } else {
                        typeName = "evdatix.ManagedObject";
                    }
                }
                break;
            default:
                throw new RuntimeException("Unexpected object type");
        }

        // Array types keep their element name plus "[]", for example "int[]".
        if (type.isArray()) {
            typeName = typeName + "[]";
        }

        return typeName;
    }
}
