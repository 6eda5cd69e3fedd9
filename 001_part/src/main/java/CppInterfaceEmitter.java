/*
 * Generates C++ interface headers: one per non-builtin object type, plus optional aggregate
 * headers that include every header below a namespace path. The constructor sets defaults, and
 * setOptions may then override the include list, the declaration prefixes, the output directory
 * and three on/off flags. Those fields are read while emitObjects runs, so options only affect
 * files emitted after setOptions is called. For each object, beginFile writes guards, includes and
 * forward declarations, then emitObject dispatches by kind (managed, data or enum) and recurses
 * into nested types. emitTypeDecl then writes extern type-info declarations, and endFile closes
 * the guard.
 */
import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Produces C++ interface header files (*.h).
 */
public class CppInterfaceEmitter extends CppEmitter {
   /**
    * Path prefix for per-object and aggregate header names; an empty string means no prefix and no
    * leading slash (see the aggregate loop). The hpp-dir option replaces it.
    */
   private String             _directory;
   /**
    * Headers included at the top of every per-object header, in list order. User headers are
    * inserted at index 0, so include "a.h,b.h" yields b.h, a.h, vmomi/emitter.h, vmomi/client.h.
    */
   private ArrayList<String>  _includeList;

   /**
    * Text placed in front of declarations. setOptions stores each prefix with a trailing space so
    * it can be concatenated directly before the next token; an empty string adds nothing.
    */
   private String            _apiDecl;
   /**
    * Prefix for data-object and exception class declarations; falls back to _apiDecl when the
    * class-api option was never given.
    */
   private String            _classApiDecl;
   /**
    * Prefix for out-of-line member declarations; the inline-api prefix is used for members whose
    * bodies are emitted in the header.
    */
   private String            _memberApiDecl;
   private String            _inlineApiDecl;

   /**
    * These flags start true; setOptions can switch them.
    */
   private boolean            _emitAggregateHeader;
   private boolean            _emitAsyncStubMethods;
   private boolean            _emitDiffMethod;

   /**
    * Constructor.
    *
    * @param filer
    *           The filer to use
    * @param directory
    *           The output directory.
    */
   CppInterfaceEmitter(Filer filer, String directory) {
      super(filer);

      _directory     = directory;
      _apiDecl       = "";
      _classApiDecl  = "";
      _memberApiDecl = "";
      _inlineApiDecl = "";

      _includeList   = new ArrayList<String>();
      _includeList.add("vmomi/emitter.h");
      _includeList.add("vmomi/client.h");

      _emitAggregateHeader = true;
      _emitAsyncStubMethods = true;
      _emitDiffMethod = true;
   }

