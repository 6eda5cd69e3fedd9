/*
 * Writes XML Schema and WSDL documents from the annotated model types. The factory hands apt a
 * WSDLAp, whose process method runs in a fixed order. It first reads the options. It then sorts
 * each schema type into a Schema and gathers the operations of the managed interfaces. Each Schema
 * that has a file is written next, and the WSDL last, with file-less schemas inlined in it. The
 * Schema list, the type-to-schema map and the operation list are filled by buildSchemas and
 * collectOperations. Every emit and typeName call reads them, so these two steps must run before
 * any output.
 */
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
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import evdatix.managed;
import evdatix.optional;

/**
 * Factory of the processor that writes, for the target version, the XML
 * schema of every emitted type and the WSDL of the operations of the managed
 * object types. EvdatixApf creates it for any -Awsdl* or -Axsd* option and
 * runs its processor after its own.
 *
 * Options (read by the processor):
 *   -Awsdl=<file>           the WSDL file
 *   -Axsd=<file>            the schema file; without it the schema is written
 *                           inside the WSDL
 *   -Awsdl-service=<name>   the service name (default: the target version's
 *                           @service name)
 *   -Awsdl-location=<url>   the address of the service
 *                           (default: http://localhost/<service>)
 */
public class WSDLApf implements AnnotationProcessorFactory {

   /**
    * readOptions compares these names with the part before '=' of each option. WSDL and XSD also
    * act as prefixes that pick out this processor's options, so -Awsdl-service, -Awsdl-location
    * and -Awsdl-sharing pass that filter too.
    */
   static final String WSDL = "-Awsdl";
   static final String XSD = "-Axsd";
   static final String SERVICE = "-Awsdl-service";
   static final String LOCATION = "-Awsdl-location";
   /**
    * Accepted only by a processor built with sharing requested; a plain processor rejects it as an
    * unknown option.
    */
   static final String SHARING = "-Awsdl-sharing";

   /**
    * Set through setEvdatixApf before getProcessorFor is called, and handed to each processor it
    * creates.
    */
   EvdatixApf _evdatixApf;

   public void setEvdatixApf(EvdatixApf evdatixApf) {
      _evdatixApf = evdatixApf;
   }

   public Collection<String> supportedOptions() {
      return Arrays.asList(WSDL, XSD, SERVICE, LOCATION);
   }

   public Collection<String> supportedAnnotationTypes() {
      // Claims every annotation type, so apt asks for this processor whatever annotations the
      // sources carry.
      return Collections.singletonList("*");
   }

