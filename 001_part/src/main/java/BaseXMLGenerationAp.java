/*
 * Checks the evdatix model that apt (the Mirror annotation processing API) hands to a processor,
 * and prepares it for XML schema and WSDL output. Init binds the environment and clears the
 * per-run tables, and InitBaseXMLGenerationAp also reads the task-return-type option.
 * checkAndCollectTypes then sorts the evdatix types, visits each one with CheckAndCollectVisitor,
 * and checks the collected names. The visitor validates classes, enums and interfaces, fills
 * _types and _operations, and records which synthesized array types are needed. Every check
 * reports through _messager, and only counted errors in _errorCount make checkAndCollectTypes
 * return null. The emit helpers share _indentationLevel for writing indented output.
 */
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;
import com.sun.mirror.util.SourcePosition;
import com.sun.mirror.util.Types;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import evdatix.data;
import evdatix.internal;
import evdatix.internalBefore;
import evdatix.link;
import evdatix.managed;
import evdatix.readonly;
import evdatix.task;
import evdatix.undocumented;
import evdatix.wsdlName;

/**
 * Basic functionality for a Apt Plugin. Nothing specific to a service or
 * version
 */

public abstract class BaseXMLGenerationAp implements AnnotationProcessor {

   /** Thrown when there is a problem handling an option. */
   static class OptionException extends Exception {
      /**
       * Name of the option that failed, as reported in the error message.
       */
      private String _option;

      public OptionException(String option) {
         _option = option;
      }

      public String getOption() {
         return _option;
      }
   }

   /** Thrown when a required option is missing. */
   static class MissingRequiredOptionException extends OptionException {
      public MissingRequiredOptionException(String option) {
         super(option);
      }
   }

   /** Thrown when an option has an invalid value. */
   static class InvalidOptionValueException extends OptionException {
      /**
       * The rejected option value, shown in quotes by reportOptionException.
       */
      private String _value;

      public InvalidOptionValueException(String option, String value) {
         super(option);
         _value = value;
      }

      public String getValue() {
         return _value;
      }
   }

   /** Reports a problem with an option as an error. */
   void reportOptionException(OptionException e) {
      // The subclass picks the wording, and any other OptionException is reported as unsupported.
      // Every branch counts one error, so a bad option alone makes checkAndCollectTypes return
      // null later.
      if (e instanceof MissingRequiredOptionException) {
         _messager.printError("Missing required option " + e.getOption());
      } else if (e instanceof InvalidOptionValueException) {
         _messager.printError("Invalid value '" + ((InvalidOptionValueException) e).getValue()
               + "' for option " + e.getOption());
      } else {
         _messager.printError("Unsupported option " + e.getOption());
      }
      _errorCount++;
   }

   /**
    * Qualified name prefixes of types whose uses of @internal types are only
    * reported as warnings.
    */
   private static final String INTERNAL_NAMESPACES[] = { "vpx.", "vpxapi.", "integrity." };

   AnnotationProcessorEnvironment _env;
   EvdatixApf _evdatixApf;
   Types _typesUtil;
   Messager _messager;
   /**
    * Count of three-space units that emitIndentation writes; only indent() and unindent() change
    * it.
    */
   int _indentationLevel;
   int _errorCount;

   // These are set only on the first call to Init().
   DeclaredType _objectMirror = null;
   /**
    * The mirrors below are compared with equals() in checkIfSynthesizedArrayTypeNeeded.
    * getTypeMirror leaves one null when its type cannot be found.
    */
   DeclaredType _stringMirror = null;
   DeclaredType _anyMirror = null;
   DeclaredType _managedObjectMirror = null;
   DeclaredType _dateTimeMirror = null;
   DeclaredType _propertyPathMirror = null;
   DeclaredType _typeNameMirror = null;
   DeclaredType _methodNameMirror = null;
   DeclaredType _uriMirror = null;
   DeclaredType _binaryMirror = null;

   /**
    * _objectDeclaration is the permitted base of a managed object class. The fault declarations
    * back isFaultType, and _dynamicDataDeclaration backs checkTypeUse.
    */
   TypeDeclaration _objectDeclaration = null;
   TypeDeclaration _managedObjectDeclaration = null;
   TypeDeclaration _dataObjectDeclaration = null;
   TypeDeclaration _methodFaultDeclaration = null;
   TypeDeclaration _localizedMethodFaultDeclaration = null;
   TypeDeclaration _runtimeFaultDeclaration = null;
   TypeDeclaration _dynamicArrayDeclaration = null;
   TypeDeclaration _dynamicDataDeclaration = null;
   TypeDeclaration _dynamicPropertyDeclaration = null;
   TypeDeclaration _taskDeclaration = null;

   /**
    * Maps primitive kinds to XML schema datatype names. It is static and unmodifiable once built.
    * CHAR is never put in, so a lookup for char yields null.
    */
   static Map<PrimitiveType.Kind, String> _primitiveTypeMap = null;

   /**
    * Collected types keyed by schema type name, with each set holding every declaration that maps
    * to that name. A set of more than one entry is a conflict. The TreeMap reports conflicts in
    * name order.
    */
   Map<String, Set<TypeDeclaration>> _types;
   /**
    * Collected operation methods keyed by capitalizedEvdatixName. wsdlOperationName reads it to
    * decide whether an operation name must be qualified with its type name.
    */
   Map<String, Set<MethodDeclaration>> _operations;

   // capabilities of the generated XML
   // If true, the properties which are arrays use the specially
   // synthesized XML array types.
   boolean _synthesizeArrayTypes = true;
   // If true, then array type parameters are wrapped.
   boolean _wrapArrayTypeParameters = false;

   // The following are capabilities of the generator.
   boolean _importAutoPrepTypes = false;
   boolean _mapManagedObjectsToXsdString = false;
   boolean _addThisParameterToOperations = true;

   boolean _addRuntimeFaultToOperations = true;
   boolean _hideInternalDecls = true;
   boolean _hideUndocumentedDecls = true;

   boolean _singleFault = false;

   // Information about array types that need to be synthesized by
   // the visitors for the XML schema/WSDL.

   // True if the ManagedObjectReference type must be defined.
   boolean _needManagedObjectReferenceType;

   // Information about array types that need to be synthesized by
   // the visitors for the WSDL.

   // Type declarations that are arrayed.

   Set<TypeDeclaration> _declaredTypesNeedingArrayTypes;

   // Primitive types that are arrayed.

   Set<PrimitiveType> _primitiveTypesNeedingArrayTypes;

   // True if synthesized array types are needed.

   boolean _needStringArrayType;
   /**
    * These flags are set by checkIfSynthesizedArrayTypeNeeded and read by
    * checkForTypeNameConflicts, which checks each needed synthesized name against the collected
    * type names.
    */
   boolean _needAnyTypeArrayType;
   boolean _needDateTimeArrayType;
   boolean _needUriArrayType;
   boolean _needManagedObjectReferenceArrayType;
   boolean _needBinaryArrayType;