   /**
    * Unknown keys are ignored. The flags parse asymmetrically: aggregate-hpp and emit-diff-method
    * are cleared only by "0" or "false" and any other value leaves them unchanged.
    * emit-async-stub-methods becomes true only for "1" or "true" and false for any other value.
    */
   public void setOptions(Map<String, String> options) {
      for (String key : options.keySet()) {
         if (key.equals("include")) {
            // Add user-specified include files
            String value = options.get(key);
            // Names are split on commas without trimming, so "a.h, b.h" adds " b.h" with its
            // leading space.
            for (String header : value.split(",")) {
               // Skip header files that represent this output file
               if (!header.equals(getFilename())) {
                  _includeList.add(0, header);
               }
            }
         } else if (key.equals("api")) {
            _apiDecl = options.get(key) + " ";
         } else if (key.equals("class-api")) {
            _classApiDecl = options.get(key) + " ";
         } else if (key.equals("member-api")) {
            _memberApiDecl = options.get(key) + " ";
         } else if (key.equals("inline-api")) {
            _inlineApiDecl = options.get(key) + " ";
         } else if (key.equals("aggregate-hpp")) {
            if (options.get(key).equals("0") || options.get(key).equals("false")) {
               _emitAggregateHeader = false;
            }
         } else if (key.equals("hpp-dir")) {
            _directory = options.get(key);
         } else if (key.equals("emit-async-stub-methods")) {
            _emitAsyncStubMethods =
                  options.get(key).equals("1") || options.get(key).equals("true");
         } else if (key.equals("emit-diff-method")) {
            if (options.get(key).equals("0") || options.get(key).equals("false")) {
               _emitDiffMethod = false;
            }
         }
      }

      // The fallback runs after the loop, so it does not depend on the order of keys in the map.
      // It only applies when class-api left the prefix empty.
      if (_classApiDecl.length() == 0) {
         _classApiDecl = _apiDecl;
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects) {
      // Eliminate the manually-emitted classes
      ArrayList<EvdatixType.Object> emitObjects = new ArrayList<EvdatixType.Object>();
      // Builtin objects are excluded both from per-object files and from the aggregate headers
      // built below.
      for (EvdatixType.Object obj : objects) {
         if (! isBuiltin(obj)) {
            emitObjects.add(obj);
         }
      }
      objects = emitObjects;

      // Emit interface header files.
      for (EvdatixType.Object obj : objects) {
         // The namespace is set only around the class body and reset before emitTypeDecl, so the
         // extern type declarations are emitted with an empty namespace.
         beginFile(obj);
         setNamespace(obj.getNamespace());
         emitObject(obj);
         setNamespace("");
         emitTypeDecl(obj);
         endFile(obj);
      }

      // Emit an aggregate header file for each directory component.
      if (_emitAggregateHeader) {
         // Maps each aggregate header path to the headers it includes. The TreeMap and TreeSet
         // drop duplicates and keep output in sorted order whatever the order of objects.
         TreeMap<String, Set<String>> headerMap = new TreeMap<String, Set<String>>();

         for (EvdatixType.Object obj : objects) {
            String className = getQualifiedClassName(obj);

            String dirPath = (_directory.length() > 0) ? _directory + "/" : "";
            String prefixPath = "";
            // The first component only seeds prefixPath. Each later component adds an include to
            // the header named by the path so far. Example with an empty directory,
            // "Vim::Host::Config", and a qualified name that differs from obj.getClassName():
            // Vim.h gets Vim/Host.h, then Vim/Host.h gets Vim/Host/Config.h.
            for (String dir : className.split("::")) {
               if (prefixPath.length() > 0) {
                  String aggHeader = dirPath + prefixPath + ".h";
                  Set<String> headerSet;

                  if (headerMap.containsKey(aggHeader)) {
                     headerSet = headerMap.get(aggHeader);
                  } else {
                     headerSet = new TreeSet<String>();
                     headerMap.put(aggHeader, headerSet);
                  }

                  if (className.equals(obj.getClassName())) {
                     headerSet.add(getHeaderFile(obj));
                  } else {
                     prefixPath += "/" + dir;
                     headerSet.add(dirPath + prefixPath + ".h");
                  }
               } else {
                  prefixPath = dir;
               }
            }
         }

         for (String aggHeader : headerMap.keySet()) {
            beginFile(aggHeader);
            emitFileHeader();
            String poundDefine = getPoundDefine(aggHeader);
            emitLine("#pragma once");
            emitLine("#ifndef " + poundDefine);
            emitLine("#define " + poundDefine);
            emitLine();

            Set<String> headerSet = headerMap.get(aggHeader);
            for (String objHeader : headerSet) {
               emitLine("#include \"" + objHeader + "\"");
            }

            emitLine("#endif");
            endFile();
         }
      }
   }

   /**
    * Emit code for any nested objects of the specified object.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitNestedObjects(EvdatixType.Object obj) {
      // Every nested class is forward-declared before any nested body, so the bodies can name each
      // other regardless of order. Enums are skipped because a plain C++ enum without a fixed
      // underlying type cannot be forward-declared.
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         if (! (nestedObj instanceof EvdatixType.Enum)) {
            emitLine("class " + nestedObj.getClassName() + ";");
         }
      }

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitGap();
         emitObject(nestedObj);
      }

   }

   /**
    * Emit code to declare EVDATIX type info for the specified object.
    *
    * @param obj
    *           The current Object.
    */
   private void emitTypeDecl(EvdatixType.Object obj) {
      // For managed objects this also declares an extern array of method pointers. The recursion
      // puts nested types' declarations after their container's, depth first.
      emitLine(formatDecl("extern " + _apiDecl + "Vmomi::TypeInfo", formatType(obj))
            + ";");

      if (obj instanceof EvdatixType.ManagedObject) {
         emitLine(formatDecl("extern " + _apiDecl + "Vmomi::ManagedMethod *",
               formatMethodObjects((EvdatixType.ManagedObject) obj)) + "[];");
      }

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitTypeDecl(nestedObj);
      }
   }