   public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
                                              AnnotationProcessorEnvironment env) {
      // The plain processor has sharing false. It takes -Awsdl and -Axsd, rejects -Awsdl-sharing,
      // and writes one schema for every type.
      return new WSDLAp(env, _evdatixApf, false);
   }

   /**
    * Writes the schemas and the WSDL. With sharing set (WSDLApf2) and service
    * information in the definitions, there is one schema per service
    * namespace, each importing the schemas of the services it uses; otherwise
    * one schema holds every type.
    */
   static class WSDLAp extends BaseXMLGenerationAp {

      /**
       * Namespaces of XML Schema, WSDL 1.1 and its SOAP binding, written into the generated
       * documents' namespace declarations.
       */
      private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
      private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
      private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

      /** Schema types of the value classes, by qualified name. */
      private static final Map<String, String> VALUE_TYPES = new HashMap<String, String>();
      static {
         // typeName checks this map before any other handling of a declared type, so these classes
         // never become schema types of their own; several of them map to the same xsd:string.
         VALUE_TYPES.put("java.lang.String", "xsd:string");
         VALUE_TYPES.put("evdatix.Any", "xsd:anyType");
         VALUE_TYPES.put("evdatix.DateTime", "xsd:dateTime");
         VALUE_TYPES.put("evdatix.PropertyPath", "xsd:string");
         VALUE_TYPES.put("evdatix.TypeName", "xsd:string");
         VALUE_TYPES.put("evdatix.MethodName", "xsd:string");
         VALUE_TYPES.put("evdatix.URI", "xsd:anyURI");
         VALUE_TYPES.put("evdatix.Binary", "xsd:base64Binary");
      }

      /** One schema document: the types of one namespace. */
      class Schema {
         /**
          * With sharing, this is a key of the service util's import map, and schemaOfService looks
          * schemas up by it.
          */
         final String _service;
         final String _namespace;
         /**
          * Either "tns" for the single schema or the service name with sharing. qualify and
          * arrayTypeName both build names from it, and arrayTypeName's prefix decides which schema
          * defines an array type.
          */
         final String _prefix;
         // The file written, or null when the schema is written inside the WSDL.
         final String _file;
         // The schema's location as written in the other documents.
         final String _location;
         /**
          * Filled by buildSchemas in the sorted order of the collected types; emitSchema writes
          * them in this order.
          */
         final List<TypeDeclaration> _types = new ArrayList<TypeDeclaration>();
         /**
          * Filled by collectOperations; emitSchema writes the request and response elements of
          * only these operations.
          */
         final List<Operation> _operations = new ArrayList<Operation>();

         Schema(String service, String namespace, String prefix, String file, String location) {
            _service = service;
            _namespace = namespace;
            _prefix = prefix;
            _file = file;
            _location = location;
         }

         /** True if the types of the version belong in this schema. */
         boolean holds(Class<? extends Annotation> version) {
            // Without sharing, every version belongs, so the single schema takes every schema
            // type; with sharing the service util decides per service.
            return !_sharing || _serviceUtil.shouldGenerateForSchema(_service, version);
         }

         /** True if the operations' elements of the version belong in this schema. */
         boolean holdsMessages(Class<? extends Annotation> version) {
            return holds(version) && (!_sharing || _serviceUtil.shouldGenerateForMessages(_service));
         }

         Collection<String> imports() {
            // Only a sharing schema imports anything; the names are sorted case-insensitively so
            // the import lines come out in a stable order.
            Collection<String> imports = _sharing ? _serviceUtil.getImportTypesMap().get(_service) : null;
            return imports == null ? Collections.<String>emptySet() : sortedSet(String.CASE_INSENSITIVE_ORDER, imports);
         }

         String qualify(String name) {
            // For example, prefix "tns" and name "Widget" give "tns:Widget".
            return _prefix + ":" + name;
         }
      }

      /** A WSDL operation of a managed object method. */
      static class Operation {
         final MethodDeclaration _md;
         final String _name;
         /**
          * True for the task form of a method, whose response element returns the task type
          * instead of the method's own return type.
          */
         final boolean _task;
         /**
          * The schema that holds the operation's request and response elements, which the WSDL
          * messages point to.
          */
         final Schema _schema;

         Operation(MethodDeclaration md, String name, boolean task, Schema schema) {
            _md = md;
            _name = name;
            _task = task;
            _schema = schema;
         }
      }

      private final AnnotationProcessorEnvironment _procEnv;
      private final EvdatixApf _apf;
      /**
       * Fixed at construction; the active _sharing flag is derived from it in readOptions.
       */
      private final boolean _sharingRequested;
      // True when the output is split by service (the definitions give service information).
      private boolean _sharing;
      /**
       * Taken from the EvdatixApf in readOptions; null until then.
       */
      private ServiceUtil _serviceUtil;

      private String _wsdlFile;
      private String _xsdFile;
      private String _sharingDir;
      private String _serviceName;
      private String _location;

      /**
       * These three stay null until process runs buildSchemas and collectOperations.
       */
      private List<Schema> _schemas;
      private Map<TypeDeclaration, Schema> _schemaOfType;
      private List<Operation> _allOperations;

      WSDLAp(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf, boolean sharing) {
         _procEnv = env;
         _apf = evdatixApf;
         _sharingRequested = sharing;
      }

      public void process() {
         try {
            // Both the base initialisation and readOptions may throw OptionException. Either is
            // reported and nothing is written.
            InitBaseXMLGenerationAp(_procEnv, _apf);
            readOptions();
         } catch (OptionException e) {
            reportOptionException(e);
            return;
         }

         // A null result stops processing before any file is created.
         SortedSet<TypeDeclaration> types = checkAndCollectTypes();
         if (types == null) {
            return;
         }

         // buildSchemas must come first, since collectOperations attaches each operation to a
         // schema chosen from _schemas.
         buildSchemas(types);
         collectOperations(types);

         // Schemas with a file are written as standalone documents that open with their own XML
         // declaration. Those without one are written later, inside the WSDL's types element.
         for (Schema s : _schemas) {
            if (s._file != null) {
               PrintWriter out = createFile(s._file);
               // createFile reports the failure and returns null; that document is skipped but the
               // others are still written.
               if (out != null) {
                  emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                  emitSchema(out, s);
                  out.close();
               }
            }
         }
         // Null when only -Axsd was given in plain mode; then the schema file is the only output.
         if (_wsdlFile != null) {
            PrintWriter out = createFile(_wsdlFile);
            if (out != null) {
               emitWsdl(out);
               out.close();
            }
         }
      }

      // Options

      private void readOptions() throws OptionException {
         for (String s : _env.getOptions().keySet()) {
            String[] pair = s.split("=", 2);
            // An option with no '=' has no value here and is skipped.
            if (pair.length != 2) {
               continue;
            }
            String key = pair[0];
            String value = pair[1];
            // Options of other processors are left alone.
            if (!key.startsWith(WSDL) && !key.startsWith(XSD)) {
               continue;
            }
            // The location is checked before the empty-value test. An empty location therefore
            // fails in checkLocation, because an empty URI is not absolute.
            if (key.equals(LOCATION)) {
               checkLocation(value);
               _location = value;
            } else if (value.length() == 0) {
               throw new InvalidOptionValueException(key, value);
            } else if (key.equals(SERVICE)) {
               _serviceName = value;
            } else if (key.equals(SHARING) && _sharingRequested) {
               _sharingDir = value;
            } else if (key.equals(WSDL) && !_sharingRequested) {
               _wsdlFile = value;
            } else if (key.equals(XSD) && !_sharingRequested) {
               _xsdFile = value;
            } else {
               throw new OptionException(key);
            }
         }

         // These defaults need the service util, so they follow the loop.
         _serviceUtil = _evdatixApf.getServiceUtil();
         // Sharing takes effect only when the definitions carry service information. Otherwise a
         // sharing processor still writes into the sharing folder, with a single schema.
         _sharing = _sharingRequested && _serviceUtil.isInitialized();
         if (_serviceName == null) {
            // This default may still be null; the checks below reject that where a service name is
            // needed.
            _serviceName = _serviceUtil.getTargetService();
         }
         // Plain mode needs -Awsdl or -Axsd; when both are missing, -Awsdl is reported as the
         // missing one.
         if (!_sharingRequested && _wsdlFile == null && _xsdFile == null) {
            throw new MissingRequiredOptionException(WSDL);
         }
         if (_sharingRequested || _wsdlFile != null) {
            if (_serviceName == null) {
               throw new MissingRequiredOptionException(SERVICE);
            }
            if (_sharingRequested) {
               // For example, folder "out" and service "core" give "out/core.wsdl" with the
               // platform's separator. With no -Awsdl-sharing, File takes the null parent as
               // absent and the path is just "core.wsdl".
               _wsdlFile = new File(_sharingDir, _serviceName + ".wsdl").getPath();
            }
            if (_location == null) {
               _location = "http://localhost/" + _serviceName;
            }
         }
      }

      private static void checkLocation(String value) throws InvalidOptionValueException {
         boolean valid;
         try {
            valid = new URI(value).isAbsolute();
         } catch (URISyntaxException e) {
            valid = false;
         }
         if (!valid) {
            throw new InvalidOptionValueException(LOCATION, value);
         }
      }

      // Model

      private Class<? extends Annotation> versionOf(TypeDeclaration td) {
         return _evdatixApf.getObject(td).getVersion();
      }

      private Class<? extends Annotation> versionOf(MethodDeclaration md) {
         // A method's own version annotation wins; without one it has the version of its declaring
         // type.
         Class<? extends Annotation> version = _evdatixApf.getAnnotatedVersion(md);
         return version != null ? version : versionOf(md.getDeclaringType());
      }

      private static boolean isSchemaType(TypeDeclaration td) {
         // Interfaces and @managed classes are managed objects. They get no schema type and are
         // referred to through ManagedObjectReference or xsd:string, as typeName shows.
         return !(td instanceof InterfaceDeclaration) && td.getAnnotation(managed.class) == null;
      }

      /**
       * One schema per service the target imports (sharing), or one for
       * everything, named by the target version's namespace.
       */
      private void buildSchemas(Collection<TypeDeclaration> types) {
         _schemas = new ArrayList<Schema>();
         if (_sharing) {
            // With sharing there is one schema per key of the import map, named and prefixed by
            // the service. Its file "<service>.xsd" sits in the sharing folder, and its location
            // is just that file name, beside the WSDL.
            for (String service : sortedSet(String.CASE_INSENSITIVE_ORDER,
                                            _serviceUtil.getImportTypesMap().keySet())) {
               String location = service + ".xsd";
               _schemas.add(new Schema(service, _serviceUtil.schemaNamespaceId(service), service,
                     new File(_sharingDir, location).getPath(), location));
            }
         } else {
            // The single schema's namespace is the target version's effective namespace, the same
            // one the WSDL uses, so the WSDL can include it rather than import it.
            String namespace = _serviceUtil.effectiveNamespaceId(_evdatixApf.getTargetVersion());
            // When sharing was requested but is not active, the file is "<service>.xsd" in the
            // sharing folder. Otherwise it is the -Axsd value, and null means the schema goes
            // inline.
            String file = _sharingRequested ? new File(_sharingDir, _serviceName + ".xsd").getPath() : _xsdFile;
            String location = null;
            if (file != null) {
               // The location is made relative to the WSDL's folder so the WSDL's include
               // resolves. With no WSDL, or a WSDL path without a folder, the file path itself is
               // used.
               String wsdlDir = _wsdlFile == null ? null : new File(_wsdlFile).getParent();
               location = wsdlDir == null ? file : EmitterUtils.relativePath(wsdlDir, file, File.separator);
               // schemaLocation is a URI reference, so platform separators such as '\' become '/'.
               location = location.replace(File.separatorChar, '/');
            }
            _schemas.add(new Schema(_serviceName, namespace, "tns", file, location));
         }

         _schemaOfType = new HashMap<TypeDeclaration, Schema>();
         // Each schema type goes to the first schema that holds its version. A type no schema
         // holds stays out of _schemaOfType, and typeName throws if anything refers to it.
         for (TypeDeclaration td : types) {
            if (isSchemaType(td)) {
               for (Schema s : _schemas) {
                  if (s.holds(versionOf(td))) {
                     s._types.add(td);
                     _schemaOfType.put(td, s);
                     break;
                  }
               }
            }
         }
      }

      /**
       * The operations of the managed object methods of the target version;
       * a task method gives its task operation, and also the plain one with
       * -Atwo-operations-for-task-methods.
       */
      private void collectOperations(Collection<TypeDeclaration> types) {
         _allOperations = new ArrayList<Operation>();
         // Only interfaces yield operations; data classes and enums only give schema types.
         for (TypeDeclaration td : types) {
            if (!(td instanceof InterfaceDeclaration)) {
               continue;
            }
            // Methods are taken in source order, which becomes the order of the operations in the
            // schema and the WSDL. Property methods and methods not generated for the target
            // version are skipped.
            for (MethodDeclaration md : sortedDeclarations(td.getMethods(), sourceOrderComparator)) {
               if (methodIsProperty(md) || !shouldGenerateFor(md)) {
                  continue;
               }
               Class<? extends Annotation> version = versionOf(md);
               // With sharing, the service util can keep a version's operations out of this WSDL
               // altogether.
               if (_sharing && !_serviceUtil.shouldGenerateForOps(version)) {
                  continue;
               }
               Schema schema = null;
               // The request and response elements go to the first schema that holds messages of
               // the method's version. If none does, the operation is dropped.
               for (Schema s : _schemas) {
                  if (s.holdsMessages(version)) {
                     schema = s;
                     break;
                  }
               }
               if (schema == null) {
                  continue;
               }
               List<Operation> ops = new ArrayList<Operation>();
               // A plain method gives one plain operation. A task method gives its task operation,
               // plus a plain one only when the two-operations flag is set; both then share the
               // same MethodDeclaration.
               if (!isTaskMethod(md) || VersionUtil.getTwoOperationsForTaskMethod()) {
                  ops.add(new Operation(md, wsdlOperationName(md), false, schema));
               }
               if (isTaskMethod(md)) {
                  ops.add(new Operation(md, wsdlTaskOperationName(md), true, schema));
               }
               // The same Operation objects go into both lists. The schema's list drives its
               // elements, while _allOperations drives the WSDL messages, port type and binding.
               schema._operations.addAll(ops);
               _allOperations.addAll(ops);
            }
         }
      }

      /** The emitted fault types an operation reports, sorted by qualified name. */
      private Collection<TypeDeclaration> faultsOf(MethodDeclaration md) {
         // The sorted set orders faults by name and drops duplicates, for example a runtime fault
         // that is also declared as thrown.
         SortedSet<TypeDeclaration> faults = new TreeSet<TypeDeclaration>(alphaOrderTypeComparator);
         for (ReferenceType t : md.getThrownTypes()) {
            faults.add(((DeclaredType) t).getDeclaration());
         }
         // When enabled, the runtime fault is added to every operation's faults.
         if (_addRuntimeFaultToOperations && _runtimeFaultDeclaration != null) {
            faults.add(_runtimeFaultDeclaration);
         }
         // Thrown types that are not schema types of some schema are dropped silently, so each
         // fault left has a fault element to refer to.
         faults.retainAll(_schemaOfType.keySet());
         return faults;
      }

      // Type names

      /** The schema type of a type (of its component for an array) as seen from schema s. */
      String typeName(TypeMirror type, final Schema s) {
         // The one-element array lets the anonymous visitor hand its result back. Kinds the
         // visitor does not handle, such as void, leave it null, which emitOperationElements uses
         // to omit the returnval element.
         final String[] name = new String[1];
         type.accept(new SimpleTypeVisitor() {
            public void visitPrimitiveType(PrimitiveType t) {
               name[0] = _primitiveTypeMap.get(t.getKind());
            }

            public void visitArrayType(ArrayType t) {
               // An array gives its component's name; emitElement then decides between an ArrayOf
               // type and a repeated element.
               name[0] = typeName(t.getComponentType(), s);
            }

            public void visitDeclaredType(DeclaredType t) {
               name[0] = typeName(t.getDeclaration(), s);
            }
         });
         return name[0];
      }

      String typeName(TypeDeclaration td, Schema s) {
         // As in the model, java.lang.Object stands for DynamicData.
         if (td.equals(_objectDeclaration)) {
            td = _dynamicDataDeclaration;
         }
         String valueType = VALUE_TYPES.get(td.getQualifiedName());
         if (valueType != null) {
            return valueType;
         }
         // Managed objects resolve in the referring schema s, since emitSchema defines
         // ManagedObjectReference in every schema that needs it.
         if (!isSchemaType(td)) {
            return _mapManagedObjectsToXsdString ? "xsd:string" : s.qualify("ManagedObjectReference");
         }
         // Other types take the prefix of the schema that holds them, which may differ from s;
         // prefixDeclarations binds every schema's prefix in each document.
         Schema schema = _schemaOfType.get(td);
         if (schema == null) {
            throw new RuntimeException("The type " + td.getQualifiedName() + " is used but not emitted for the target version");
         }
         return schema.qualify(schemaTypeName(td));
      }

      /** The synthesized array type of a component type; the built-in ones are in every schema. */
      static String arrayTypeName(String component, Schema s) {
         // Built-in components belong to the referring schema's prefix, and declared ones to their
         // own. For example, "xsd:string" seen from "tns" gives "tns:ArrayOf" followed by the
         // capitalized "string". "core:Widget" gives "core:ArrayOf" followed by the capitalized
         // "Widget", whichever schema refers to it.
         int colon = component.indexOf(':');
         String prefix = component.startsWith("xsd:") ? s._prefix : component.substring(0, colon);
         return prefix + ":ArrayOf" + capitalize(component.substring(colon + 1));
      }

      // Schema

      private void emitSchema(PrintWriter out, Schema s) {
         // Every schema's prefix is declared here, so qualified names pointing into other schemas
         // resolve. The XML Schema namespace is bound both as the default and as xsd.
         emitIndentedLine(out, "<schema xmlns=\"%s\" xmlns:xsd=\"%s\"%s targetNamespace=\"%s\" elementFormDefault=\"qualified\">",
               XSD_NS, XSD_NS, prefixDeclarations(), attr(s._namespace));
         indent();
         // schemaOfService throws IllegalStateException if an imported service has no Schema of
         // its own.
         for (String service : s.imports()) {
            Schema imported = schemaOfService(service);
            emitIndentedLine(out, "<import namespace=\"%s\" schemaLocation=\"%s\"/>",
                  attr(imported._namespace), attr(imported._location));
         }
         // Each schema gets its own definition when managed references are needed, matching
         // typeName, which qualifies ManagedObjectReference with the referring schema's prefix.
         if (_needManagedObjectReferenceType && !_mapManagedObjectsToXsdString) {
            emitIndentedLine(out, "<complexType name=\"ManagedObjectReference\">");
            indent();
            emitIndentedLine(out, "<simpleContent>");
            indent();
            emitIndentedLine(out, "<extension base=\"xsd:string\">");
            indent();
            emitIndentedLine(out, "<attribute name=\"type\" type=\"xsd:string\"/>");
            unindent();
            emitIndentedLine(out, "</extension>");
            unindent();
            emitIndentedLine(out, "</simpleContent>");
            unindent();
            emitIndentedLine(out, "</complexType>");
         }
         // Schema types other than enums are cast to ClassDeclaration, since isSchemaType has
         // already ruled out interfaces.
         for (TypeDeclaration td : s._types) {
            if (td instanceof EnumDeclaration) {
               emitEnumType(out, (EnumDeclaration) td);
            } else {
               emitDataType(out, (ClassDeclaration) td, s);
            }
         }
         for (String component : synthesizedArrayComponents(s)) {
            // The type's local name is the ArrayOf name with "prefix:" cut off, which works only
            // because synthesizedArrayComponents kept the components whose array type carries this
            // schema's prefix.
            emitIndentedLine(out, "<complexType name=\"%s\">", arrayTypeName(component, s).substring(s._prefix.length() + 1));
            indent();
            emitIndentedLine(out, "<sequence>");
            indent();
            // The item element is named after the component's local part; for example,
            // "xsd:string" gives element "string".
            emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>",
                  component.substring(component.indexOf(':') + 1), component);
            unindent();
            emitIndentedLine(out, "</sequence>");
            unindent();
            emitIndentedLine(out, "</complexType>");
         }
         // Each fault type gets a "<Type>Fault" element, which the WSDL's fault messages point to.
         for (TypeDeclaration td : s._types) {
            if (td instanceof ClassDeclaration && isFaultType((ClassDeclaration) td)) {
               emitIndentedLine(out, "<element name=\"%sFault\" type=\"%s\"/>", schemaTypeName(td), s.qualify(schemaTypeName(td)));
            }
         }
         for (Operation op : s._operations) {
            emitOperationElements(out, op);
         }
         unindent();
         emitIndentedLine(out, "</schema>");
      }

      private void emitEnumType(PrintWriter out, EnumDeclaration ed) {
         emitIndentedLine(out, "<simpleType name=\"%s\">", schemaTypeName(ed));
         indent();
         emitIndentedLine(out, "<restriction base=\"xsd:string\">");
         indent();
         // Constants are written in source order, each generated one only, and each value is the
         // constant's Java name.
         for (EnumConstantDeclaration ecd : sortedDeclarations(ed.getEnumConstants(), sourceOrderComparator)) {
            if (shouldGenerateFor(ecd)) {
               emitIndentedLine(out, "<enumeration value=\"%s\"/>", ecd.getSimpleName());
            }
         }
         unindent();
         emitIndentedLine(out, "</restriction>");
         unindent();
         emitIndentedLine(out, "</simpleType>");
      }

      private void emitDataType(PrintWriter out, ClassDeclaration cd, Schema s) {
         // A type with no base object is written as a plain complexType without the complexContent
         // extension.
         EvdatixType.Object base = _evdatixApf.getObject(cd).getBaseObject();
         emitIndentedLine(out, "<complexType name=\"%s\">", schemaTypeName(cd));
         indent();
         if (base != null) {
            emitIndentedLine(out, "<complexContent>");
            indent();
            emitIndentedLine(out, "<extension base=\"%s\">", typeName(base.getTypeDeclaration(), s));
            indent();
         }
         emitIndentedLine(out, "<sequence>");
         indent();
         // Fields and property methods are merged into one set in source order, which becomes the
         // order of the sequence.
         SortedSet<MemberDeclaration> members = new TreeSet<MemberDeclaration>(sourceOrderComparator);
         members.addAll(cd.getFields());
         for (MethodDeclaration md : cd.getMethods()) {
            if (methodIsProperty(md)) {
               members.add(md);
            }
         }
         for (MemberDeclaration md : members) {
            if (shouldGenerateFor(md)) {
               // A property method contributes its return type; a field contributes its declared
               // type.
               TypeMirror type = md instanceof MethodDeclaration ? ((MethodDeclaration) md).getReturnType()
                     : ((FieldDeclaration) md).getType();
               emitElement(out, s, evdatixName(md), type, md, _synthesizeArrayTypes);
            }
         }
         unindent();
         emitIndentedLine(out, "</sequence>");
         if (base != null) {
            unindent();
            emitIndentedLine(out, "</extension>");
            unindent();
            emitIndentedLine(out, "</complexContent>");
         }
         unindent();
         emitIndentedLine(out, "</complexType>");
      }

      /** An element of a property, parameter or return value; arrays are wrapped or repeated. */
      private void emitElement(PrintWriter out, Schema s, String name, TypeMirror type, Declaration d,
                               boolean wrapArrays) {
         String typeName = typeName(type, s);
         // Only an @optional declaration may be left out; every other element must appear once, or
         // any number of times for unwrapped arrays.
         String occurs = d.getAnnotation(optional.class) != null ? " minOccurs=\"0\"" : "";
         // A wrapped array is one element of an ArrayOf type; an unwrapped one is the component
         // element repeated without bound.
         if (type instanceof ArrayType) {
            if (wrapArrays) {
               typeName = arrayTypeName(typeName, s);
            } else {
               occurs += " maxOccurs=\"unbounded\"";
            }
         }
         emitIndentedLine(out, "<element name=\"%s\" type=\"%s\"%s/>", name, typeName, occurs);
      }

      /** The component types of the synthesized array types schema s defines. */
      private Collection<String> synthesizedArrayComponents(Schema s) {
         // The candidates come in a fixed order: the built-in value types, the managed reference,
         // primitives, then declared types.
         List<String> candidates = new ArrayList<String>();
         if (_needStringArrayType) {
            candidates.add("xsd:string");
         }
         if (_needAnyTypeArrayType) {
            candidates.add("xsd:anyType");
         }
         if (_needDateTimeArrayType) {
            candidates.add("xsd:dateTime");
         }
         if (_needUriArrayType) {
            candidates.add("xsd:anyURI");
         }
         if (_needBinaryArrayType) {
            candidates.add("xsd:base64Binary");
         }
         if (_needManagedObjectReferenceArrayType) {
            // This component is ManagedObjectReference or xsd:string, by the same rule as
            // typeName. In the string case it matches an xsd:string candidate, and the set below
            // keeps a single copy.
            candidates.add(typeName(_managedObjectDeclaration, s));
         }
         for (PrimitiveType t : _primitiveTypesNeedingArrayTypes) {
            candidates.add(_primitiveTypeMap.get(t.getKind()));
         }
         for (TypeDeclaration td : _declaredTypesNeedingArrayTypes) {
            candidates.add(typeName(td, s));
         }
         Set<String> components = new LinkedHashSet<String>();
         for (String component : candidates) {
            // Only components whose array type this schema owns are kept. Built-in ones always
            // qualify; a declared type qualifies only in its own schema.
            if (arrayTypeName(component, s).startsWith(s._prefix + ":")) {
               components.add(component);
            }
         }
         return components;
      }

      /** The request type and the request and response elements of an operation. */
      private void emitOperationElements(PrintWriter out, Operation op) {
         Schema s = op._schema;
         emitIndentedLine(out, "<complexType name=\"%sRequestType\">", op._name);
         indent();
         emitIndentedLine(out, "<sequence>");
         indent();
         // The _this element carries the reference of the object the operation is called on.
         if (_addThisParameterToOperations) {
            emitIndentedLine(out, "<element name=\"_this\" type=\"%s\"/>", typeName(_managedObjectDeclaration, s));
         }
         for (ParameterDeclaration pd : op._md.getParameters()) {
            if (shouldGenerateFor(pd)) {
               emitElement(out, s, pd.getSimpleName(), pd.getType(), pd, _wrapArrayTypeParameters);
            }
         }
         unindent();
         emitIndentedLine(out, "</sequence>");
         unindent();
         emitIndentedLine(out, "</complexType>");
         // The request element carries the operation's own name, which the WSDL request message
         // points to.
         emitIndentedLine(out, "<element name=\"%s\" type=\"%s\"/>", op._name, s.qualify(op._name + "RequestType"));

         emitIndentedLine(out, "<element name=\"%sResponse\">", op._name);
         indent();
         emitIndentedLine(out, "<complexType>");
         indent();
         emitIndentedLine(out, "<sequence>");
         indent();
         // A task operation always returns the task type. Any other operation gets a returnval
         // only when its return type has a schema name, so a void method has an empty response.
         if (op._task) {
            emitIndentedLine(out, "<element name=\"returnval\" type=\"%s\"/>", typeName(_taskDeclaration, s));
         } else if (typeName(op._md.getReturnType(), s) != null) {
            emitElement(out, s, "returnval", op._md.getReturnType(), op._md, _wrapArrayTypeParameters);
         }
         unindent();
         emitIndentedLine(out, "</sequence>");
         unindent();
         emitIndentedLine(out, "</complexType>");
         unindent();
         emitIndentedLine(out, "</element>");
      }

      // WSDL

      private void emitWsdl(PrintWriter out) {
         // The WSDL's namespace is the target version's effective namespace. It is also bound to
         // wsdlns, so message, port type and binding names resolve, and is used as each
         // operation's soapAction.
         String namespace = _serviceUtil.effectiveNamespaceId(_evdatixApf.getTargetVersion());
         String name = capitalize(_serviceName).toString();
         emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         emitIndentedLine(out, "<definitions xmlns=\"%s\" xmlns:soap=\"%s\" xmlns:xsd=\"%s\" xmlns:wsdlns=\"%s\"%s targetNamespace=\"%s\">",
               WSDL_NS, SOAP_NS, XSD_NS, attr(namespace), prefixDeclarations(), attr(namespace));
         indent();

         emitIndentedLine(out, "<types>");
         indent();
         List<Schema> referenced = new ArrayList<Schema>();
         for (Schema s : _schemas) {
            // Schemas without a file go inline in full; the others are gathered and referenced
            // through one wrapper schema below.
            if (s._file == null) {
               emitSchema(out, s);
            } else {
               referenced.add(s);
            }
         }
         // An XML Schema include needs the same target namespace, so schemas in the WSDL's
         // namespace are included and the rest imported.
         if (!referenced.isEmpty()) {
            emitIndentedLine(out, "<schema xmlns=\"%s\" targetNamespace=\"%s\">", XSD_NS, attr(namespace));
            indent();
            for (Schema s : referenced) {
               if (s._namespace.equals(namespace)) {
                  emitIndentedLine(out, "<include schemaLocation=\"%s\"/>", attr(s._location));
               } else {
                  emitIndentedLine(out, "<import namespace=\"%s\" schemaLocation=\"%s\"/>",
                        attr(s._namespace), attr(s._location));
               }
            }
            unindent();
            emitIndentedLine(out, "</schema>");
         }
         unindent();
         emitIndentedLine(out, "</types>");

         // Messages
         SortedSet<TypeDeclaration> faults = new TreeSet<TypeDeclaration>(alphaOrderTypeComparator);
         // Each operation gets a request and a response message whose single "parameters" part
         // points to its element. Faults are collected across all operations so each fault message
         // is written once, in name order.
         for (Operation op : _allOperations) {
            emitMessage(out, op._name + "RequestMsg", "parameters", op._schema.qualify(op._name));
            emitMessage(out, op._name + "ResponseMsg", "parameters", op._schema.qualify(op._name + "Response"));
            faults.addAll(faultsOf(op._md));
         }
         for (TypeDeclaration td : faults) {
            // This lookup never returns null, because faultsOf kept only types in _schemaOfType.
            emitMessage(out, schemaTypeName(td) + "FaultMsg", "fault",
                  _schemaOfType.get(td).qualify(schemaTypeName(td) + "Fault"));
         }

         // Port type
         emitIndentedLine(out, "<portType name=\"%sPortType\">", name);
         indent();
         // Operations follow _allOperations order; the input and output names match the messages
         // written above.
         for (Operation op : _allOperations) {
            emitIndentedLine(out, "<operation name=\"%s\">", op._name);
            indent();
            emitIndentedLine(out, "<input message=\"wsdlns:%sRequestMsg\"/>", op._name);
            emitIndentedLine(out, "<output message=\"wsdlns:%sResponseMsg\"/>", op._name);
            // faultsOf is computed again here and in the binding, with the same result, so the
            // port type and binding list the same faults.
            for (TypeDeclaration td : faultsOf(op._md)) {
               emitIndentedLine(out, "<fault name=\"%sFault\" message=\"wsdlns:%sFaultMsg\"/>",
                     schemaTypeName(td), schemaTypeName(td));
            }
            unindent();
            emitIndentedLine(out, "</operation>");
         }
         unindent();
         emitIndentedLine(out, "</portType>");

         // Binding
         emitIndentedLine(out, "<binding name=\"%sBinding\" type=\"wsdlns:%sPortType\">", name, name);
         indent();
         // Document style with literal bodies over SOAP HTTP, matching the element-based messages.
         emitIndentedLine(out, "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
         for (Operation op : _allOperations) {
            emitIndentedLine(out, "<operation name=\"%s\">", op._name);
            indent();
            emitIndentedLine(out, "<soap:operation soapAction=\"%s\"/>", attr(namespace));
            emitIndentedLine(out, "<input>");
            emitIndentedLine(out, "   <soap:body use=\"literal\"/>");
            emitIndentedLine(out, "</input>");
            emitIndentedLine(out, "<output>");
            emitIndentedLine(out, "   <soap:body use=\"literal\"/>");
            emitIndentedLine(out, "</output>");
            for (TypeDeclaration td : faultsOf(op._md)) {
               emitIndentedLine(out, "<fault name=\"%sFault\">", schemaTypeName(td));
               emitIndentedLine(out, "   <soap:fault name=\"%sFault\" use=\"literal\"/>", schemaTypeName(td));
               emitIndentedLine(out, "</fault>");
            }
            unindent();
            emitIndentedLine(out, "</operation>");
         }
         unindent();
         emitIndentedLine(out, "</binding>");

         // Service
         emitIndentedLine(out, "<service name=\"%sService\">", name);
         indent();
         emitIndentedLine(out, "<port name=\"%sPort\" binding=\"wsdlns:%sBinding\">", name, name);
         emitIndentedLine(out, "   <soap:address location=\"%s\"/>", attr(_location));
         emitIndentedLine(out, "</port>");
         unindent();
         emitIndentedLine(out, "</service>");
         unindent();
         emitIndentedLine(out, "</definitions>");
      }

      private void emitMessage(PrintWriter out, String name, String part, String element) {
         emitIndentedLine(out, "<message name=\"%s\">", name);
         emitIndentedLine(out, "   <part name=\"%s\" element=\"%s\"/>", part, element);
         emitIndentedLine(out, "</message>");
      }

      // Helpers

      private Schema schemaOfService(String service) {
         // This is an exact, case-sensitive match on the service name, though the schemas were
         // ordered case-insensitively.
         for (Schema s : _schemas) {
            if (s._service.equals(service)) {
               return s;
            }
         }
         throw new IllegalStateException("No schema for service " + service);
      }

      /** The namespace declarations of every schema's prefix. */
      private String prefixDeclarations() {
         StringBuilder b = new StringBuilder();
         for (Schema s : _schemas) {
            b.append(" xmlns:").append(s._prefix).append("=\"").append(attr(s._namespace)).append('"');
         }
         return b.toString();
      }

      private static String attr(String value) {
         // '&' is replaced first so the entities added afterwards are not escaped again. For
         // example, a"b&c becomes a&quot;b&amp;c; '>' is left alone, as attribute values allow it.
         return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
      }

      private PrintWriter createFile(String path) {
         try {
            // Paths are given relative to the source tree with an empty package, and a null
            // charset means the platform default.
            return _env.getFiler().createTextFile(Filer.Location.SOURCE_TREE, "", new File(path), null);
         } catch (IOException e) {
            // The failure is reported and counted, and null tells the caller to skip that
            // document.
            _messager.printError("Couldn't create file " + path + ": " + e.getMessage());
            _errorCount++;
            return null;
         }
      }
   }
}