   public void Init(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf) {

      // Every call takes the current messager, environment, and evdatixApf.
      _messager = env.getMessager();
      // _env must be assigned before the first-call block, because getTypeMirror reads _env.
      _env = env;
      _evdatixApf = evdatixApf;

      _typesUtil = env.getTypeUtils();

      // These are set only on the first call.

      if (!_initialized) {
         _initialized = true;

         // java.lang.Object is always resolvable, so dereferencing its mirror here does not depend
         // on the evdatix types being present.
         _objectMirror = getTypeMirror("java.lang.Object");
         _objectDeclaration = _objectMirror.getDeclaration();

         _stringMirror = getTypeMirror("java.lang.String");
         _anyMirror = getTypeMirror("evdatix.Any");
         _managedObjectMirror = getTypeMirror("evdatix.ManagedObject");
         _dateTimeMirror = getTypeMirror("evdatix.DateTime");
         _propertyPathMirror = getTypeMirror("evdatix.PropertyPath");
         _typeNameMirror = getTypeMirror("evdatix.TypeName");
         _methodNameMirror = getTypeMirror("evdatix.MethodName");
         _uriMirror = getTypeMirror("evdatix.URI");
         _binaryMirror = getTypeMirror("evdatix.Binary");

         // getTypeDeclaration returns null for a type that is not on the source or class path, and
         // the field then stays null.
         _managedObjectDeclaration = _env.getTypeDeclaration("evdatix.ManagedObject");
         _dataObjectDeclaration = _env.getTypeDeclaration("evdatix.DataObject");
         _methodFaultDeclaration = _env.getTypeDeclaration("evdatix.MethodFault");
         _localizedMethodFaultDeclaration = _env.getTypeDeclaration("evdatix.LocalizedMethodFault");
         _runtimeFaultDeclaration = _env.getTypeDeclaration("evdatix.RuntimeFault");
         _dynamicArrayDeclaration = _env.getTypeDeclaration("evdatix.DynamicArray");
         _dynamicDataDeclaration = _env.getTypeDeclaration("evdatix.DynamicData");
         _dynamicPropertyDeclaration = _env.getTypeDeclaration("evdatix.DynamicProperty");

         // Initialize the primitive type map for the schema datatype
         // of the primitive types.

         Map<PrimitiveType.Kind, String> primitiveTypeMap = new EnumMap<PrimitiveType.Kind, String>(
               PrimitiveType.Kind.class);
         primitiveTypeMap.put(PrimitiveType.Kind.BOOLEAN, "xsd:boolean");
         primitiveTypeMap.put(PrimitiveType.Kind.BYTE, "xsd:byte");
         primitiveTypeMap.put(PrimitiveType.Kind.SHORT, "xsd:short");
         primitiveTypeMap.put(PrimitiveType.Kind.INT, "xsd:int");
         primitiveTypeMap.put(PrimitiveType.Kind.LONG, "xsd:long");
         primitiveTypeMap.put(PrimitiveType.Kind.FLOAT, "xsd:float");
         primitiveTypeMap.put(PrimitiveType.Kind.DOUBLE, "xsd:double");

         // Wrapping the map prevents later callers from changing the shared static table.
         _primitiveTypeMap = Collections.unmodifiableMap(primitiveTypeMap);
      }

      // Each time Init() is called, things that should not accumulate
      // across files are reinitialized.

      _types = new TreeMap<String, Set<TypeDeclaration>>();
      _operations = new TreeMap<String, Set<MethodDeclaration>>();

      // The ManagedObjectReference type is always needed.
      _needManagedObjectReferenceType = true;

      // Sets are ordered by qualified name. Two entries that compare equal collapse into one, so
      // each arrayed type is recorded once.
      _declaredTypesNeedingArrayTypes = new TreeSet<TypeDeclaration>(alphaOrderTypeComparator);
      // Primitive types are ordered by their toString, for example "int" and "long", so each
      // primitive kind appears at most once.
      _primitiveTypesNeedingArrayTypes = new TreeSet<PrimitiveType>(alphaOrderTypeMirrorComparator);

      _needStringArrayType = false;
      _needAnyTypeArrayType = false;
      _needDateTimeArrayType = false;
      _needUriArrayType = false;
      _needManagedObjectReferenceArrayType = false;
      _needBinaryArrayType = false;

   }

   public void InitBaseXMLGenerationAp(AnnotationProcessorEnvironment env, EvdatixApf evdatixApf) throws OptionException {

      Init(env, evdatixApf);

      // Handle command line options.

      for (String s : env.getOptions().keySet()) {
         // The key is expected to hold the whole option with its value. For example, the key
         // "-Atask-return-type=a.B" yields the type name "a.B". If several keys match, the last
         // one visited wins.
         if (s.startsWith(TASK_RETURN_TYPE_OPTION)) {
            String typeName = s.substring(TASK_RETURN_TYPE_OPTION.length());
            _taskDeclaration = _env.getTypeDeclaration(typeName);
            if (_taskDeclaration == null) {
               // remove the = because the error message doesn't like it:
               String optionName = TASK_RETURN_TYPE_OPTION.substring(0, TASK_RETURN_TYPE_OPTION.length() - 1);
               throw new InvalidOptionValueException(optionName, typeName);
            }
         }
      }

   }

   /**
    * Groups a type under its schema name. Adding the same declaration twice leaves a single entry,
    * so only distinct declarations can create a conflict.
    */
   void collectType(TypeDeclaration td) {
      String name = schemaTypeName(td);
      Set<TypeDeclaration> typesSet = _types.get(name);
      if (typesSet == null) {
         HashSet<TypeDeclaration> newTypesSet = new HashSet<TypeDeclaration>(1);
         newTypesSet.add(td);
         _types.put(name, newTypesSet);
      } else {
         typesSet.add(td);
      }
   }

   /**
    * Get a TypeMirror for named class
    */
   DeclaredType getTypeMirror(String name) {
      // Returns null rather than throwing when the named type is unknown, so callers see the
      // absence as a null mirror.
      TypeDeclaration td = _env.getTypeDeclaration(name);

      if (td == null) {
         return null;
      } else {
         return _env.getTypeUtils().getDeclaredType(td);
      }
   }