   /**
    * Emit class header code for any object types.
    *
    * @param obj
    *           The current Object.
    */
   private void emitObject(EvdatixType.Object obj) {
      // Any other object kind throws a RuntimeException, which stops emission partway through the
      // current file.
      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject) obj);
      } else if (obj instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject) obj);
      } else if (obj instanceof EvdatixType.Enum) {
         emitEnum((EvdatixType.Enum) obj);
      } else {
         throw new RuntimeException("Unexpected object type");
      }
   }

   /**
    * Emit class header code for a managed object class.
    *
    * @param obj
    *           The current ManagedObject.
    */
   private void emitManagedObject(EvdatixType.ManagedObject obj) {
      // Writes the abstract interface class, with pure virtual accessors, mutators and methods,
      // followed by its stub class. The stub is emitted only after emitClassFooter closes the
      // interface class.
      emitClassHeader(obj);

      emitLine();
      emitLine("typedef " + obj.getClassName() + " MoType;");
      emitLine();

      emitNestedObjects(obj);
      emitTypeMethod(obj);
      emitLine();

      for (EvdatixType.Property property : obj.getPropertyList()) {
         EvdatixType type = property.getType();

         // Emit property accessor virtual function
         String resultParamComment = getInParamString(type);
         // For a managed property type with a known object, the result is documented as a
         // reference to that class rather than with the in-parameter string.
         if (type.isManaged() && type.getObject() != null) {
            resultParamComment = "Reference to "
                  + type.getObject().getClassName()
                  + " object";
            emitLine("// Property Type: "
                  + type.getObject().getClassName());
         }
         emitComment(property.getComment(), "@param result [out] " + resultParamComment);
         emitPartial("virtual ");
         formatAndEmitMethodDecl(property.getAccessor());
         emitLine(" = 0;");

         // Emit property mutator virtual function
         if (!property.isReadonly()) {
            emitComment(property.getComment());
            emitPartial("virtual ");
            formatAndEmitMethodDecl(property.getMutator());
            emitLine(" = 0;");
         }

         emitLine();
      }

      for (EvdatixType.Method method : obj.getMethodList()) {
         String resultParamComment = null;
         // Only task methods get the extra result note; otherwise null is passed and emitComment
         // prints just the method's own comment.
         if (method.isTask()) {
            resultParamComment = "@param result [out] Reference to Vim::Task object";
         }
         emitComment(method.getComment(), resultParamComment);
         emitPartial("virtual ");
         formatAndEmitMethodDecl(method);
         emitLine(" = 0;");
      }

      for (EvdatixType.Method method : obj.getMethodList()) {
         String methodName = method.getName();
         // One name constant per method, upper-cased: a method named CreateFolder yields
         // METHOD_CREATEFOLDER.
         emitLine("static const char *METHOD_" + methodName.toUpperCase() + ";");
      }

      emitClassFooter(obj);

      emitManagedObjectStub(obj);
   }

   /**
    * Emit class header code for a managed object stub class.
    *
    * @param obj
    *           The current ManagedObject.
    */
   private void emitManagedObjectStub(EvdatixType.ManagedObject obj) {
      // The base must be a ManagedObject, or the cast throws ClassCastException.
      EvdatixType.ManagedObject base = (EvdatixType.ManagedObject) obj.getBaseObject();
      String className = getStubName(obj);
      // A builtin base maps to Vmomi::StubImpl; otherwise the stub derives from the base's stub,
      // so the stub hierarchy mirrors the interface hierarchy.
      String baseImpl = isBuiltin(base) ? "Vmomi::StubImpl" : getQualifiedStubName(base);

      // The stub inherits the interface class virtually, matching the virtual base declared by
      // emitClassHeader for managed objects.
      emitLine("class " + _apiDecl + getStubName(obj) + " : virtual public "
            + obj.getClassName() + ", public " + baseImpl + " {");
      emitLine("public:");
      indent();
      emitLine(className + "(const std::string& id, Vmomi::StubAdapter *adapter, "
            + "Vmomi::RequestContext *context);");
      emitLine("~" + className + "();");

      // Emit async prop and method stubs only when async stub methods are enabled
      for (EvdatixType.Property property : obj.getPropertyListWithOverrides()) {
         formatAndEmitMethodDecl(property.getAccessor());
         emitLine(";");
         if (_emitAsyncStubMethods) {
            formatAndEmitAsyncMethodDecl(property.getAccessor());
            emitLine(";");
         }

         // Do not generate mutator methods.
      }
      emitLine();
      for (EvdatixType.Method method : obj.getMethodList()) {
         formatAndEmitMethodDecl(method);
         emitLine(";");
         if (_emitAsyncStubMethods) {
            formatAndEmitAsyncMethodDecl(method);
            emitLine(";");
         }
      }

      unindent();
      emitLine("};");
   }

   /**
    * Emit class header code for a data object class.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitDataObject(EvdatixType.DataObject obj) {
      String className = obj.getClassName();

      emitClassHeader(obj);

      emitNestedObjects(obj);

      // Faults get a nested Exception class, declared before the constructors, plus Throw and
      // CreateException members.
      if (obj.isFault()) {
         emitException(obj);
         emitLine(_memberApiDecl + "virtual NORETURN void Throw();");
         emitLine(_memberApiDecl + "virtual Exception *CreateException();");
      }

      // Emit constructor/destructor declarations
      emitLine(_memberApiDecl + className + "();");
      // The field-taking constructor is skipped when there are no properties, because it would
      // then duplicate the no-argument constructor declared just above.
      ArrayList<String> declList = getPropDeclList(obj);

      // Only generate the property constructor if there are property declarations
      if (declList.size() > 0) {
         emitLine(_memberApiDecl + className + "(" + join(declList, ", ") + ");");
      }
      emitLine(_memberApiDecl + "~" + className + "();");
      emitGap();
      // The copy constructor is protected; the inline _Clone written by emitCloneMethod calls it
      // from inside the class.
      unindent();

      emitLine("protected:");
      indent();
      emitLine(_memberApiDecl + className + "(const " + className + "& rhs);");
      emitGap();
      unindent();

      // Interface Any
      emitLine("public: // interface Any");
      indent();

      emitTypeMethod(obj);
      emitSizeMethod(obj);
      emitCloneMethod(obj);
      // The flag controls both methods; emitDiffPropertiesMethod additionally returns early for
      // faults.
      if (_emitDiffMethod) {
         emitIsEqualMethod(obj);
         emitDiffPropertiesMethod(obj);
      }

      emitGap();
      unindent();

      emitLine("public:");
      indent();

      for (EvdatixType.Property property : obj.getPropertyList()) {
         // Emit property accessor methods
         EvdatixType type = property.getType();
         String paramTypeName = getInParamString(type); // Param type
         String returnTypeName = getPropertyReturnString(type); // Return type
         String returnComment = returnTypeName; // Return comment
         String memberName = getMemberName(property);

         if (type.isManaged() && type.getObject() != null) {
            emitLine("// Property Type: "
                  + type.getObject().getClassName());
            returnComment = "Reference to "
                  + type.getObject().getClassName()
                  + " object";
         }

         emitComment(property.getComment(), "@returns " + returnComment);
         // Non-array getters are inline and return the member directly. Array getters are only
         // declared, with bodies expected elsewhere.
         if (type.isArray() == false) {
            emitLine(_inlineApiDecl
                  + formatDecl(returnTypeName, property.getAccessor().getName())
                  + "() const { return " + memberName + "; }");
         } else {
            emitLine(_memberApiDecl
                  + formatDecl(returnTypeName, property.getAccessor().getName())
                  + "() const;");
         }

         emitComment(property.getComment(), "@param val [in] new value");
         String setFunc = formatDecl("void", property.getMutator().getName()) + "("
               + formatDecl(paramTypeName, "val") + ")";
         // Single-value setters assign inline; other setters are only declared.
         if (type.isSingleValue()) {
            emitLine(_inlineApiDecl + setFunc + " { " + memberName + " = val; }");
         } else {
            emitLine(_memberApiDecl + setFunc + ";");
         }

         // Unsetter for optional single values
         if (type.isOptional() && type.isSingleValue()) {
            emitComment(property.getComment());
            emitLine(_inlineApiDecl
                  + formatDecl("void", property.getUnsetter().getName()) + "() { "
                  + memberName + ".Unset(); }");
         }
      }
      emitLine();

      unindent();
      emitLine("public:");
      indent();

      // Emit property member variable declarations
      for (EvdatixType.Property property : obj.getPropertyList()) {
         String memberName = getMemberName(property);
         EvdatixType type = property.getType();
         emitComment(property.getComment());
         emitLine(formatDecl(getClassVariableDeclString(type), memberName) + ";");
      }

      emitClassFooter(obj);
   }

   /**
    * Emit class header code for an enum type.
    *
    * @param obj
    *           The current Enum.
    */
   private void emitEnum(EvdatixType.Enum obj) {
      // Writes the enum body, then one string constant per value. Where the constant lives depends
      // on the container: inside a data object it is a static member with the member prefix,
      // inside other containers it is a plain static member, and at top level it is an extern with
      // the API prefix.
      emitComment(obj.getComment());
      emitLine("enum " + obj.getClassName() + " {");
      indent();
      for (String value : obj.getValueList()) {
         emitComment(obj.getComment(value));
         emitLine(value + ",");
      }
      unindent();
      emitLine("};");
      emitLine();
      emitLine("// Enum value strings for enum type " + obj.getClassName());
      for (String value : obj.getValueList()) {
         String valueString = obj.getValueString(value);
         String modifier;
         EvdatixType.Object container = obj.getContainer();
         if (container != null) {
            if (container instanceof EvdatixType.DataObject) {
               modifier = _memberApiDecl + "static";
            } else {
               modifier = "static";
            }
         } else {
            modifier = _apiDecl + "extern ";
         }
         emitLine(modifier + " const char *" + valueString + ";");
      }
      emitLine();
   }

   /**
    * Emit class header code for an exception class.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitException(EvdatixType.DataObject obj) {
      // The nested class is always named Exception and derives from the base object's Exception,
      // so a fault hierarchy produces a parallel exception hierarchy.
      String className = obj.getClassName();
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      emitLine("class " + _classApiDecl + " Exception : public " + baseClassName
            + "::Exception {");
      emitLine("public:");
      indent();

      emitLine(_inlineApiDecl + "Exception(" + className + " *fault) : " + baseClassName
            + "::Exception(fault) {}");

      // Both lists come from the same object and are joined in matching order, so the field
      // constructor forwards each argument to the fault's field constructor. With no properties it
      // becomes a no-argument constructor, which does not clash with the fault-pointer one.
      ArrayList<String> declList = getPropDeclList(obj);
      ArrayList<String> argList = getPropArgList(obj);
      emitLine(_inlineApiDecl + "Exception(" + join(declList, ", ") + ") : "
            + baseClassName + "::Exception(new " + className + "(" + join(argList, ", ")
            + ")) {}");
      emitLine(_inlineApiDecl + "~Exception() throw() {}");
      emitLine(_inlineApiDecl + className + " *GetFault() { return "
            + formatTemplate("NarrowToType", className) + "(_fault); }");

      emitLine(_inlineApiDecl + "Vmacore::Exception *Clone() const { return CloneImpl(this); }");
      emitLine(_inlineApiDecl + "NORETURN void Throw() { throw *this; }");

      unindent();
      emitLine("};");
   }

   /**
    * Emit class header code for an object type method.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitTypeMethod(EvdatixType.Object obj) {
      // Managed objects get ManagedObjectType with no prefix. Other types get Type, and data
      // objects additionally get _GetDataType.
      if (obj instanceof EvdatixType.ManagedObject) {
         emitLine("Vmomi::ManagedObjectType *_GetType() const;");
      } else {
         emitLine(_memberApiDecl + "Vmomi::Type *_GetType() const;");
         if (obj instanceof EvdatixType.DataObject) {
            emitLine(_memberApiDecl + "Vmomi::DataObjectType *_GetDataType() const;");
         }
      }
   }

   /**
    * Emit class header code for an object size method.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitSizeMethod(EvdatixType.Object obj) {
      emitLine(_memberApiDecl
            + "size_t _GetSize(Vmomi::SizeFn func) const;");
   }

   /**
    * Emit class header code for an object clone method.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitCloneMethod(EvdatixType.Object obj) {
      emitLine(_inlineApiDecl + obj.getClassName() + " *_Clone() const { "
            + "return new " + obj.getClassName() + "(*this); }");
   }

   /**
    * Emit class header code for an object equality method.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitIsEqualMethod(EvdatixType.Object obj) {
      emitLine(_memberApiDecl
            + "bool _IsEqual(Vmomi::Any *obj, bool looseMatch) const;");
   }

   /**
    * Emit class header code for an object diff method.
    *
    * @param obj
    *           The current DataObject.
    */
   private void emitDiffPropertiesMethod(EvdatixType.Object obj) {
      // Only non-fault data objects get _DiffProperties.
      if (!(obj instanceof EvdatixType.DataObject) || obj.isFault()) {
         return;
      }

      emitLine(_memberApiDecl + "void _DiffProperties(Vmomi::Any *obj, " +
         "const Vmomi::String& ppath,");
      // Continuation line padded so the parameter lines up under the opening parenthesis.
      emitLine("                     Vmomi::PropertyDiffSet& diffSet) const;");
   }

   /**
    * Emit enhanced comment.
    *
    * @param comment
    *           The base comment, or null
    */
   private void emitComment(String comment) {
      emitComment(comment, null);
   }

   /**
    * Emit enhanced comment.
    *
    * @param comment
    *           The base comment, or null
    * @param supplementalComment
    *           The supplemental comment or null
    */
   private void emitComment(String comment, String supplementalComment) {
      // A gap is emitted even when both parts end up empty and no comment block follows. Blank or
      // whitespace-only text counts as absent. Text is split on CRLF, CR or LF: "a\r\nb" becomes "
      // * a" and " * b".
      emitGap();
      if (comment != null) {
         comment = comment.trim();
         if (comment.length() == 0) {
            comment = null;
         }
      }
      if (supplementalComment != null) {
         supplementalComment = supplementalComment.trim();
         if (supplementalComment.length() == 0) {
            supplementalComment = null;
         }
      }
      Pattern genericEol = Pattern.compile("\r\n?|\n");
      if ((comment != null) || (supplementalComment != null)) {
         emitLine("/**");
         if (comment != null) {
            for (String line : genericEol.split(comment)) {
               emitLine(" * " + line);
            }
         }
         if (supplementalComment != null) {
            for (String line : genericEol.split(supplementalComment)) {
               emitLine(" * " + line);
            }
         }
         emitLine(" */");
      }
   }

   /**
    * Emit class header code.
    *
    * @param obj
    *           The current Object instance.
    */
   private void emitClassHeader(EvdatixType.Object obj) {
      // Managed objects inherit virtually and use _apiDecl; every other kind inherits publicly and
      // uses _classApiDecl. This method leaves an indent open that emitClassFooter must close.
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      String baseDecl;
      String typeDecl;
      if (obj instanceof EvdatixType.ManagedObject) {
         baseDecl = "virtual public " + baseClassName;
         typeDecl = _apiDecl;
      } else {
         baseDecl = "public " + baseClassName;
         typeDecl = _classApiDecl;
      }

      emitComment(obj.getComment());
      String name = obj.getClassName();
      emitLine("class " + typeDecl + name + " : " + baseDecl + " {");
      emitLine("public:");
      indent();
   }

   /**
    * Emit class footer code.
    *
    * @param obj
    *           The current Object instance.
    */
   private void emitClassFooter(EvdatixType.Object obj) {
      unindent();
      emitLine("};");
      emitLine();
   }

   /**
    * Writes the preamble for one object's header in a fixed order: guard, VMOMI_EMITTER define,
    * user includes, MethodFault.h if needed, then hard dependency includes, then forward
    * declarations. It ends with the namespace reset, so the caller's setNamespace starts fresh.
    */
   private void beginFile(EvdatixType.Object obj) {
      String filename = getHeaderFile(obj);
      beginFile(filename);
      setNamespace("");

      emitFileHeader();
      emitLine("/**");
      emitLine(" * @file " + filename + " --");
      emitLine(" */");
      String poundDefine = getPoundDefine(filename);
      emitLine("#pragma once");
      emitLine("#ifndef " + poundDefine);
      emitLine("#define " + poundDefine);
      emitLine();

      // Emit define that indicates the code is emitted
      emitLine("#define VMOMI_EMITTER");

      // Emit user-specified include files
      for (String includeFile : _includeList) {
         emitLine("#include " + qq(includeFile));
      }

      // Emit include files on which this class depends.
      // Transitive dependencies are not included here.
      // MethodFault.h is included if any nested type is a fault.
      boolean needsMethodFault = false;
      // MethodFault.h is included once if any nested type is a fault; the scan stops at the first
      // match.
      for (EvdatixType.Object nestedObj : EmitterUtils.allNestedTypes(obj)) {
         if (nestedObj.isFault()) {
            needsMethodFault = true;
            break;
         }
      }
      if (needsMethodFault) {
         emitLine("#include " + qq("vmomi/MethodFault.h"));
      }
      emitLine();
      // The sorted set removes duplicate headers. Dependencies whose header equals this file, and
      // builtin ones, are never included.
      TreeSet<String> includeSet = new TreeSet<String>();
      for (EvdatixType.Object dependObj : obj.getHardDependencies()) {
         String dependHeader = getHeaderFile(dependObj);
         if (dependHeader.equals(filename)) {
            // Skip ourselves
            continue;
         } else if (isBuiltin(dependObj)) {
            // Skip built in classes
            continue;
         }
         includeSet.add(dependHeader);
      }
      for (String includeFile : includeSet) {
         emitLine("#include " + qq(includeFile));
      }
      emitLine();

      // Emit class declarations of all referenced classes.
      TreeMap<String, EvdatixType.Object> declMap = new TreeMap<String, EvdatixType.Object>();
      for (EvdatixType.Object dependObj : obj.getSoftDependencies()) {
         declMap.put(getQualifiedClassName(dependObj), dependObj);
      }
      for (String className : declMap.keySet()) {
         EvdatixType.Object dependObj = declMap.get(className);
         if (isBuiltin(dependObj)) {
            continue;
         }
         setNamespace(dependObj.getNamespace());
         emitLine("class " + dependObj.getClassName() + ";");
      }

      setNamespace("");
      emitLine();
   }

   /**
    * The namespace is reset before #endif so the guard is closed outside any namespace, matching
    * the #ifndef written by beginFile.
    */
   private void endFile(EvdatixType.Object obj) {
      setNamespace("");

      emitLine("#endif");
      endFile();
   }

   /**
    * Uses the current directory field, so header paths depend on any hpp-dir option applied before
    * emission.
    */
   private String getHeaderFile(EvdatixType.Object obj) {
      return getHeaderFile(obj, _directory);
   }


   private String getPoundDefine(String filename) {
      // Example: "vim/Folder.h" becomes "_EVDATIX_VIM_FOLDER_H_"; only dots and slashes are
      // replaced, so other characters pass through unchanged.
      return "_EVDATIX_" + filename.toUpperCase().replaceAll("[./]", "_") + "_";
   }

}
