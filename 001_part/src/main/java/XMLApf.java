import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;

import evdatix.managed;
import evdatix.optional;

/**
 * Factory of the processor that writes the model of the target version as one XML file
 * (-Axml=<file>). EvdatixApf makes it once, and adds its processor after its own, so the model is
 * built when this processor runs.
 */
public class XMLApf implements AnnotationProcessorFactory {

   private EvdatixApf _evdatixApf;

   public void setEvdatixApf(EvdatixApf apf) {
      _evdatixApf = apf;
   }

   public Collection<String> supportedOptions() {
      return Collections.singletonList(XMLAp.XML_OPTION);
   }

   public Collection<String> supportedAnnotationTypes() {
      return Collections.singletonList("*");
   }

   public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
                                              AnnotationProcessorEnvironment env) {
      return new XMLAp(env, _evdatixApf);
   }

   /**
    * Writes, for every evdatix type of the target version (sorted by qualified name), its schema
    * name, base, properties, enum values and operations, then the synthesized array types they
    * use:
    *
    * <pre>
    * &lt;evdatix version="com.acme.version.v2" namespace="urn:acme/2.0"&gt;
    *    &lt;dataObject name="ComAcmeWidgetSpec" base="EvdatixDynamicData"&gt;
    *       &lt;property name="tags" type="ArrayOfString" optional="true"/&gt;
    *    &lt;/dataObject&gt;
    *    &lt;managedObject name="ComAcmeWidget" base="EvdatixManagedObject"&gt;
    *       &lt;operation name="Reconfigure"&gt;
    *          &lt;parameter name="spec" type="ComAcmeWidgetSpec"/&gt;
    *          &lt;throws type="ComAcmeWidgetFault"/&gt;
    *       &lt;/operation&gt;
    *    &lt;/managedObject&gt;
    *    &lt;arrayType name="ArrayOfString" itemType="xsd:string"/&gt;
    * &lt;/evdatix&gt;
    * </pre>
    */
   static class XMLAp extends BaseXMLGenerationAp {

      // The option, without "=".
      static final String XML_OPTION = "-Axml";

      private String _outputFile;

      XMLAp(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf) {
         _env = env;
         _evdatixApf = evdatixApf;
      }

      public void process() {
         try {
            InitBaseXMLGenerationAp(_env, _evdatixApf);
            readOptions();
         } catch (OptionException ex) {
            reportOptionException(ex);
            return;
         }

         SortedSet<TypeDeclaration> types = checkAndCollectTypes();
         if (types == null) {
            return;
         }

         try {
            PrintWriter out = _env.getFiler().createTextFile(Filer.Location.SOURCE_TREE, "",
                  new File(_outputFile), "UTF-8");
            emitDocument(out, types);
            out.close();
         } catch (IOException ex) {
            _messager.printError("Couldn't create file " + _outputFile + ": " + ex.getMessage());
         }
      }

      /**
       * Only -Axml=<file> is known; any other -Axml... key is refused. Keys without "=" are
       * ignored, as EvdatixApf does.
       */
      private void readOptions() throws OptionException {
         for (String k : _env.getOptions().keySet()) {
            String[] pair = k.split("=", 2);
            if (pair.length == 2 && pair[0].startsWith(XML_OPTION)) {
               if (!pair[0].equals(XML_OPTION)) {
                  throw new OptionException(pair[0]);
               }
               if (pair[1].length() == 0) {
                  throw new InvalidOptionValueException(XML_OPTION, pair[1]);
               }
               _outputFile = pair[1];
            }
         }
         if (_outputFile == null) {
            throw new MissingRequiredOptionException(XML_OPTION);
         }
      }

      private void emitDocument(PrintWriter out, Collection<TypeDeclaration> types) {
         Class<? extends Annotation> target = _evdatixApf.getTargetVersion();
         emitString(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         emitNewline(out);
         emitString(out, "<!-- AUTOMATICALLY GENERATED - DO NOT EDIT -->");
         emitNewline(out);
         emitIndentedLine(out, "<evdatix version=\"%s\" namespace=\"%s\">", target.getName(),
               attr(_evdatixApf.getServiceUtil().effectiveNamespaceId(target)));
         indent();
         for (TypeDeclaration td : types) {
            if (td instanceof EnumDeclaration) {
               emitEnum(out, (EnumDeclaration) td);
            } else if (td instanceof ClassDeclaration) {
               ClassDeclaration cd = (ClassDeclaration) td;
               emitType(out, cd, isFaultType(cd) ? "fault" : "dataObject");
            } else {
               emitType(out, td, "managedObject");
            }
         }
         if (_needStringArrayType) {
            emitArrayType(out, "xsd:string");
         }
         if (_needAnyTypeArrayType) {
            emitArrayType(out, "xsd:anyType");
         }
         if (_needDateTimeArrayType) {
            emitArrayType(out, "xsd:dateTime");
         }
         if (_needUriArrayType) {
            emitArrayType(out, "xsd:anyURI");
         }
         if (_needBinaryArrayType) {
            emitArrayType(out, "xsd:base64Binary");
         }
         if (_needManagedObjectReferenceArrayType) {
            emitArrayType(out, "ManagedObjectReference");
         }
         for (PrimitiveType t : _primitiveTypesNeedingArrayTypes) {
            emitArrayType(out, _primitiveTypeMap.get(t.getKind()));
         }
         for (TypeDeclaration td : _declaredTypesNeedingArrayTypes) {
            emitArrayType(out, schemaTypeName(td));
         }
         unindent();
         emitIndentedLine(out, "</evdatix>");
      }

      private void emitEnum(PrintWriter out, EnumDeclaration ed) {
         emitIndentedLine(out, "<enum name=\"%s\">", attr(schemaTypeName(ed)));
         indent();
         for (EnumConstantDeclaration ecd : sortedDeclarations(ed.getEnumConstants(),
               sourceOrderComparator)) {
            if (shouldGenerateFor(ecd)) {
               emitIndentedLine(out, "<value>%s</value>", ecd.getSimpleName());
            }
         }
         unindent();
         emitIndentedLine(out, "</enum>");
      }

      /**
       * A data object or fault has its fields and property methods as properties; a managed
       * object has its property methods, and its other methods as operations.
       */
      private void emitType(PrintWriter out, TypeDeclaration td, String element) {
         EvdatixType.Object base = _evdatixApf.getObject(td).getBaseObject();
         if (base == null) {
            emitIndentedLine(out, "<%s name=\"%s\">", element, attr(schemaTypeName(td)));
         } else {
            emitIndentedLine(out, "<%s name=\"%s\" base=\"%s\">", element, attr(schemaTypeName(td)),
                  attr(schemaTypeName(base.getTypeDeclaration())));
         }
         indent();
         ArrayList<MemberDeclaration> members = new ArrayList<MemberDeclaration>(td.getMethods());
         // The fields of an interface are constants, not properties.
         if (td instanceof ClassDeclaration) {
            members.addAll(td.getFields());
         }
         for (MemberDeclaration md : sortedDeclarations(members, sourceOrderComparator)) {
            if (!shouldGenerateFor(md)) {
               continue;
            }
            if (md instanceof FieldDeclaration) {
               emitProperty(out, md, ((FieldDeclaration) md).getType());
            } else if (methodIsProperty((MethodDeclaration) md)) {
               emitProperty(out, md, ((MethodDeclaration) md).getReturnType());
            } else {
               emitOperation(out, (MethodDeclaration) md);
            }
         }
         unindent();
         emitIndentedLine(out, "</%s>", element);
      }

      private void emitProperty(PrintWriter out, Declaration d, TypeMirror type) {
         emitIndentedLine(out, "<property name=\"%s\" type=\"%s\"%s/>", attr(evdatixName(d)),
               attr(typeName(type)), optionalAttribute(d));
      }

      private void emitOperation(PrintWriter out, MethodDeclaration md) {
         TypeMirror returnType = md.getReturnType();
         String name;
         // A task method answers at once with the task that runs it.
         if (isTaskMethod(md)) {
            name = wsdlTaskOperationName(md);
            returnType = _typesUtil.getDeclaredType(_taskDeclaration);
         } else {
            name = wsdlOperationName(md);
         }
         emitIndentedLine(out, "<operation name=\"%s\">", attr(name));
         indent();
         for (ParameterDeclaration pd : md.getParameters()) {
            if (shouldGenerateFor(pd)) {
               emitIndentedLine(out, "<parameter name=\"%s\" type=\"%s\"%s/>",
                     attr(pd.getSimpleName()), attr(typeName(pd.getType())), optionalAttribute(pd));
            }
         }
         if (!(returnType instanceof VoidType)) {
            emitIndentedLine(out, "<returns type=\"%s\"%s/>", attr(typeName(returnType)),
                  optionalAttribute(md));
         }
         for (ReferenceType thrown : md.getThrownTypes()) {
            emitIndentedLine(out, "<throws type=\"%s\"/>", attr(typeName(thrown)));
         }
         unindent();
         emitIndentedLine(out, "</operation>");
      }

      private void emitArrayType(PrintWriter out, String itemType) {
         emitIndentedLine(out, "<arrayType name=\"%s\" itemType=\"%s\"/>",
               attr(arrayTypeName(itemType)), attr(itemType));
      }

      private static String optionalAttribute(Declaration d) {
         return d.getAnnotation(optional.class) != null ? " optional=\"true\"" : "";
      }

      /**
       * The schema name of a type, as checkIfSynthesizedArrayTypeNeeded sorts them: the evdatix
       * value types are XML Schema types, managed objects are referenced, arrays are the
       * synthesized array types.
       */
      private String typeName(TypeMirror type) {
         if (type instanceof PrimitiveType) {
            return _primitiveTypeMap.get(((PrimitiveType) type).getKind());
         }
         if (type instanceof ArrayType) {
            return arrayTypeName(typeName(((ArrayType) type).getComponentType()));
         }
         DeclaredType t = (DeclaredType) type;
         if (_stringMirror.equals(t) || _propertyPathMirror.equals(t) || _typeNameMirror.equals(t)
               || _methodNameMirror.equals(t)) {
            return "xsd:string";
         } else if (_anyMirror.equals(t)) {
            return "xsd:anyType";
         } else if (_dateTimeMirror.equals(t)) {
            return "xsd:dateTime";
         } else if (_uriMirror.equals(t)) {
            return "xsd:anyURI";
         } else if (_binaryMirror.equals(t)) {
            return "xsd:base64Binary";
         } else if (t.getDeclaration().getAnnotation(managed.class) != null) {
            return "ManagedObjectReference";
         }
         return schemaTypeName(t.getDeclaration());
      }

      /**
       * "xsd:string" gives "ArrayOfString", "xsd:int" "ArrayOfInt", "ComAcmeColor"
       * "ArrayOfComAcmeColor".
       */
      private static String arrayTypeName(String itemType) {
         return "ArrayOf" + capitalize(itemType.substring(itemType.indexOf(':') + 1));
      }

      /** Escapes the characters that may not stand as they are in a quoted attribute value. */
      private static String attr(String s) {
         return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
      }
   }
}