   /**
    * Check the types accumulated by collectType for name conflicts with each
    * other and with the names of the synthesized array types, and report each
    * conflict as an error.
    */
   void checkForTypeNameConflicts() {
      // Names come from schemaTypeName, so different packages can still collide. For example,
      // package a with class BFoo and package a.b with class Foo both give "ABFoo".
      for (Map.Entry<String, Set<TypeDeclaration>> e : _types.entrySet()) {
         Set<TypeDeclaration> typeSet = e.getValue();
         int size = typeSet.size();
         if (size > 1) {
            StringBuilder b = new StringBuilder("The types");
            int i = 0;
            // Separators for three types: i=1 appends ",", i=2 appends " and" because i+1 equals
            // 3, and i=3 appends nothing. The result is "The types X, Y and Z".
            for (TypeDeclaration td : typeSet) {
               i++;
               b.append(" ");
               b.append(td.getQualifiedName());
               if (i + 1 == size) {
                  b.append(" and");
               } else if (i < size) {
                  b.append(',');
               }
            }
            if (size == 1) {
               b.append(" has ");
            } else {
               b.append(" have ");
            }
            b.append("the same unqualified name.");
            // One counted error for each conflicting name group, however many types the group
            // holds.
            _messager.printError(b.toString());
            _errorCount++;
         }
      }

      // Synthesized array type names can't conflict with the
      // unqualified type names.

      if (_needStringArrayType) {
         // PropertyPath, TypeName and MethodName arrays also set _needStringArrayType, so all of
         // them share the name ArrayOfString.
         checkForSynthesizedTypeNameConflicts("ArrayOfString");
      }

      if (_needAnyTypeArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfAnyType");
      }

      if (_needDateTimeArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfDateTime");
      }

      if (_needUriArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfAnyURI");
      }

      if (_needBinaryArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfBase64Binary");
      }

      if (_needManagedObjectReferenceArrayType) {
         checkForSynthesizedTypeNameConflicts("ArrayOfManagedObjectReference");
      }

      for (PrimitiveType t : _primitiveTypesNeedingArrayTypes) {
         // The primitive's lowercase name is capitalized. For example, int gives "ArrayOfInt".
         checkForSynthesizedTypeNameConflicts("ArrayOf" + capitalize(t.toString()));
      }

      for (TypeDeclaration td : _declaredTypesNeedingArrayTypes) {
         // Arrays of data object types are named from the element's schema name. For example,
         // ABFoo gives "ArrayOfABFoo".
         checkForSynthesizedTypeNameConflicts("ArrayOf" + schemaTypeName(td));
      }
   }

   void checkForSynthesizedTypeNameConflicts(String name) {
      // A conflict exists only when a collected type has exactly the synthesized name. The wording
      // switches between singular and plural based on the set size.
      Set<TypeDeclaration> typeSet = _types.get(name);
      if (typeSet != null) {
         int size = typeSet.size();
         StringBuilder b = new StringBuilder("The unqualified");
         if (size == 1) {
            b.append(" name ");
         } else {
            b.append(" names ");
         }
         b.append("of the type");
         if (size > 1) {
            b.append('s');
         }
         int i = 0;
         for (TypeDeclaration td : typeSet) {
            i++;
            b.append(" ");
            b.append(td.getQualifiedName());
            if (i + 1 == size) {
               b.append(" and");
            } else if (i < size) {
               b.append(",");
            }
         }
         if (size == 1) {
            b.append(" conflicts");
         } else {
            b.append(" conflict");
         }
         b.append(" with the name of the synthesized type ");
         b.append(name);
         b.append('.');
         _messager.printError(b.toString());
         _errorCount++;
      }
   }

   void collectMethod(MethodDeclaration md) {
      // Methods without @wsdlName are keyed by their capitalized simple name, so foo in two
      // different types lands in the same "Foo" set.
      String name = capitalizedEvdatixName(md);
      Set<MethodDeclaration> methods = _operations.get(name);
      if (methods == null) {
         HashSet<MethodDeclaration> set = new HashSet<MethodDeclaration>(1);
         set.add(md);
         _operations.put(name, set);
      } else {
         methods.add(md);
      }
   }

   /**
    * Check the methods accumulated by collectMethod for operation name
    * conflicts and report them.
    */
   void checkForMethodNameConflicts() {
      for (Map.Entry<String, Set<MethodDeclaration>> e : _operations.entrySet()) {
         String name = e.getKey();
         Set<MethodDeclaration> methodSet = e.getValue();
         int size = methodSet.size();
         if (size > 1) {

            // The first @wsdlName method found in the HashSet is blamed. With several such
            // methods, which one is blamed depends on iteration order.
            MethodDeclaration badMd = null;
            for (MethodDeclaration md : methodSet) {
               if (md.getAnnotation(wsdlName.class) != null) {
                  badMd = md;
                  break;
               }
            }
            if (badMd == null) {
               StringBuilder b = new StringBuilder("The methods");
               int i = 0;
               for (MethodDeclaration md : methodSet) {
                  i++;
                  b.append(" ");
                  b.append(md.getDeclaringType().getQualifiedName());
                  b.append(".");
                  b.append(md.getSimpleName());
                  if (i + 1 == size) {
                     b.append(" and");
                  } else if (i < size) {
                     b.append(",");
                  }
               }
               b.append(" map to the same operation name.");
               b.append(" The WSDL operation names will be qualified with");
               b.append(" the type name. Rename the methods or use");
               b.append(" @wsdlName to resolve the conflict.");
               // This branch prints an error but does not increment _errorCount, so
               // checkAndCollectTypes can still return the types. wsdlOperationName then prefixes
               // these names with their type name.
               _messager.printError(b.toString());
            } else {
               StringBuilder b = new StringBuilder("The operation name ");
               b.append(name);
               b.append(" specified by @wsdlName conflicts with");
               b.append(" the name");
               if (size > 2) {
                  b.append('s');
               }
               b.append(" for the method");
               if (size > 2) {
                  b.append('s');
               }
               // Starting at 1 skips the blamed method in the count. For three methods, the first
               // other method gets i=2 and " and", and the last gets i=3 and nothing.
               int i = 1;
               for (MethodDeclaration md : methodSet) {
                  if (md != badMd) {
                     i++;
                     b.append(" ");
                     b.append(md.getDeclaringType().getQualifiedName());
                     b.append(".");
                     b.append(md.getSimpleName());
                     if (i + 1 == size) {
                        b.append(" and");
                     } else if (i < size) {
                        b.append(",");
                     }
                  }
               }
               // The error is attached to the @wsdlName method's position, and only this branch
               // counts toward _errorCount.
               _messager.printError(badMd.getPosition(), b.toString());
               _errorCount++;
            }
         }
      }

   }

   /**
    * check if a synthesized array type is needed when the type visitors are
    * done with: the declaration if 'type' is an array then if the component
    * type is a primitive or String or one of the known EVDATIX types for which we
    * need synthesized datatypes then mark that the synthesized datatype is
    * needed else if the component is a managed object type: then mark that
    * synthesized managed object reference type is needed else if component type
    * is any other declared type fill in _declaredTypesNeedingArrayTypes else we
    * cannot do this type of array, so report an error
    */
   void checkIfSynthesizedArrayTypeNeeded(Declaration d, TypeMirror type) {

      // Only array types matter, and only while array synthesis is on. Non-array types and
      // disabled synthesis return without recording anything.
      if (_synthesizeArrayTypes && (type instanceof ArrayType)) {
         TypeMirror componentType = ((ArrayType) type).getComponentType();
         // SimpleTypeVisitor passes class, interface and enum types to visitDeclaredType. Every
         // other component, such as the int[] inside int[][], reaches visitTypeMirror.
         componentType.accept(new SimpleTypeVisitor() {
            public void visitDeclaredType(DeclaredType t) {
               TypeDeclaration td = t.getDeclaration();

               if (_stringMirror.equals(t)) {
                  _needStringArrayType = true;
               } else if (_anyMirror.equals(t)) {
                  _needAnyTypeArrayType = true;
               } else if (_managedObjectMirror.equals(t)) {
                  _needManagedObjectReferenceArrayType = true;
               } else if (_dateTimeMirror.equals(t)) {
                  _needDateTimeArrayType = true;
               } else if (_propertyPathMirror.equals(t)) {
                  // PropertyPath, TypeName and MethodName all map to xsd strings, so their arrays
                  // reuse ArrayOfString.
                  _needStringArrayType = true;
               } else if (_typeNameMirror.equals(t)) {
                  _needStringArrayType = true;
               } else if (_methodNameMirror.equals(t)) {
                  _needStringArrayType = true;
               } else if (_uriMirror.equals(t)) {
                  _needUriArrayType = true;
               } else if (_binaryMirror.equals(t)) {
                  _needBinaryArrayType = true;
               } else if (td.getAnnotation(managed.class) == null) {
                  // Just add data objects.
                  _declaredTypesNeedingArrayTypes.add(td);

               } else {
                  _needManagedObjectReferenceArrayType = true;
               }
            }

            public void visitPrimitiveType(PrimitiveType t) {
               _primitiveTypesNeedingArrayTypes.add(t);
            }

            public void visitTypeMirror(TypeMirror t) {
               // Reports at the declaration that used the array, since the component type has no
               // position of its own.
               _messager.printError(d.getPosition(), "Synthesizing a list type for  " + t + " is not implemented");
               _errorCount++;
            }

         });

      }
   }

