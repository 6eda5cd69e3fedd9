import com.sun.mirror.apt.Filer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import evdatix.DataObject;
import evdatix.ManagedObject;

/**
 * CsMetaTypeEmitter
 *
 * C# meta type emitter
 * Uses emitter framework
 **/

public class CsMetaTypeEmitter
   extends EvdatixEmitter
{

   public static final String METHODNAME_TYPENAME = "MethodName";
   public static final String PROPPATH_TYPENAME = "PropertyPath";

   public static final String DAO_UID_PROP_VMODLNAME = "key";

   enum ArrayTypenameFlag
   {
      False,
      True
   }

   private final String ARRAY_LEN_PROPNAME = "length";

   public static final String METATYPE_NS = "VmomiSupport.MetaTypes";
   private final String METATYPE_NS_PREFIX = METATYPE_NS + ".";
   private final String STUB_NS_ALIAS_PREFIX = "Stub";

   private final String BASE_METATYPE_NAME = "PropertyContainer";

   private final String INT_ARRAY_TYPENAME = "IntArray";
   private final String STRING_ARRAY_TYPENAME = "StringArray";
   private final String MANAGED_OBJECT_ARRAY_TYPENAME = "ManagedObjectArray";

   private final String FILENAME_SEPARATOR = System.getProperty("file.separator");

   private Filer _filer;
   private String _stubsFilename;
   private String _outputDirPath = "";
   private String _filename;
   private String _currentNamespace = null;
   private boolean _emitPrimitives = false;
   private LinkedList<EvdatixType.Object> _classesBeingEmitted = new LinkedList<EvdatixType.Object>();
   private HashMap<EvdatixType.DataObject, EvdatixType.Property> _keyProperties =
      new HashMap<EvdatixType.DataObject, EvdatixType.Property>();

   CsMetaTypeEmitter(Filer filer, String stubsFilename)
      throws IOException
   {
      super(filer);
      _filer = filer;
      _stubsFilename = stubsFilename;
   }

   public void setOptions(Map<String, String> options)
   {
      for (String key : options.keySet()) {
         if (key.equals("primitives")) {
            _emitPrimitives = true;
         } else if (key.equals("type-support-dir")) {
            _outputDirPath = options.get(key);
            if (_outputDirPath.length() > 0) {
               _outputDirPath += FILENAME_SEPARATOR;
            }
         }
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      final String filenameSeparators[] = {FILENAME_SEPARATOR, "/"};

      String unqualifiedStubsFilename;
      unqualifiedStubsFilename = EmitterUtils.lastWord(_stubsFilename,
                                                       filenameSeparators);
      _filename = _outputDirPath +
         EmitterUtils.removeLastWord(unqualifiedStubsFilename, ".") +
         ".MetaTypes.cs";

      beginFile(_filename);
      emitFileHeader(objects);

      for (EvdatixType.Object obj : objects) {
         String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
         if (!namespace.equals(_currentNamespace)) {
            emitEndNamespace();
            _currentNamespace = namespace;
            emitBeginNamespace();
         }
         emitObject(obj);
      }

      emitEndNamespace();
      endFile();
   }

   private
   static String getTopNamespace(EvdatixType.Object obj)
   {
      String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
      return EmitterUtils.firstWord(namespace, ".");
   }


   private
   static Collection<String> getTopNamespaces(Collection<EvdatixType.Object> objects)
   {
      HashSet<String> topNamespaces = new HashSet<String>();

      if (objects == null) {
         return topNamespaces;
      }

      for (EvdatixType.Object obj : objects) {
         topNamespaces.add(getTopNamespace(obj));

         for (EvdatixType.Property prop : obj.getPropertyList()) {
            if (CsStubEmitter.systemTypeName(prop.getType(), false) != null) {
               continue;
            }

            EvdatixType.Object pObj = prop.getType().getObject();
            if (pObj != null) {
               topNamespaces.add(getTopNamespace(prop.getType().getObject()));
            }
         }

         Collection<String> nestedNs = getTopNamespaces(obj.getNestedList());
         for (String ns : nestedNs) {
            topNamespaces.add(ns);
         }

      }

      return topNamespaces;
   }


   private void emitFileHeader(ArrayList<EvdatixType.Object> objects)
   {
      Collection<String> topNamespaces = getTopNamespaces(objects);

      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      emitLine("using System;");
      emitLine("using VirtualInfrastructure;");
      for (String topNamespace : topNamespaces) {
        emitLine("using " + STUB_NS_ALIAS_PREFIX + topNamespace + " = " + topNamespace + ";");
      }
      emitLine();

      if (_emitPrimitives) {
         emitPrimitives();
      }
   }

   private void emitBeginNamespace()
   {
      emitLine("namespace " + METATYPE_NS_PREFIX + _currentNamespace + " {");
      emitLine();
   }

   private void emitEndNamespace()
   {
      if (_currentNamespace != null) {
         emitLine();
         emitLine("} // namespace " + METATYPE_NS_PREFIX + _currentNamespace);
      }
   }

   private void emitObject(EvdatixType.Object obj)
   {
      if (obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject)obj);
      } else if (obj instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject)obj);
      }
   }

   private void emitManagedObject(EvdatixType.ManagedObject mo)
   {
      emitBeginClass(mo);
      emitLine();
      String className = CsStubEmitter.csharpTypeName(mo, CsStubEmitter.NameQualification.Unqualified);
      emitLine("static ", className, "() {");
      indent();
      emitMethodNameInitializers(mo);
      unindent();
      emitLine("}");
      emitLine();
      emitMethodNames(mo, "");
      emitLine();
      emitProperties(mo);
      emitEndClass(mo);
   }

   private void emitProperties(EvdatixType.Object obj)
   {
      for (EvdatixType.Property prop : obj.getPropertyList()) {
         emitProperty(obj, prop);
      }
   }

   private void emitMethodNames(EvdatixType.ManagedObject mo, String modifier)
   {
      EvdatixType.Object baseObj = mo.getBaseObject();
      if (baseObj instanceof EvdatixType.ManagedObject) {
         emitMethodNames((EvdatixType.ManagedObject)baseObj, "new ");
      }

      for (EvdatixType.Method method : mo.getMethodList()) {
         emitMethod(method.getName(), method.getWsdlName(), modifier);
      }

      for (EvdatixType.Property prop : mo.getPropertyList()) {
         EvdatixType.ManagedProperty moProp = (EvdatixType.ManagedProperty)prop;
         emitMethod(moProp.getAccessor().getName(), null, modifier);
         if (!prop.isReadonly()) {
            emitMethod(moProp.getMutator().getName(), null, modifier);
         }
      }
   }

   private void emitDataObject(EvdatixType.DataObject dao)
   {
      emitBeginClass(dao);
      emitProperties(dao);
      emitEndClass(dao);
   }

   private void emitBeginClass(EvdatixType.Object obj)
   {
      _classesBeingEmitted.addLast(obj);

      String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);

      String staticPropertyModifier = "";
      String classDefnModifier = "";

      String baseName = typeName(obj.getBaseObject(), BASE_METATYPE_NAME);
      if (!baseName.equals(BASE_METATYPE_NAME)) {
         staticPropertyModifier = "new ";
      }

      if (EmitterUtils.conflictingContainerNestedType(obj) != null) {
         classDefnModifier += "new ";
      }

      emitLine("public " + classDefnModifier + "class " +
               className + " : " + baseName);
      emitLine("{");
      indent();
      emitLine("public " + className +
               "(Type pt, string pp) : base(pt, pp) {}");

      if ((obj instanceof EvdatixType.ManagedObject) ||
          (obj instanceof EvdatixType.DataObject)) {
         String fullClassName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
         emitLine("private static Type MirroredType = typeof(" +
                  STUB_NS_ALIAS_PREFIX + fullClassName + ");");
         emitLine("protected override Type GetMyType() { return MirroredType; }");
         emitLine("public static " + staticPropertyModifier + className +
                  " PropertyPath { get { return new " + className +
                  "(MirroredType, " + qq("") + "); } }");
         emitLine();
      }
   }

   private void emitEndClass(EvdatixType.Object obj)
   {

      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }

      unindent();
      String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
      emitLine("} // class " + className);

      _classesBeingEmitted.removeLast();

      emitArrayObject(obj);
   }

   private void emitPrimitiveArrays()
   {
      emitIndexedType(INT_ARRAY_TYPENAME, "int", PROPPATH_TYPENAME, "");
      emitIndexedType(STRING_ARRAY_TYPENAME, "string", PROPPATH_TYPENAME, "");
      emitIndexedType(MANAGED_OBJECT_ARRAY_TYPENAME, "ManagedObject", PROPPATH_TYPENAME, "");
   }

   private void emitPrimitives()
   {
      emitLine("namespace " + METATYPE_NS + " {");
      emitLine();

      emitPrimitiveArrays();

      emitLine();
      emitLine("}");
   }

   private void emitArrayObject(EvdatixType.Object obj)
   {
      String keyGetter = "";
      if ((obj instanceof EvdatixType.DataObject) &&
          containsArrayKeyableProperty((EvdatixType.DataObject)obj)) {
         EvdatixType.Property keyProp = arrayKeyableProperty((EvdatixType.DataObject)obj);
         keyGetter = CsStubEmitter.propertyIdentifier(obj, keyProp);
      } else if (obj instanceof EvdatixType.ManagedObject) {
         ; // OK
      } else {
         return;
      }

      String typeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
      String fullTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
      if (!"MethodDescription".equals(typeName)) {
         emitIndexedType(typeName + "Array",
                         STUB_NS_ALIAS_PREFIX + fullTypeName,
                         typeName,
                         keyGetter);
      }
   }

   private void emitIndexedType(String className, String keyTypename,
                                String valTypename, String keyGetter)
   {
      emitLine("public class " + className + " : " + BASE_METATYPE_NAME);
      emitLine("{");
      indent();
      emitLine("public " + className +
               "(Type pt, string pp) : base(pt, pp) {}");
      final String keyIdentifier = DAO_UID_PROP_VMODLNAME;

      String ppKey = keyIdentifier;
      if (keyGetter.length() > 0) {
         ppKey += "." + keyGetter;
      }

      final String indexer =
         String.format("public %s this[%s %s] { get { return new %s(_Provider, _Path + QK(%s)); } }",
                       valTypename, keyTypename, keyIdentifier, valTypename,
                       ppKey);

      emitLine(indexer);

      emitLine("public PropertyPath Length { get { return new PropertyPath(_Provider, _Path + _Resolver + " + qq(ARRAY_LEN_PROPNAME) + "); } }");
      unindent();
      emitLine("} // class " + className);
   }

   private void emitMethodNameInitializers(EvdatixType.ManagedObject mo)
   {
      emitLine("MethodNameProvider provider = new MethodNameProvider(MirroredType);");

      for (EvdatixType.Method method : mo.getFullMethodList()) {
         emitMethodInit(method);
      }

      for (EvdatixType.Property prop : mo.getFullPropertyList()) {
         EvdatixType.ManagedProperty moProp = (EvdatixType.ManagedProperty)prop;
         emitMethodInit(moProp.getAccessor());
         if (!prop.isReadonly()) {
            emitMethodInit(moProp.getMutator());
         }
      }

      emitLine();
   }

   private void emitMethodInit(EvdatixType.Method method)
   {
      String evdatixMethodName = method.getName();
      String csMethodName = CsStubEmitter.csharpMethodIdentifier(evdatixMethodName);
      emitLine(csMethodName, " = provider[", qq(csMethodName), ",",
               qq(evdatixMethodName), "];");
   }

   private void emitMethod(String evdatixMethodName, String soapMethodName,
                           String modifier)
   {
      String csMethodName = CsStubEmitter.csharpMethodIdentifier(evdatixMethodName);
      emitLine("public static readonly ", modifier, METHODNAME_TYPENAME, " ",
               csMethodName, " = null;");
   }

   private void emitProperty(EvdatixType.Object propProvider, EvdatixType.Property prop)
   {
      String csPropName = CsStubEmitter.propertyIdentifier(propProvider, prop);
      String evdatixPropName = prop.getName();

      String typeName = typeName(prop.getType(), PROPPATH_TYPENAME);
      String propertyType = "";
      if (PROPPATH_TYPENAME.equals(typeName)) {
         propertyType = CsStubEmitter.getCsharpTypeName(prop.getType(),
                                          CsStubEmitter.ArrayTypenameFlag.True,
                                          CsStubEmitter.ReflectedTypenameFlag.False);
         if (CsStubEmitter.systemTypeName(prop.getType(), false) == null) {
            propertyType = STUB_NS_ALIAS_PREFIX + propertyType;
         }
         propertyType = ", typeof(" + propertyType + ")";
      }

      emitLine("public ", typeName, " ", csPropName,
               " { get { return new " + typeName,
               "(_Provider, _Path + _Resolver + ", qq(evdatixPropName), propertyType, "); } }");
   }

   private String typeName(EvdatixType type, String defaultName)
   {
      EvdatixType.Object obj = type.getObject();

      if (type.isPrimitive() || (obj == null)) {
         if (type.isArray()) {
            switch (type.getTypeId()) {
            case INT:
               return INT_ARRAY_TYPENAME;
            case STRING:
               return STRING_ARRAY_TYPENAME;
            case MANAGED:
               return MANAGED_OBJECT_ARRAY_TYPENAME;
            default:
               break;
            }
         }
         return defaultName;
      }

      return typeName(obj,
                      defaultName,
                      type.isArray() ? ArrayTypenameFlag.True : ArrayTypenameFlag.False);
   }

   private String typeName(EvdatixType.Object obj, String defaultName,
                           ArrayTypenameFlag isArray)
   {
      String evdatixTypeName = obj.getQualifiedEvdatixType();

      if (evdatixTypeName.equals(ManagedObject.class.getName()) ||
          evdatixTypeName.equals(DataObject.class.getName())) {
         return defaultName;
      }

      if (isBuiltin(obj)) {
         return obj.getClassName();
      }

      if ((isArray != ArrayTypenameFlag.False) &&
          !(obj instanceof EvdatixType.ManagedObject) &&
          !containsArrayKeyableProperty((EvdatixType.DataObject)obj)) {
         // arrays of DataObjects that do not have a key property are of
         // type PropertyPath
         return defaultName;
      }

      String typeName = relativelyQualifiedTypename(obj);

      if (isArray == ArrayTypenameFlag.True) {
         typeName += "Array";
      }

      return typeName;
   }

   private String typeName(EvdatixType.Object obj, String defaultName)
   {
      return typeName(obj, defaultName, ArrayTypenameFlag.False);
   }

   private String relativelyQualifiedTypename(EvdatixType.Object obj)
   {
      String typeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);

      EvdatixType.Object enclosingClass = (_classesBeingEmitted.size() > 0) ?
                               _classesBeingEmitted.getLast() : null;

      typeName = CsStubEmitter.qualifyOnlyAsNecessary(typeName, obj, _currentNamespace,
                                        enclosingClass);

      return typeName;
   }

   private boolean containsArrayKeyableProperty(EvdatixType.DataObject obj)
   {
      return arrayKeyableProperty(obj) != null;
   }

   private EvdatixType.Property arrayKeyableProperty(EvdatixType.DataObject obj)
   {
      EvdatixType.Property keyProp;

      if (_keyProperties.containsKey(obj)) {
         keyProp = _keyProperties.get(obj);
      } else {
         keyProp = EmitterUtils.propertyByName(obj, DAO_UID_PROP_VMODLNAME);
         _keyProperties.put(obj, keyProp);
      }

      if ((keyProp != null) &&
          (((keyProp.getType().getTypeId() == EvdatixType.TypeId.TYPENAME) ||
            (keyProp.getType().getTypeId() == EvdatixType.TypeId.METHODNAME)))) {
         return null;
      }

      if ((keyProp != null) &&
          (keyProp.getType().getTypeId() != EvdatixType.TypeId.STRING) &&
          (keyProp.getType().getTypeId() != EvdatixType.TypeId.INT) &&
          (keyProp.getType().getTypeId() != EvdatixType.TypeId.MANAGED)) {
         return keyProp;
      }

      return keyProp;
   }
}