   // Indentation Utilities

   void indent() {
      ++_indentationLevel;
   }

   void unindent() {
      // Calls must pair with indent(). An extra call throws IllegalStateException once the level
      // drops below zero.
      --_indentationLevel;
      if (_indentationLevel < 0) {
         throw new IllegalStateException("negative indentation level");
      }
   }

   void emitIndentation(PrintWriter out) {
      // Three spaces per level, so level 2 writes six spaces.
      for (int i = 0; i < _indentationLevel; ++i) {
         out.print("   ");
      }
   }

   static void emitNewline(PrintWriter out) {
      out.println();
   }

   static void emitString(PrintWriter out, String s) {
      out.print(s);
   }

   static void emitFormattedString(PrintWriter out, String format, Object... args) {
      out.printf(format, args);
   }

   void emitIndentedLine(PrintWriter out, String format, Object... args) {
      // The format string goes to printf, so a literal percent sign in it must be written as "%%".
      emitIndentation(out);
      out.printf(format, args);
      emitNewline(out);
   }

   static boolean classIsManagedObjectType(ClassDeclaration cd) {
      return cd.getAnnotation(managed.class) != null;
   }

   boolean isFaultType(ClassDeclaration cd) {
      // The subtype relation includes the type itself, so MethodFault and RuntimeFault count as
      // fault types along with their subclasses.
      return _typesUtil.isSubtype(_typesUtil.getDeclaredType(cd),
            _typesUtil.getDeclaredType(_methodFaultDeclaration))
            || _typesUtil.isSubtype(_typesUtil.getDeclaredType(cd),
                  _typesUtil.getDeclaredType(_runtimeFaultDeclaration));
   }

   static boolean methodIsProperty(MethodDeclaration md) {
      // A method counts as a property when it has @readonly or @link; every other method is
      // treated as an operation.
      return md.getAnnotation(readonly.class) != null || md.getAnnotation(link.class) != null;
   }

   static boolean isTaskMethod(MethodDeclaration md) {
      return md.getAnnotation(task.class) != null;
   }

   static boolean declIsDeprecated(Declaration d) {
      return d.getAnnotation(Deprecated.class) != null;
   }

   /**
    * Returns the version given by the declaration's @internalBefore, or null
    * if it has none.
    */
   Class<? extends Annotation> getInternalBefore(Declaration d) {
      // Returns null when @internalBefore is absent, and otherwise returns the annotation class
      // named by its value.
      internalBefore ibAnnotation = d.getAnnotation(internalBefore.class);
      if (ibAnnotation == null) {
         return null;
      }
      // If value() throws a MirroredTypeException, load the class by name.
      try {
         // Under apt, reading a Class-valued annotation member can throw MirroredTypeException
         // when the class is not loadable. The exception still carries the qualified name.
         return ibAnnotation.value();
      } catch (MirroredTypeException mte) {
         try {
            // Loading by name needs the class on the processor's classpath. asSubclass throws
            // ClassCastException if the class is not an annotation type.
            Class<?> c = Class.forName(mte.getQualifiedName());
            return c.asSubclass(Annotation.class);
         } catch (ClassNotFoundException ex) {
            throw new RuntimeException("Shouldn't happen", ex);
         }
      }
   }

   /**
    * Returns whether or not the declaration is internal, taking into account
    * @internal and @internalBefore.
    */
   private boolean declIsInternal(Declaration d, Class<? extends Annotation> targetVersion) {
      // @internal makes a declaration internal for every target version.
      if (d.getAnnotation(internal.class) != null) {
         return true;
      }
      Class<? extends Annotation> ibVersion = getInternalBefore(d);
      // @internalBefore only counts when both it and a target version are set. The declaration is
      // then internal unless isAncestor(targetVersion, ibVersion) holds.
      return targetVersion != null && ibVersion != null && !_evdatixApf.getVersionUtil().isAncestor(targetVersion, ibVersion);
   }

   private boolean declIsUndocumented(Declaration d) {
      return d.getAnnotation(undocumented.class) != null;
   }

   boolean shouldGenerateFor(Declaration d) {
      Class<? extends Annotation> targetVersion = _evdatixApf.getTargetVersion();
      // The hide flags are applied first, so a hidden declaration is excluded even with no target
      // version.
      if ((declIsInternal(d, targetVersion) && _hideInternalDecls)
            || (declIsUndocumented(d) && _hideUndocumentedDecls)) {
         return false;
      }

      // Without a target version, every declaration that is not hidden is generated.
      if (targetVersion == null) {
         return true;
      }

      // Use a visitor so we can handle Declaration as well as MemberDeclaration
      // (but fail for others)
      class ShouldGenerateForVisitor extends SimpleDeclarationVisitor {
         boolean _result;

         /**
          * TypeDeclaration is also a MemberDeclaration, but its own override below takes
          * precedence. This method serves fields, methods, constructors and enum constants.
          */
         @Override
         public void visitMemberDeclaration(MemberDeclaration md) {
            Class<? extends Annotation> declVersion = _evdatixApf.getAnnotatedVersion(md);
            if (declVersion == null) {
               // field does not have the version annotated, so get containing
               // type
               // itself and check against that
               EvdatixType.Object obj = _evdatixApf.getObject(md.getDeclaringType());
               _result = _evdatixApf.getVersionUtil().isAncestor(targetVersion, obj.getVersion());
            } else {
               _result = _evdatixApf.getVersionUtil().isAncestor(targetVersion, declVersion);
            }

         }

         @Override
         public void visitParameterDeclaration(ParameterDeclaration pd) {
            // A ParameterDeclaration is not a member, so it needs its own visit method.
            Class<? extends Annotation> pdVersion = _evdatixApf.getAnnotatedVersion(pd);
            // parameter is always allowed, unless version was explicitly
            // annotated
            if (pdVersion == null) {
               _result = true;
            } else {
               _result = _evdatixApf.getVersionUtil().isAncestor(targetVersion, pdVersion);
            }
         }

         @Override
         public void visitTypeDeclaration(TypeDeclaration td) {
            // false if this is not a evdatix type
            if (!_evdatixApf.isEvdatixType(td)) {
               _result = false;
            } else {
               EvdatixType.Object obj = _evdatixApf.getObject(td);
               Class<? extends Annotation> objVersion = obj.getVersion();
               _result = _evdatixApf.getVersionUtil().isAncestor(targetVersion, objVersion);
            }

         }
      }

      ShouldGenerateForVisitor visitor = new ShouldGenerateForVisitor();
      // Declarations with no override here, such as packages, leave _result at its initial false.
      d.accept(visitor);
      return visitor._result;

   }

   static StringBuilder capitalize(String s) {
      StringBuilder b = new StringBuilder(s);
      // Only the first character changes, so "getInfo" becomes "GetInfo". An empty string throws
      // StringIndexOutOfBoundsException from charAt.
      if (!Character.isUpperCase(s.charAt(0))) {
         b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
      }
      return b;
   }

   static String evdatixName(Declaration d) {
      wsdlName wsdlNameAnnotation = d.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         // The @wsdlName value is used as written, without capitalization.
         return wsdlNameAnnotation.value();
      } else {
         return d.getSimpleName();
      }
   }

   static String capitalizedEvdatixName(MethodDeclaration md) {
      wsdlName wsdlNameAnnotation = md.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         // The @wsdlName value is not capitalized, but the default is, so "getInfo" maps to
         // "GetInfo".
         return wsdlNameAnnotation.value();
      } else {
         return capitalize(md.getSimpleName()).toString();
      }
   }

   /**
    * schemaTypeNameBuilder - get XML schema name for a class
    */

   static StringBuilder schemaTypeNameBuilder(AnnotationProcessorEnvironment env, TypeDeclaration td) {
      wsdlName wsdlNameAnnotation = td.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         // @wsdlName replaces the whole schema name, dropping the package and enclosing type
         // prefixes.
         return new StringBuilder(wsdlNameAnnotation.value());
      } else {
         return schemaQualifiedTypeName(env, td);
      }
   }

   String schemaTypeName(TypeDeclaration td) {
      return schemaTypeName(_env, td);
   }

   String schemaNamespaceId(TypeDeclaration td) {
      EvdatixType.Object obj = _evdatixApf.getObject(td);
      Class<? extends Annotation> objVersion = obj.getVersion();
      // The namespace is chosen by the type's version, as looked up through the evdatix object
      // model.
      return _evdatixApf.getServiceUtil().schemaNamespaceId(objVersion);
   }

   static String schemaTypeName(AnnotationProcessorEnvironment env, TypeDeclaration td) {
      return BaseXMLGenerationAp.schemaTypeNameBuilder(env, td).toString();
   }

   static StringBuilder schemaQualifiedTypeName(AnnotationProcessorEnvironment env, TypeDeclaration td) {
      StringBuilder capitalizedName = capitalize(td.getSimpleName());
      TypeDeclaration declaringType = td.getDeclaringType();
      // Top-level types are prefixed with the package's schema name. Nested types are prefixed
      // with their enclosing type's full schema name. For example, a.b.Outer.Inner gives
      // "ABOuterInner".
      if (declaringType == null) {
         return schemaQualifiedPackageName(env, td.getPackage()).append(capitalizedName);
      } else {
         return schemaTypeNameBuilder(env, declaringType).append(capitalizedName);
      }
   }

   static StringBuilder schemaQualifiedPackageName(AnnotationProcessorEnvironment env, PackageDeclaration pd) {
      // A @wsdlName on any package along the chain replaces that package's whole prefix.
      wsdlName wsdlNameAnnotation = pd.getAnnotation(wsdlName.class);
      if (wsdlNameAnnotation != null) {
         return new StringBuilder(wsdlNameAnnotation.value());
      } else {
         String qualifiedName = pd.getQualifiedName();
         int len = qualifiedName.length();
         // In the default package the prefix is empty, so a top-level class there keeps only its
         // capitalized name.
         if (len == 0) {
            return new StringBuilder();
         }
         int lastDot = qualifiedName.lastIndexOf('.');
         if (lastDot == -1) {
            return capitalize(qualifiedName);
         } else {
            // Recurses on the parent package, then appends the capitalized last segment. For
            // example, "foo.bar" gives "Foo" + "Bar" = "FooBar".
            return schemaQualifiedPackageName(env, env.getPackage(qualifiedName.substring(0, lastDot)))
                  .append(capitalize(qualifiedName.substring(lastDot + 1)));
         }
      }
   }

   /**
    * Return the method's WSDL operation name. The argument must be in the
    * _operations table.
    */
   String wsdlOperationName(MethodDeclaration md) {
      wsdlName wsdlNameAnnotation = md.getAnnotation(wsdlName.class);
      String name;
      if (wsdlNameAnnotation != null) {
         name = wsdlNameAnnotation.value();
      } else {
         // Builds the same key as capitalizedEvdatixName, so the lookup finds the set that
         // collectMethod filled.
         name = capitalize(md.getSimpleName()).toString();
      }
      Set<MethodDeclaration> methods = _operations.get(name);
      // A method never passed to collectMethod has no set here, and methods.size() then throws
      // NullPointerException.
      if (methods.size() == 1) {
         return name;
      }
      // Shared names are qualified with the type. For example, foo declared in ABHost and ABVm
      // gives "ABHost_Foo" and "ABVm_Foo".
      return schemaTypeName(md.getDeclaringType()) + '_' + name;
   }

   /**
    * Return the WSDL operation name to use for the task of a EVDATIX task
    * method. The md must have a task annotation.
    */
   String wsdlTaskOperationName(MethodDeclaration md) {
      if (isTaskMethod(md)) {
         // For example, "Foo" becomes "Foo_Task", and a qualified "ABHost_Foo" becomes
         // "ABHost_Foo_Task".
         return wsdlOperationName(md) + "_Task";
      } else {
         throw new IllegalArgumentException("Method " + md.getDeclaringType().getQualifiedName() + "#"
               + md.getSimpleName() + "does not have a task operation name because " + "it is not annotated with @task.");
      }
   }

   /**
    * A Declaration visitor that checks EVDATIX declarations and collects their
    * types and operations.
    */
   class CheckAndCollectVisitor extends SimpleDeclarationVisitor {
      /**
       * Sets the order in which class members and interface methods are visited.
       * checkAndCollectTypes sets it to source order.
       */
      Comparator<Declaration> _comparator;

      /**
       * Visitor for the fields in managed object declarations
       */
      class ManagedObjectDeclarationVisitor extends SimpleDeclarationVisitor {
         // target class
         private final ClassDeclaration _cd;
         // True if the managed object should be public
         private final boolean _moIsPublic;

         public ManagedObjectDeclarationVisitor(ClassDeclaration cd) {
            // SAVE CONTAINING CLASS
            _cd = cd;
            // A class is internal if it or any enclosing type is internal. Internal classes skip
            // the InternalVisitor checks on their members.
            _moIsPublic = !isInternal(cd);
         }

         // FIELDS
         public void visitFieldDeclaration(FieldDeclaration fd) {
            // 1) VALIDATE( inheritance, property, method, version, throws,
            // implements)
            if (declIsInternal(fd, _evdatixApf.getTargetVersion())) {
               _messager.printError(fd.getPosition(), "A property cannot be @internal");
               _errorCount++;
            }

            // 2) COLLECT AND VALIDATE TYPES DEPENDENCIES
            TypeMirror type = fd.getType();
            checkTypeUse(fd, type);
            // Array types are recorded only for fields that will be generated, but the type checks
            // run for every field.
            if (shouldGenerateFor(fd)) {
               checkIfSynthesizedArrayTypeNeeded(fd, type);
            }
            if (_moIsPublic) {
               // A new InternalVisitor is made for each use, so every report names the exact field
               // or method.
               type.accept(new InternalVisitor(_cd, fd, "Managed Object"));
            }
         }

         // METHODS
         public void visitMethodDeclaration(MethodDeclaration md) {

            // Property methods get a warning but are still validated like fields. They are not
            // added to _operations, so they never become WSDL operations.
            if (methodIsProperty(md)) {
               // 1) VALIDATE( inheritance, property, method, version, throws,
               // implements)
               _messager.printWarning(md.getPosition(),
                     "Property definitions in classes should be fields, not methods");
               if (!md.getParameters().isEmpty()) {
                  _messager.printError(md.getPosition(), "Property definitions must have no parameters");
                  _errorCount++;
               }

               if (!md.getThrownTypes().isEmpty()) {
                  _messager.printError(md.getPosition(), "Property definitions must have no throws clause");
                  _errorCount++;
               }

               if (declIsInternal(md, _evdatixApf.getTargetVersion())) {
                  _messager.printError(md.getPosition(), "A property cannot be @internal");
                  _errorCount++;
               }

               // 2) COLLECT AND VALIDATE TYPES DEPENDENCIES
               TypeMirror type = md.getReturnType();
               checkTypeUse(md, type);
               if (shouldGenerateFor(md)) {
                  checkIfSynthesizedArrayTypeNeeded(md, type);
               }
               if (_moIsPublic) {
                  type.accept(new InternalVisitor(_cd, md, "Managed Object"));
               }
            } else {
               // 1) VALIDATE( inheritance, property, method, throws,implements)
               // COLLECT
               // DECLARATION
               collectMethod(md);
               for (ParameterDeclaration pd : md.getParameters()) {
                  // PARAMETER
                  // VALIDATE( inheritance, no property, no method, version,
                  // throws,implements)
                  if (declIsInternal(pd, _evdatixApf.getTargetVersion())) {
                     _messager.printError(pd.getPosition(), "A parameter cannot be @internal");
                     _errorCount++;
                  }

                  // COLLECT AND VALIDATE TYPES DEPENDENCIES
                  TypeMirror type = pd.getType();
                  checkTypeUse(pd, type);
                  if (shouldGenerateFor(pd)) {
                     checkIfSynthesizedArrayTypeNeeded(pd, type);
                  }
                  if (_moIsPublic) {
                     type.accept(new InternalVisitor(_cd, pd, "method"));
                  }
               }

               // COLLECT AND VALIDATE RETURN TYPES DEPENDENCIES
               TypeMirror returnType = md.getReturnType();
               checkTypeUse(md, returnType);
               if (shouldGenerateFor(md)) {
                  checkIfSynthesizedArrayTypeNeeded(md, returnType);
               }
               // Runs for operations only; property methods in managed object classes are not
               // checked for @task.
               checkTaskMethod(md);

               if (_moIsPublic) {
                  returnType.accept(new InternalVisitor(_cd, md, "method"));
               }
            }
         }

      }

      // 2.1.2)DATAOBJECT
      /**
       * Visitor for members within data object classes
       */
      class DataObjectDeclarationVisitor extends SimpleDeclarationVisitor {
         private final ClassDeclaration _cd;
         private final boolean _doIsPublic;

         public DataObjectDeclarationVisitor(ClassDeclaration cd) {
            _cd = cd;
            // Same rule as the managed object visitor: members of internal data objects skip the
            // InternalVisitor checks.
            _doIsPublic = !isInternal(cd);
         }

         // FIELDS
         public void visitFieldDeclaration(FieldDeclaration fd) {
            // 1) VALIDATE( inheritance, property, method, version, throws,
            // implements)
            if (declIsInternal(fd, _evdatixApf.getTargetVersion())) {
               _messager.printError(fd.getPosition(), "A property cannot be @internal");
               _errorCount++;
            }

            // 2) COLLECT AND VALIDATE TYPES DEPENDENCIES
            TypeMirror type = fd.getType();
            checkTypeUse(fd, type);
            if (shouldGenerateFor(fd)) {
               checkIfSynthesizedArrayTypeNeeded(fd, type);
            }
            if (_doIsPublic) {
               type.accept(new InternalVisitor(_cd, fd, "Data Object"));
            }
         }

         // METHODS
         public void visitMethodDeclaration(MethodDeclaration md) {
            if (methodIsProperty(md)) {
               // 1) VALIDATE( inheritance, property, method, version, throws,
               // implements)
               _messager.printWarning(md.getPosition(),
                     "Property definitions in classes should be fields, not methods");
               if (!md.getParameters().isEmpty()) {
                  _messager.printError(md.getPosition(), "Property definitions must have no parameters");
                  _errorCount++;
               }
               if (!md.getThrownTypes().isEmpty()) {
                  _messager.printError(md.getPosition(), "Property definitions must have no throws clause");
                  _errorCount++;
               }
               // 2) COLLECT AND VALIDATE TYPES DEPENDENCIES
               TypeMirror type = md.getReturnType();
               checkTypeUse(md, type);
               if (shouldGenerateFor(md)) {
                  checkIfSynthesizedArrayTypeNeeded(md, type);
               }
               if (_doIsPublic) {
                  type.accept(new InternalVisitor(_cd, md, "Data Object"));
               }
            } else {
               // BLOCKS METHOD
               // Data objects may have no methods other than properties.
               _messager.printError(md.getPosition(), "Data objects are not allow to have methods");
               _errorCount++;
            }
         }
      }

      class InternalVisitor extends SimpleTypeVisitor {
         private final ClassDeclaration _cd;
         private final Declaration _declaration;
         private final String _symbolType;
         private boolean _warningOnly;

         public InternalVisitor(ClassDeclaration cd, Declaration declaration, String symbolType) {
            _cd = cd;
            _declaration = declaration;
            _symbolType = symbolType;
            // Errors by default. The prefix loop below downgrades reports to warnings for classes
            // whose qualified name starts with an INTERNAL_NAMESPACES entry.
            _warningOnly = false;

            // Types in the internal namespaces only get a warning.
            String name = _cd.getQualifiedName();
            for (String namespace : INTERNAL_NAMESPACES) {
               if (name.startsWith(namespace)) {
                  _warningOnly = true;
                  break;
               }
            }
         }

         @Override
         public void visitDeclaredType(DeclaredType t) {
            TypeDeclaration typeDeclaration = t.getDeclaration();

            // Without a declaration there is nothing to check.
            if (typeDeclaration == null) {
               return;
            }

            boolean isInternal = typeDeclaration.getAnnotation(internal.class) != null;
            if (!isInternal) {
               Class<? extends Annotation> typeInternalBefore = getInternalBefore(typeDeclaration);
               Class<? extends Annotation> targetVersion = _evdatixApf.getTargetVersion();

               // If both --version and @internalBefore are specified
               if (typeInternalBefore != null && targetVersion != null) {
                  // As in declIsInternal, a type with @internalBefore is internal for the target
                  // version unless isAncestor(targetVersion, typeInternalBefore) holds.
                  isInternal = !_evdatixApf.getVersionUtil().isAncestor(targetVersion, typeInternalBefore);

                  // If the declaration is in a version before the type becomes
                  // internal i.e. internalBefore,
                  // we skip the usual error check.
                  //
                  if (isInternal) {
                     // A second test uses the declaration's own annotated version, which lets a
                     // use from a version before the type became internal pass.
                     Class<? extends Annotation> declVersion = _evdatixApf.getAnnotatedVersion(_declaration);
                     isInternal = !_evdatixApf.getVersionUtil().isAncestor(declVersion, typeInternalBefore);
                  }
               }
            }
            if (isInternal) {
               String message = "The type " + typeDeclaration.getQualifiedName()
                     + " is @internal, which is unacceptable in the public " + _symbolType + " "
                     + _cd.getQualifiedName();
               // Only errors are counted; warnings for the listed namespaces never block the
               // result of checkAndCollectTypes.
               if (_warningOnly) {
                  _messager.printWarning(_declaration.getPosition(), message);
               } else {
                  _messager.printError(_declaration.getPosition(), message);
                  _errorCount++;
               }

            }
         }
      }

      private boolean isInternal(TypeDeclaration td) {
         // Walks outward through enclosing types until the top level, where getDeclaringType
         // returns null.
         while (td != null) {
            if (declIsInternal(td, _evdatixApf.getTargetVersion())) {
               return true;
            }
            td = td.getDeclaringType();
         }
         return false;
      }

      public void InitCheckAndCollectVisitor(Comparator<Declaration> comparator) {
         // Must be called before visiting, because the class and interface visits build their
         // sorted sets with this comparator.
         _comparator = comparator;
      }

      @Override
      // 2.1)CLASSES
      public void visitClassDeclaration(ClassDeclaration cd) {

         // Collected before validation, so a class that fails checks still takes part in the
         // name-conflict checks.
         collectType(cd);
         checkDeprecatedConsistency(cd);

         // 1) VALIDATE: CLASSdeclaration(inheritance, no property, no method,
         // version, throws, implements)

         checkTypeUse(cd, cd.getSuperclass());

         // sort all relavent methods and fields
         ClassDeclaration base = cd.getSuperclass().getDeclaration();

         // One set holds fields and methods together, so members are visited interleaved in
         // comparator order rather than fields first.
         SortedSet<MemberDeclaration> fieldsAndMethods = new TreeSet<MemberDeclaration>(_comparator);

         fieldsAndMethods.addAll(cd.getFields());
         fieldsAndMethods.addAll(cd.getMethods());

         if (!cd.getSuperinterfaces().isEmpty()) {
            _messager.printError(cd.getPosition(), "Managed and Data object types may not implement any interfaces");
            _errorCount++;
         }

         // 2)COLLECT AND VALIDATE TYPE DEPENDENCIES
         if (classIsManagedObjectType(cd)) {

            // A managed object type must extend a managed object type or
            // Object.
            if (!classIsManagedObjectType(base) && !_objectDeclaration.equals(base)) {
               _messager.printError(cd.getPosition(),
                     "A managed object type may only extend another managed object type");
               _errorCount++;
            }

            // process each member
            for (MemberDeclaration md : fieldsAndMethods) {
               checkDeprecatedConsistency(md);
               // A fresh visitor per member keeps the class and its public flag fixed for that
               // member's checks.
               md.accept(new ManagedObjectDeclarationVisitor(cd));
            }

         } else {
            // Any class without @managed follows the data object rules here.
            if (classIsManagedObjectType(base)) {
               _messager.printError(cd.getPosition(), "A data object type may only extend another data object type");
               _errorCount++;
            }

            // process each member
            for (MemberDeclaration md : fieldsAndMethods) {
               checkDeprecatedConsistency(md);
               md.accept(new DataObjectDeclarationVisitor(cd));
            }

         }

      }

      @Override
      // 2.2)ENUM
      public void visitEnumDeclaration(EnumDeclaration ed) {
         collectType(ed);
         checkDeprecatedConsistency(ed);

         // 2)COLLECT AND VALIDATE TYPE DEPENDENCIES

         for (EnumConstantDeclaration ecd : sortedDeclarations(ed.getEnumConstants(), sourceOrderComparator)) {
            if (declIsInternal(ecd, _evdatixApf.getTargetVersion())) {
               _messager.printError(ecd.getPosition(), "An enum constant cannot be @internal");
               _errorCount++;
            }
         }
      }

      @Override
      // 2.3)INTERFACE
      public void visitInterfaceDeclaration(InterfaceDeclaration id) {
         collectType(id);
         checkDeprecatedConsistency(id);

         // 1) VALIDATE( inheritacne, property, method, version,
         // throws, implements)

         // It is not legal to define a data object type using a Java interface.
         if (id.getAnnotation(data.class) != null) {
            // This error is printed but not counted, and the interface's methods are then skipped
            // entirely.
            _messager.printError(id.getPosition(), "A Java interface may not define a data object type");
         } else {

            // Interface methods are split like class methods: @readonly or @link methods are
            // properties, and all others become collected operations.
            for (MethodDeclaration md : sortedDeclarations(id.getMethods(), _comparator)) {

               checkDeprecatedConsistency(md);

               // 2)COLLECT AND VALIDATE TYPE DEPENDENCIES
               if (methodIsProperty(md)) {

                  if (!md.getParameters().isEmpty()) {
                     _messager.printError(md.getPosition(), "Property definitions must have no parameters");
                     _errorCount++;
                  }

                  if (!md.getThrownTypes().isEmpty()) {
                     _messager.printError(md.getPosition(), "Property definitions must have no throws clause");
                     _errorCount++;
                  }

                  if (declIsInternal(md, _evdatixApf.getTargetVersion())) {
                     _messager.printError(md.getPosition(), "A property cannot be @internal");
                     _errorCount++;
                  }

                  TypeMirror type = md.getReturnType();
                  checkTypeUse(md, type);
                  if (shouldGenerateFor(md)) {
                     checkIfSynthesizedArrayTypeNeeded(md, type);
                  }

               } else {

                  collectMethod(md);

                  for (ParameterDeclaration pd : md.getParameters()) {
                     if (declIsInternal(pd, _evdatixApf.getTargetVersion())) {
                        _messager.printError(pd.getPosition(), "A parameter cannot be @internal");
                        _errorCount++;
                     }

                     TypeMirror type = pd.getType();
                     checkTypeUse(pd, type);
                     if (shouldGenerateFor(md)) {
                        checkIfSynthesizedArrayTypeNeeded(pd, type);
                     }
                  }

                  TypeMirror returnType = md.getReturnType();
                  checkTypeUse(md, returnType);
                  if (shouldGenerateFor(md)) {
                     checkIfSynthesizedArrayTypeNeeded(md, returnType);
                  }

               }

               // Runs for every interface method, properties included, unlike the class visitors.
               checkTaskMethod(md);
            }

         }
      }

      // 2)COLLECT AND VALIDATE TYPE DEPENDENCIES
      private void checkTypeUse(Declaration d, TypeMirror type) {
         // Only a direct use is matched. An array such as DynamicData[] is an ArrayType and is not
         // rejected here.
         if (type instanceof DeclaredType) {
            if (_dynamicDataDeclaration.equals(((DeclaredType) type).getDeclaration())) {
               _messager.printError(d.getPosition(), type + " is not a legal EVDATIX type");
            }
         }
      }

      private void checkTaskMethod(MethodDeclaration md) {
         if (BaseXMLGenerationAp.isTaskMethod(md)) {
            // _taskDeclaration is set only by InitBaseXMLGenerationAp, so that call must come
            // before visiting.
            if (_taskDeclaration == null) {
               _messager.printError(md.getPosition(),
                     "Method annotated with @task, but -Atask-return-type was not specified");
            }
         }
      }

      /**
       * Check for a valid or missing @Deprecated annotation or deprecated
       * JavaDoc tag on a declaration.
       */
      private void checkDeprecatedConsistency(Declaration d) {
         // Checks three cases: the annotation with no doc comment, the annotation without the tag,
         // and the tag without the annotation.
         if (declIsDeprecated(d)) {
            if (d.getDocComment() == null) {
               _messager.printError(d.getPosition(), d.getSimpleName() + " has an @Deprecated annotation "
                     + "but no JavaDoc comment and thus no @deprecated JavaDoc tag");
            } else {
               // This is a plain substring test, so "@deprecated" anywhere in the comment text
               // counts as the tag.
               if (!d.getDocComment().contains("@deprecated")) {
                  _messager.printError(d.getPosition(),
                        d.getSimpleName() + " has an @Deprecated annotation " + "but no @deprecated JavaDoc tag");
               }
            }
         } else {
            if (d.getDocComment() != null) {
               if (d.getDocComment().contains("@deprecated")) {
                  _messager.printError(d.getPosition(),
                        d.getSimpleName() + " has an @deprecated JavaDoc tag " + "but no @Deprecated annotation");
               }
            }
         }
      }
   }

   /**
    * Checks and collects every evdatix type of the target version, in name order, then checks the
    * type and operation names. Returns null when an error was reported.
    */
   SortedSet<TypeDeclaration> checkAndCollectTypes() {
      CheckAndCollectVisitor visitor = new CheckAndCollectVisitor();
      visitor.InitCheckAndCollectVisitor(sourceOrderComparator);
      // Types are visited in qualified-name order, so collection and reports are deterministic.
      SortedSet<TypeDeclaration> types = sortedSet(alphaOrderTypeComparator, _env.getTypeDeclarations());
      // Version declarations are not types of the model.
      types.removeIf(td -> !_evdatixApf.isEvdatixType(td) || !shouldGenerateFor(td));
      for (TypeDeclaration td : types) {
         td.accept(visitor);
      }
      checkForTypeNameConflicts();
      checkForMethodNameConflicts();
      // Returns null when any counted error exists, including option errors reported before this
      // call.
      return _errorCount > 0 ? null : types;
   }

   // Utility for printing items in deterministic order.

   static <T> SortedSet<T> sortedSet(Comparator<? super T> comparator, Collection<T> collection) {
      // A TreeSet drops elements that compare equal, so the comparator also decides which
      // duplicates are kept.
      TreeSet<T> treeSet = new TreeSet<T>(comparator);
      treeSet.addAll(collection);
      return treeSet;
   }

   /**
    * Return a SortedSet of declarations.
    */
   static <T extends Declaration> SortedSet<T> sortedDeclarations(Collection<T> collection,
         Comparator<Declaration> comparator) {
      return sortedSet(comparator, collection);
   }

   // Comparators for sorting declarations.

   static class SourceOrderComparator implements Comparator<Declaration> {
      public int compare(Declaration d1, Declaration d2) {
         // Equal declarations compare as 0, so the same declaration is never inserted twice.
         if (d1.equals(d2)) {
            return 0;
         }

         SourcePosition p1 = d1.getPosition();
         SourcePosition p2 = d2.getPosition();

         // Declarations without a position sort before those that have one.
         if (p1 == null) {
            return p2 == null ? 0 : -1;
         }
         if (p2 == null) {
            return 1;
         }
         int order = p1.file().compareTo(p2.file());
         if (order == 0) {
            order = p1.line() - p2.line();
            if (order == 0) {
               order = p1.column() - p2.column();
               if (order == 0) {
                  // The declarations must be different from each other
                  // but we will use identityHash code to distinguish them.
                  order = System.identityHashCode(d1) - System.identityHashCode(d2);
               }
            }
         }
         return order;
      }
   }

   static class AlphaOrderComparator implements Comparator<Declaration> {
      public int compare(Declaration d1, Declaration d2) {
         if (d1 == null) {
            return d2 == null ? 0 : -1;
         }
         if (d2 == null) {
            return 1;
         }
         // Only simple names are compared, so same-named declarations from different types compare
         // as equal.
         String name1 = d1.getSimpleName();
         String name2 = d2.getSimpleName();
         return name1.compareTo(name2);
      }
   }

   static class AlphaOrderTypeComparator implements Comparator<TypeDeclaration> {
      public int compare(TypeDeclaration d1, TypeDeclaration d2) {
         if (d1 == null) {
            return d2 == null ? 0 : -1;
         }
         if (d2 == null) {
            return 1;
         }
         // Uses qualified names, so a.Foo and b.Foo stay distinct while still sorting by package.
         String name1 = d1.getQualifiedName();
         String name2 = d2.getQualifiedName();
         return name1.compareTo(name2);
      }
   }

   static class AlphaOrderTypeMirrorComparator implements Comparator<TypeMirror> {
      public int compare(TypeMirror d1, TypeMirror d2) {
         if (d1 == null) {
            return d2 == null ? 0 : -1;
         }
         if (d2 == null) {
            return 1;
         }
         // Uses the mirror's text. For primitives this orders them as "boolean" < "int" < "long".
         String name1 = d1.toString();
         String name2 = d2.toString();
         return name1.compareTo(name2);
      }
   }

   /**
    * The comparators hold no state, so single static instances are shared by every set built in
    * this class.
    */
   static AlphaOrderComparator alphaOrderComparator = new AlphaOrderComparator();
   static SourceOrderComparator sourceOrderComparator = new SourceOrderComparator();
   static AlphaOrderTypeComparator alphaOrderTypeComparator = new AlphaOrderTypeComparator();
   static AlphaOrderTypeMirrorComparator alphaOrderTypeMirrorComparator = new AlphaOrderTypeMirrorComparator();

   /**
    * Initialized before any method can run, so Init's first-call block always sees false on a new
    * instance.
    */
   private boolean _initialized = false;

   // The option prefix, including the final "=".
   private static final String TASK_RETURN_TYPE_OPTION = "-Atask-return-type=";
}
