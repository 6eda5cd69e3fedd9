/*
 * Generates the C++ implementation source for a model of managed objects, data objects and enums.
 * emitObjects flattens nested types into per-kind lists and computes one sorted set of dependency
 * headers. It then writes three sections: type-info tables with a static loader that registers
 * versions and types, remote stub method bodies, and data-object, type-method, method-name and
 * enum-constant definitions. These go into typeinfo.cpp, stub.cpp and impl.cpp in directory mode,
 * or all into one file otherwise. The generated code keys everything on shared numeric ids: a
 * property's index in getPropertyList drives the Get/Set/IsSet/Unset switches and the Properties
 * table. For managed objects, methods followed by property accessors number the dispatch cases,
 * stub calls and method-object array slots. setOptions changes fields read during emission, so it
 * has to run before emitObjects.
 */
import com.sun.mirror.apt.Filer;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import evdatix.version.version0;

/**
 * Emits CPP implementation file for Mo stub. 
 */

class CppImplementationEmitter extends CppEmitter
{
   /**
    * Headers written as #include lines at the top of every implementation file, ahead of the
    * dependency headers; starts with three fixed entries, and the "include" option prepends to it.
    */
   private ArrayList<String> _includeList;
   /**
    * Text placed between "template<>" and "Type *" in each GetType specialization; empty by
    * default, and the "api" option stores its value with a trailing space so the declaration stays
    * well formed.
    */
   private String _apiDecl;
   /**
    * Exactly one of _filename and _cppDirectory is non-null, fixed by the constructor; emitObjects
    * tests _cppDirectory to choose between one output file and three.
    */
   private final String _filename;
   private final String _cppDirectory;
   /**
    * Directory handed to getHeaderFile when dependency header names are computed; empty unless the
    * "hpp-dir" option sets it.
    */
   private String _hppDirectory;

   /** Option: False to disable async method emission */
   private boolean _emitAsyncStubMethods;
   
   /** Option: False to disable diff() method emission */
   private boolean _emitDiffMethod;
   
   /**
    * Constructs Cpp implementation emitter.
    */
   CppImplementationEmitter(Filer filer, String pathname, boolean isDirectory)
   {
      super(filer);

      // A directory path makes emitObjects write typeinfo.cpp, stub.cpp and impl.cpp under it; a
      // file path sends every section to that single file.
      if (isDirectory) {
         _cppDirectory = pathname;
         _filename = null;
      } else {
         _filename = pathname;
         _cppDirectory = null;
      }

      _apiDecl = "";
      _includeList = new ArrayList<String>();
      _includeList.add("vmomi/emitter.h");
      _includeList.add("vmomi/client.h");
      _includeList.add("vmomi/MethodFault.h");
      _hppDirectory = "";
      // Both emission flags start enabled; only setOptions can turn them off.
      _emitAsyncStubMethods = true;
      _emitDiffMethod = true;
   }

   /**
    * Applies recognized keys and silently ignores all others. Include headers come from a
    * comma-separated value, and each one is inserted at the front of _includeList.
    */
   public void setOptions(Map<String, String> options)
   {
      for (String key: options.keySet()) {
         if (key.equals("include")) {
            String value = options.get(key);
            for (String header: value.split(",")) {
               // Inserting at index 0 reverses the given order, so "a.h,b.h" yields b.h, a.h, then
               // the three fixed headers.
               _includeList.add(0, header);
            }
         } else if (key.equals("api")) {
            _apiDecl = options.get(key) + " ";
         } else if (key.equals("hpp-dir")) {
            _hppDirectory = options.get(key);
         } else if (key.equals("emit-async-stub-methods")) {
            // Any value other than "1" or "true" disables async stubs, so "yes" or "on" turns them
            // off.
            _emitAsyncStubMethods = options.get(key).equals("1") || options.get(key).equals("true");
         } else if (key.equals("emit-diff-method")) {
            // Unlike the async option, only "0" or "false" change this flag; any other value
            // leaves diff emission as it was.
            if (options.get(key).equals("0") || options.get(key).equals("false")) {
                 _emitDiffMethod = false;
            }
         }
      }
   }
   
   /**
    * Drives the whole generation in a fixed order: classify the types, write the type-info section
    * and loader, then the stub section, then the implementation section. In directory mode each
    * section gets its own file with the same include set.
    */
   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      ArrayList<EvdatixType.ManagedObject> managedList = 
         new ArrayList<EvdatixType.ManagedObject>();
      ArrayList<EvdatixType.DataObject> dataList =
         new ArrayList<EvdatixType.DataObject>();
      ArrayList<EvdatixType.Enum> enumList = 
         new ArrayList<EvdatixType.Enum>();
      ArrayList<EvdatixType.Object> builtinList = 
         new ArrayList<EvdatixType.Object>();
      ArrayList<EvdatixType.Object> objectList =
         new ArrayList<EvdatixType.Object>();
      
      // findObjects walks each top-level object and its nested objects, so the per-kind lists also
      // hold nested types; builtins are collected apart and never emitted.
      for (EvdatixType.Object obj: objects) {
         findObjects(obj, managedList, dataList, enumList, builtinList);
      }

      // objectList order is managed, then data, then enum. That order fixes the sequence of
      // type-info blocks, GetType templates and AddType calls in the loader.
      objectList.addAll(managedList);
      objectList.addAll(dataList);
      objectList.addAll(enumList);
      // Computed once from the top-level objects and their dependencies and reused for every
      // output file, so each file includes the same sorted header list.
      TreeSet<String> includeSet = findHeaderSet(objects);
     
      /*
       * Emit type info
       */
      if (_cppDirectory  != null) {
         beginImplFile(_cppDirectory + "/typeinfo.cpp", includeSet);
      } else {
         beginImplFile(_filename, includeSet);
      }

      // Type-info tables come first because the ManagedInfo structs, GetType templates and loader
      // written below refer to the static arrays and functions defined here.
      for (EvdatixType.Object obj: objectList) {
         emitTypeInfo(obj);
      }
      for (EvdatixType.ManagedObject obj: managedList) {
         setNamespace("");
         // Each ManagedInfo struct names its s<prefix>StubFactory, so the factory is written just
         // before it, outside any namespace.
         emitStubFactory(obj);
         emitManagedTypeInfo(obj);
      }
      for (EvdatixType.Object obj: objectList) {
         setNamespace("Vmomi");
         // The templates take the addresses of the DataInfo, ManagedInfo and EnumInfo structs, so
         // they must follow the type-info blocks.
         emitTypeTemplate(obj);
      }
      setNamespace("Vmomi");
      // The loader is written last in this section because its AddType calls use the GetType
      // specializations emitted just above.
      emitTypeLoader(objectList);
     
      /*
       * Emit stub objects
       */
      if (_cppDirectory != null) {
         // In directory mode the type-info file is closed and stub.cpp opened; in single-file mode
         // the stub section follows in the same file.
         endImplFile();
         beginImplFile(_cppDirectory + "/stub.cpp", includeSet);
      }

      setNamespace("");
      for (EvdatixType.ManagedObject obj: managedList) {
         // One method-object array per managed object, sized methods + properties-with-overrides +
         // 1. For 3 methods and 2 properties that gives 6 entries, and stub ids 0 to 4 index into
         // it.
         emitLine("ManagedMethod *", formatMethodObjects(obj),
                  "[", "" + (obj.getMethodList().size() + obj.getPropertyListWithOverrides().size() + 1), "];");
      }
      emitLine();
      for (EvdatixType.ManagedObject obj: managedList) {
         // Only top-level managed objects start a stub implementation; emitManagedObjectStubImpl
         // recurses into nested managed objects itself, so starting from nested ones too would
         // write them twice.
         if (obj.getContainer() == null) {
            setNamespace(obj.getNamespace());
            emitManagedObjectStubImpl(obj);
            emitLine();
         }
      }
      
      /*
       * Emit data object and managed object impl
       */
      if (_cppDirectory != null) {
         endImplFile();
         beginImplFile(_cppDirectory + "/impl.cpp", includeSet);
      }

      // Data objects get their constructors, helpers and accessors, plus the _GetType and
      // _GetDataType methods, each inside its own namespace.
      for (EvdatixType.DataObject obj: dataList) {
         setNamespace(obj.getNamespace());
         emitDataObjectImpl(obj);
         emitTypeMethod(obj);
      }
      for (EvdatixType.ManagedObject obj: managedList) {
         setNamespace(obj.getNamespace());
         emitTypeMethod(obj);
      }
      // Same top-level-only rule as the stub loop: emitMethodNameConstants recurses into nested
      // managed objects.
      for (EvdatixType.ManagedObject obj: managedList) {
         if (obj.getContainer() == null) {
            setNamespace(obj.getNamespace());
            emitMethodNameConstants(obj);
         }
      }
      
      /*
       * Emit enum values
       */
      for (EvdatixType.Enum obj: enumList) {
         setNamespace(obj.getNamespace());
         // Enum constants are written last, each in its own namespace, before the final file is
         // closed.
         emitEnumConstants(obj);
      }

      // Closes whichever file is open: the only file in single-file mode, or impl.cpp in directory
      // mode.
      endImplFile();
   }

   /**
    * Depth-first pre-order walk, so a parent is listed before its nested objects. A builtin is
    * routed to builtinList but its nested objects are still visited and classified. Objects of any
    * other kind are dropped, though their nested objects are still visited.
    */
   private void findObjects(EvdatixType.Object obj,
                            ArrayList<EvdatixType.ManagedObject> managedList,
                            ArrayList<EvdatixType.DataObject> dataList,
                            ArrayList<EvdatixType.Enum> enumList,
                            ArrayList<EvdatixType.Object> builtinList) 
   {
      if (isBuiltin(obj)) {
         builtinList.add(obj);
      } else {
         if (obj instanceof EvdatixType.ManagedObject) {
            managedList.add((EvdatixType.ManagedObject) obj);
         } else if (obj instanceof EvdatixType.DataObject) {
            dataList.add((EvdatixType.DataObject) obj);
         } else if (obj instanceof EvdatixType.Enum) {
            enumList.add((EvdatixType.Enum) obj);
         }
      }
      
      for (EvdatixType.Object nestedObj: obj.getNestedList()) {
         findObjects(nestedObj,
                     managedList,
                     dataList,
                     enumList,
                     builtinList);
      }
   }

   /**
    * Writes a C++ class whose constructor registers every version, each version-parent link and
    * every type, followed by a static instance of that class. C++ runs that constructor during
    * static initialization, so registration happens when the module loads. The class name is the
    * module name plus "TypeInfoLoader".
    */
   private void emitTypeLoader(ArrayList<EvdatixType.Object> objects)
   {
      String loaderClassName = getModuleName(".cpp") + "TypeInfoLoader";

      emitLine("class ", loaderClassName, " {");
      emitLine("public:");
      indent();
      emitLine(loaderClassName, "() {");
      indent();
      emitLine("// Version initialization code");
      emitLine("VersionMap *versionMap = GetVersionMap();");
      emitLine("VmacoreAssert(versionMap != NULL);");
      // Each version with a schema namespace id gets one AddVersion call; versions whose id is
      // null are skipped here and in the parent loop below.
      for (Class<? extends Annotation> version: getVersionInfo().getVersions()) {
         String versionId = getVersionInfo().getVersionId(version);
         EvdatixType taskReturnType = EvdatixType.Method.taskReturnType();
         // When no task return type is defined, an empty string is passed instead of a type name.
         String taskReturnTypeName = taskReturnType == null ? 
            "" : taskReturnType.getObject().getQualifiedEvdatixType();
         String serviceNamespace = getServiceUtil().schemaNamespaceId(version);

         if (serviceNamespace == null) {
            continue;
         }
         emitLine("versionMap->AddVersion(",
                  qq(version.getName()), ", ",
                  qq(getVersionInfo().getWsdlName(version)), ", ",
                  qq(versionId == null ? "" : versionId), ", ",
                  (getVersionInfo().isDefault(version) ? "true" : "false"), ", ",
                  qq(taskReturnTypeName), ", ",
                  (VersionUtil.getTwoOperationsForTaskMethod() ? "true" : "false"), ", ",
                  qq(serviceNamespace),  ");");
      }
      // Checks every ordered pair of versions, so the loop is quadratic in the version count. A
      // parent link is written only when both ends have a schema namespace id, so it never names a
      // version that was skipped above.
      for (Class<? extends Annotation> version: getVersionInfo().getVersions()) {
         if (getServiceUtil().schemaNamespaceId(version) == null) {
            continue;
         }
         for (Class<? extends Annotation> parent: getVersionInfo().getVersions()) {
            if (getVersionInfo().isAncestor(version, parent)
                && getServiceUtil().schemaNamespaceId(parent) != null) {
               emitLine("versionMap->AddVersionParent(",
                        qq(version.getName()), ", ",
                        qq(parent.getName()), ");");
            }
         }
      }
      emitLine();
      emitLine("// Type initialization code");
      emitLine("TypeMap *typeMap = GetTypeMap();");
      emitLine("VmacoreAssert(typeMap != NULL);");
      // Registers each emitted type through its GetType specialization; builtins are not in this
      // list and get no AddType call.
      for (EvdatixType.Object obj: objects) {
         String className = getQualifiedClassName(obj);
         String typeExpr = formatTemplate("GetType", className) + "()";
         emitLine("typeMap->AddType(", typeExpr, ");");
      }
      unindent();
      emitLine("}"); // The constructor
      emitLine("~", loaderClassName, "() {}");
      unindent();
      emitLine("};"); // The loader class
      emitLine();
      // Declaring the loader static at file scope is what makes its constructor run without any
      // caller.
      emitLine("static ", loaderClassName, " typeInfoLoader;");
   }
   
   /**
    * Writes the full type-info block for one object, in an order each kind needs: for data objects
    * the Get/Set/IsSet/Unset functions and factories come before the DataTypeInfo that names them.
    * For managed objects the parameter and fault arrays come before the Methods table that refers
    * to them. Objects of any other kind produce nothing.
    */
   private void emitTypeInfo(EvdatixType.Object obj)
   {
      if (obj instanceof EvdatixType.DataObject) {
         EvdatixType.DataObject dobj = (EvdatixType.DataObject) obj;
         emitType(dobj);
         emitDataProperties(dobj);
         emitGetMethod(dobj);
         emitSetMethod(dobj);
         emitIsSetMethod(dobj);
         emitUnsetMethod(dobj);
         emitFactoryMethods(dobj);
         emitDataTypeInfo(dobj);
         emitLine();
      } else if (obj instanceof EvdatixType.ManagedObject) {
         EvdatixType.ManagedObject mobj = (EvdatixType.ManagedObject) obj;
         emitType(mobj);
         emitMethodInfo(mobj);
         emitMethodsAndProperties(mobj);
         emitDispatchMethod(mobj);
         emitLine();
      } else if (obj instanceof EvdatixType.Enum) {
         EvdatixType.Enum eobj = (EvdatixType.Enum) obj;
         emitType(eobj);
         emitEnumTypeInfo(eobj);
         emitLine();
      }
   }

   /**
    * Writes s<prefix>Get, which copies one property value into valueOut by id. An id is the
    * property's position in getPropertyList, the same numbering as the Set, IsSet and Unset
    * switches and the Properties table. For properties [name, count], id 1 reads count.
    */
   private void emitGetMethod(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);

      emitLine("static void");
      emitLine("s", typePrefix, "Get(DataObject *dobj, ", 
               "int id, ",
               "void *valueOut)");
      emitLine("{");
      indent();

      // With no properties, _obj is never declared, and the body is only a debug-build assertion
      // that the function is never reached.
      if (!obj.getPropertyList().isEmpty()) {
         String typeName = getQualifiedClassName(obj);
         emitLine(formatDecl(typeName + " *", "_obj"), " = ", formatTemplate("NarrowToType", typeName), "(dobj);");

         int propertyId = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Property property: obj.getPropertyList()) {
            EvdatixType type = property.getType();
            String cast;
            // Multi-valued properties are handed out as Ref<Any>. Single values use the enum
            // class, the string type for links, or the primitive C++ type for the type id, so the
            // caller must pass a matching pointer for that id.
            if (!type.isSingleValue()) {
               cast = "(Ref<Any> *)";
            } else {
               if (type.isEnum()) {
                  cast = "(" + getQualifiedClassName(type.getObject()) + " *)";
               } else if (type.isLink()) {
                  cast = "(Vmomi::String *)";
               } else {
                  cast = "(" + getTypeString(type.getTypeId()) + " *)";
               }
            }
            emitLine("case ", "" + propertyId, ": ", "*", cast, 
                     "valueOut = ", "_obj->", property.getAccessor().getName(), "(); ", 
                     "break;");
            propertyId++;
         }
         // The unindent/indent pair only moves the #ifdef lines left so the preprocessor block
         // reads as separate from the cases; the emitted logic is unchanged.
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("default:");
         indent();
         emitLine("VmacoreNotReached();");
         unindent();
         unindent();
         // Outside debug builds the switch has no default, so an unknown id falls through and
         // leaves valueOut untouched.
         emitLine("#endif");
         indent();
         emitLine("}"); // End of switch statement
      } else {
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("// No properties defined for type");
         emitLine("VmacoreNotReached();");
         unindent();
         emitLine("#endif");
         indent();
      }

      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes s<prefix>Set, the mirror of Get: the value behind valuePtr is cast by the same type
    * rules and passed to the property's mutator. Ids follow the same getPropertyList positions.
    */
   private void emitSetMethod(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);

      emitLine("static void");
      emitLine("s", typePrefix, "Set(DataObject *dobj, ", 
               "int id, ",
               "void *valuePtr)");
      emitLine("{");
      indent();

      if (!obj.getPropertyList().isEmpty()) {
         String typeName = getQualifiedClassName(obj);
         emitLine(formatDecl(typeName + " *", "_obj"), " = ", formatTemplate("NarrowToType", typeName), "(dobj);");

         int propertyId = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Property property: obj.getPropertyList()) {
            EvdatixType type = property.getType();
            String valueExpr;
            if (!type.isSingleValue()) {
               // Multi-valued values arrive as an Any pointer and are narrowed to the property's
               // concrete collection type by formatNarrow.
               valueExpr = formatNarrow(type, "(*(Any **)valuePtr)");
            } else {
               if (type.isEnum()) {
                  EvdatixType.Object propObj = type.getObject();
                  valueExpr = "*(" + getQualifiedClassName(propObj) + " *)valuePtr";
               } else if (type.isLink()) {
                  valueExpr = "*(Vmomi::String *)valuePtr";
               } else {
                  valueExpr = "*(" + getTypeString(type.getTypeId()) + " *)valuePtr";
               }
            }
            emitLine("case ", "" + propertyId, ": ", 
                     "_obj->", property.getMutator().getName(), "(",
                     valueExpr, "); ",
                     "break;");
            propertyId++;
         }
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("default:");
         indent();
         emitLine("VmacoreNotReached();");
         unindent();
         unindent();
         emitLine("#endif");
         indent();
         emitLine("}"); // End of switch statement
      } else {
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("// No properties defined for type");
         emitLine("VmacoreNotReached();");
         unindent();
         emitLine("#endif");
         indent();
      }

      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes s<prefix>IsSet. Only optional or multi-valued properties get a case; every other id
    * falls to the default and reports true. For [int a, optional string b], only case 1 is emitted
    * and id 0 returns true.
    */
   private void emitIsSetMethod(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);

      emitLine("static bool");
      emitLine("s", typePrefix, "IsSet(DataObject *dobj, ", 
               "int id)");
      emitLine("{");
      indent();

      // Pre-scans so that a type with only required single values gets a plain "return true" body
      // without an unused _obj declaration.
      boolean hasCase = false;
      for (EvdatixType.Property property: obj.getPropertyList()) {
         EvdatixType type = property.getType();
         if (type.isOptional() || !type.isSingleValue()) {
            hasCase = true;
            break;
         }
      }
      if (hasCase) {
         String typeName = getQualifiedClassName(obj);
         emitLine(formatDecl(typeName + " *", "_obj"), " = ", formatTemplate("NarrowToType", typeName), "(dobj);");

         int propertyId = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Property property: obj.getPropertyList()) {
            EvdatixType type = property.getType();
            if (type.isOptional() || !type.isSingleValue()) {
               String accessorName = property.getAccessor().getName();
               String memberName = getMemberName(property);
               String statement;
               // An array counts as set only when its member is non-null and not empty, so an
               // empty array reports unset.
               if (type.isArray()) {
                  statement = "return _obj->" + memberName + " != NULL && " +
                     "!_obj->" + memberName + "->IsEmpty();";
               } else if (type.isValue()) {
                  statement = "return _obj->" + accessorName + "().HasValue();";
               } else {
                  statement = "return _obj->" + accessorName + "() != NULL;";
               }
               emitLine("case ", "" + propertyId, ": ", statement);
            }
            // The id advances for every property, including skipped ones, so case numbers stay
            // aligned with the other switches.
            propertyId++;
         }
         emitLine("default:");
         indent();
         emitLine("// All other properties are non-optional primitives");
         emitLine("return true;");
         unindent();
         emitLine("}");
      } else {
         emitLine("// All properties are non-optional primitives");
         emitLine("return true;");
      }

      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes s<prefix>Unset. Only optional properties get a case; unsetting a required one hits a
    * debug-only assertion. The pre-scan again avoids declaring _obj when no case exists.
    */
   private void emitUnsetMethod(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);

      emitLine("static void");
      emitLine("s", typePrefix, "Unset(DataObject *dobj, ", 
               "int id)");
      emitLine("{");
      indent();

      boolean hasOptional = false;
      for (EvdatixType.Property property: obj.getPropertyList()) {
         EvdatixType type = property.getType();
         if (type.isOptional()) {
            hasOptional = true;
            break;
         }
      }
      if (hasOptional) {
         String typeName = getQualifiedClassName(obj);
         emitLine(formatDecl(typeName + " *", "_obj"), " = ", formatTemplate("NarrowToType", typeName), "(dobj);");

         int propertyId = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Property property: obj.getPropertyList()) {
            EvdatixType type = property.getType();
            if (type.isOptional()) {
               String statement;
               // Optional arrays are reset to a new empty array rather than NULL. Optional values
               // use the property's unsetter, and other optional references are set to NULL.
               if (type.isArray()) {
                  String mutatorName = property.getMutator().getName();
                  String cppType = getTypeString(type);
                  statement = "_obj->" + mutatorName + "(new " + cppType + "());";
               } else if (type.isValue()) {
                  String unsetterName = property.getUnsetter().getName();
                  statement = "_obj->" + unsetterName + "();";
               } else {
                  String mutatorName = property.getMutator().getName();
                  statement = "_obj->" + mutatorName + "(NULL);";
               }
               emitLine("case ", "" + propertyId, ": ", statement, " break;");
            }
            propertyId++;
         }
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("default:");
         indent();
         emitLine("// All other properties are non-optional");
         emitLine("VmacoreNotReached();");
         unindent();
         unindent();
         emitLine("#endif");
         indent();
         emitLine("}"); // End of switch statement
      } else {
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("// No optional properties defined for type");
         emitLine("VmacoreNotReached();");
         unindent();
         emitLine("#endif");
         indent();
      }

      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes two factories, one allocating a default-constructed object and one an empty DataArray
    * of that class; both are referenced from the DataTypeInfo struct.
    */
   private void emitFactoryMethods(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);
      String className = getQualifiedClassName(obj);

      emitLine("static DataObject *");
      emitLine("s", typePrefix, "Factory()");
      emitLine("{");
      emitLine("   return new ", getQualifiedClassName(obj), "();");
      emitLine("}");
      emitLine("static DataArrayBase *");
      emitLine("s", typePrefix, "ArrayFactory()");
      emitLine("{");
      emitLine("   return new ", formatTemplate("DataArray", className), "();");
      emitLine("}");
      emitLine();
   }

   /**
    * Writes s<prefix>Dispatch, which runs one method on a managed object by id. Ids count the
    * methods first and then each property accessor from getPropertyListWithOverrides. With 2
    * methods and 1 property, the accessor is id 2, the same numbering used by the stubs and the
    * method-object array.
    */
   private void emitDispatchMethod(EvdatixType.ManagedObject obj)
   {
      String typePrefix = formatPrefix(obj);
      String dispatchName = "s" + typePrefix + "Dispatch";
      String typeName = getQualifiedClassName(obj);
      
      emitLine("static void");
      emitLine(dispatchName, "(ManagedObject *mobj, ",
               "int id, ",
               "RefVector<Any>& params, ",
               "Ref<Any>& resultObj /* OUT */)");
      emitLine("{");
      indent();
      // resultObj is cleared first, so void methods and unknown ids in release builds leave it
      // NULL.
      emitLine("resultObj = NULL;");
      
      if (obj.getMethodList().isEmpty() && obj.getPropertyListWithOverrides().isEmpty()) {
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("// No methods defined for type");
         emitLine("VmacoreNotReached();");
         unindent();
         emitLine("#endif");
         indent();
      } else {
         emitLine(formatDecl(typeName + " *", "_obj"), " = ", formatTemplate("NarrowToType", typeName), "(mobj);");
         
         int methodId = 0;
         emitLine("switch (id) {");
         for (EvdatixType.Method method: obj.getMethodList()) {
            emitMethodDispatchCase(method, methodId++);
         }
         for (EvdatixType.Property property: obj.getPropertyListWithOverrides()) {
            emitMethodDispatchCase(property.getAccessor(), methodId++);
         }
         unindent();
         emitLine("#ifdef VMX86_DEBUG");
         indent();
         emitLine("default:");
         indent();
         emitLine("VmacoreNotReached();");
         unindent();
         unindent();
         emitLine("#endif");
         indent();
         emitLine("}"); // End of switch statement
      }
      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes the TypeInfo struct that identifies a type: a kind tag, its qualified name, WSDL name
    * and version name. Data objects marked as faults get the fault tag. Any object that is not
    * managed, data or enum makes this throw RuntimeException.
    */
   private void emitType(EvdatixType.Object obj)
   {
      String kind;
      if (obj instanceof EvdatixType.ManagedObject) {
         kind = "Type::MOREF";
      } else if (obj instanceof EvdatixType.DataObject) {
         kind = obj.isFault() ? "Type::FAULT" : "Type::DATA_OBJECT";
      } else if (obj instanceof EvdatixType.Enum) {
         kind = "Type::ENUM";
      } else {
         throw new RuntimeException("Invalid type");
      }
      
      String evdatixTypeName = qq(obj.getQualifiedEvdatixType());
      String typeExpr = "{" + kind + ", " + evdatixTypeName + ", " + qq(obj.getWsdlName()) + ", " + qq(obj.getVersion().getName()) + "}";
      emitLine(formatDecl("TypeInfo", formatType(obj)), " = ", typeExpr, ";");
   }

   /**
    * Writes the Properties table for a data object in getPropertyList order, so row i matches id i
    * in the accessor switches. The table ends with a row of NULLs and -1 flags.
    */
   private void emitDataProperties(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);

      emitLine("static PropertyTypeInfo s", typePrefix, "Properties", "[] = {");
      indent();
      for (EvdatixType.Property property: obj.getPropertyList()) {
         String propertyName = property.getName();
         String privId = property.getPrivilegeId();
         String msgIdFormat = property.getMsgIdFormat();
         String typeExpr;
         // For a link property the table stores the type of the linked object, not the link's own
         // type.
         if (property.getType().isLink()) {
            typeExpr = formatTypePtr(property.getType().getObject());
         } else {
            typeExpr = formatTypePtr(property.getType());
         }
         String propertyFlags = formatFlags(property);
         
         emitLine("{",
                  qq(propertyName), ", ",
                  (privId != null ? qq(privId) : "NULL"), ", ",
                  (msgIdFormat != null ? qq(msgIdFormat) : "NULL"), ", ",
                  typeExpr, ", ",
                  propertyFlags, ", ",
                  qq(property.getVersion().getName()),
                  "},");
      }
      emitLine("{NULL, NULL, NULL, NULL, -1, NULL}");
      unindent();
      emitLine("};");
      emitLine();
   }

   /**
    * For each method, writes three static arrays: parameters, faults and, when present, subclass
    * privileges. Their names, s<prefix><Method>Params and s<prefix><Method>Faults, must match the
    * names emitMethodsAndProperties builds for the Methods table.
    */
   private void emitMethodInfo(EvdatixType.ManagedObject obj) 
   {
      String typePrefix = formatPrefix(obj);
      
      for (EvdatixType.Method method: obj.getMethodList()) {
         String paramInfo = "s" + typePrefix + capitalize(method.getName()) + "Params";

         // Emit parameter info
         emitLine("static ParamTypeInfo ", paramInfo, "[] = {");
         indent();
         for (EvdatixType.Parameter param: method.getParameterList()) {
            emitLine(formatTypeInit(param), ",");
         }
         // formatTypeInit(null) returns the all-NULL sentinel row with -1 flags that ends the
         // parameter list.
         emitLine(formatTypeInit(null));
         unindent();
         emitLine("};"); // End of parameter array
         
         // Emit fault info
         String faultInfo = "s" + typePrefix + capitalize(method.getName()) + "Faults";
         emitLine("static TypeInfo *", faultInfo, "[] = {");
         indent();
         for (EvdatixType.DataObject faultObj: method.getFaultList()) {
            emitLine("&", formatType(faultObj), ",");
         }
         // The fault list is ended by a NULL pointer, so a method without faults still gets a
         // one-entry array.
         emitLine("NULL");
         unindent();
         emitLine("};");

         // Emit subclass privilege info
         Map<String,String> subclassPrivs = method.getSubclassPrivileges();
         // The privileges array exists only when the map is non-null; emitMethodsAndProperties
         // repeats this null test to put NULL in the Methods row instead.
         if (subclassPrivs != null) {
            String privInfo = "s" + typePrefix + capitalize(method.getName()) + "SubclassPrivileges";
            emitLine("static SubclassPrivilegeTypeInfo ", privInfo, "[] = {");
            indent();
            for (Map.Entry<String,String> entry: subclassPrivs.entrySet()) {
               emitLine("{", qq(entry.getKey()), ", ", qq(entry.getValue()), "},");
            }
            emitLine("{NULL, NULL}");
            unindent();
            emitLine("};");
         }
        
         emitLine();
      }
   }
   
   /**
    * Writes the Methods and Properties tables of a managed object. Method rows follow
    * getMethodList, which matches dispatch ids 0 to m-1. Property rows follow
    * getPropertyListWithOverrides.
    */
   private void emitMethodsAndProperties(EvdatixType.ManagedObject obj)
   {
      String typePrefix = formatPrefix(obj);

      emitLine("static MethodTypeInfo s", typePrefix, "Methods", "[] = {");
      indent();
      for (EvdatixType.Method method: obj.getMethodList()) {
         String methodName = method.getName();
         String wsdlMethodName = method.getWsdlName();
         String privId = method.getPrivilegeId();
         // A method without a privilege id but with dynamic privileges gets the literal "dynamic";
         // otherwise a missing id becomes NULL.
         if (privId == null && method.isDynamicPrivs()) {
             privId = "dynamic";
         }

         String paramInfo = "s" + typePrefix + capitalize(methodName) + "Params";
         String faultInfo = "s" + typePrefix + capitalize(methodName) + "Faults";
         String privInfo = method.getSubclassPrivileges() != null ? 
            "s" + typePrefix + capitalize(methodName) + "SubclassPrivileges" : "NULL";
         // The return-type entry needs a version. It defaults to version0 and is taken from the
         // return type's object only when that object exists.
         Class<? extends Annotation> returnVersion = version0.class;
         if (method.getReturnType().getObject() != null) {
            returnVersion = method.getReturnType().getObject().getVersion();
         }
         
         emitLine("{", 
                  qq(methodName), ", ",
                  qq(wsdlMethodName), ", ",
                  (privId != null ? qq(privId) : "NULL"), ", ",
                  privInfo, ", ",
                  formatTypeInit("result", null, method.getReturnType(), returnVersion), ", ",
                  paramInfo, ", ",
                  faultInfo, ", ",
                  (method.isTask() ? "true" : "false"), ", ",
                  (method.isInternal() ? "true" : "false"), ", ",
                  qq(method.getVersion().getName()),
                  "},");
      }
      // Sentinel row with the same field layout as a method row, with an all-NULL result record
      // nested inside.
      emitLine("{NULL, NULL, NULL, NULL, {NULL, NULL, NULL, 0, NULL}, NULL, NULL, false, false, NULL}");
      unindent();
      emitLine("};"); // End of method array
      emitLine();

      emitLine("static PropertyTypeInfo s", typePrefix, "Properties", "[] = {");
      indent();
      for (EvdatixType.Property property: obj.getPropertyListWithOverrides()) {
         String propertyName = property.getName();
         String privId = property.getPrivilegeId();
         String typeExpr = formatTypePtr(property.getType());
         String propertyFlags = formatFlags(property);
         
         // Managed properties always put NULL where data-object properties put a message-id
         // format.
         emitLine("{",
                  qq(propertyName), ", ",
                  (privId != null ? qq(privId) : "NULL"), ", ",
                  "NULL, ",
                  typeExpr, ", ",
                  propertyFlags, ", ",
                  qq(property.getVersion().getName()),
                  "},");
      }
      emitLine("{NULL, NULL, NULL, NULL, -1, NULL}");
      unindent();
      emitLine("};");
      emitLine();
   }
   
   /**
    * Writes the DataTypeInfo struct, which ties the type, its base type pointer, the Properties
    * table and the seven static helpers together. All of these must already exist, so it is
    * written last in the data-object block.
    */
   private void emitDataTypeInfo(EvdatixType.DataObject obj)
   {
      String typePrefix = formatPrefix(obj);

      EvdatixType.Object baseObj = obj.getBaseObject();
      String basePtr = formatTypePtr(baseObj);

      emitLine("static DataTypeInfo s", typePrefix, "DataInfo", " = ");
      indent();
      emitLine("{", 
               formatTypePtr(obj), ", ",
               basePtr, ", ",
               "s", typePrefix, "Properties, ",
               "s", typePrefix, "Get, ",
               "s", typePrefix, "Set, ",
               "s", typePrefix, "IsSet, ",
               "s", typePrefix, "Unset, ",
               "s", typePrefix, "Factory, ",
               "s", typePrefix, "ArrayFactory ",
               "};");
      unindent();
   }
   
   /**
    * Writes the ManagedTypeInfo struct, which links the type and its base to the Properties and
    * Methods tables, the dispatch function, the stub factory and the method-object array declared
    * in the stub section.
    */
   private void emitManagedTypeInfo(EvdatixType.ManagedObject obj)
   {
      String typePrefix = formatPrefix(obj);

      EvdatixType.Object baseObj = obj.getBaseObject();
      String basePtr = formatTypePtr(baseObj);

      emitLine("static ManagedTypeInfo s", typePrefix, "ManagedInfo", " = ");
      indent();
      emitLine("{", 
               formatTypePtr(obj), ", ",
               basePtr, ", ",
               "s", typePrefix, "Properties, ",
               "s", typePrefix, "Methods, ",
               "s", typePrefix, "Dispatch, ",
               "s", typePrefix, "StubFactory, ",
               formatMethodObjects(obj),
               "};");
      unindent();
   }

   /**
    * Writes a NULL-terminated array of enum value expressions plus an EnumTypeInfo struct. The
    * container is the qualified class name without its last "::" segment. For "Ns::Color" with
    * value string kRed, the entry is "Ns::kRed". With no "::", the entry starts with "::" and so
    * names the global scope.
    */
   private void emitEnumTypeInfo(EvdatixType.Enum obj)
   {
      String typePrefix = formatPrefix(obj);
      String values = "s" + typePrefix + "EnumValues";

      emitLine("static const char *", values, "[] = {");
      indent();
      String fullEnumType = getQualifiedClassName(obj);
      int end = fullEnumType.lastIndexOf("::");
      String container = end > -1 ? fullEnumType.substring(0, end) : "";
      for (String key: obj.getValueList()) {
         String valueString = container + "::" + obj.getValueString(key);
         emitLine(valueString, ",");
      }
      emitLine("NULL");
      unindent();
      emitLine("};");
      emitLine("static EnumTypeInfo s", typePrefix, "EnumInfo = {");
      indent();
      emitLine(formatTypePtr(obj), ", ", values);
      emitLine("};");
      unindent();
   }

   /**
    * Defines one const char pointer per enum value, holding the value's key as its text. The
    * constants are prefixed with the container's full class name when the enum is nested in
    * another type.
    */
   private void emitEnumConstants(EvdatixType.Enum obj)
   {
      String prefix = "";
      EvdatixType.Object container = obj.getContainer();
      if (container != null) {
         prefix = getFullClassName(container) + "::";
      }
      
      for (String key: obj.getValueList()) {
         String valueString = obj.getValueString(key);
         emitLine("const char *", prefix, valueString, " = ", qq(key), ";");
      }
   }

   /**
    * Writes one dispatch case. Each parameter is narrowed from params[i] into a local _p<i>.
    * Results that are not primitive, or that are arrays, come back through an extra trailing
    * out-argument. For two parameters and an object result, the call is _obj->Foo(_p0, _p1,
    * _result), and _result is then boxed into resultObj.
    */
   private void emitMethodDispatchCase(EvdatixType.Method method, int id)
   {
      emitLine("case ", "" + id, ":");
      emitLine("{");
      indent();
      ArrayList<String> paramList = new ArrayList<String>();
      int paramId = 0;
      for (EvdatixType.Parameter param: method.getParameterList()) {
         String name = "_p" + paramId;
         emitNarrowDecl(param.getType(), "params[" + paramId + "]", name);
         paramList.add(name);
         paramId++;
      }
      String resultName = "_result";
      // Task methods are dispatched with the shared task return type instead of their declared
      // return type.
      EvdatixType returnType = method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
      if (!returnType.isPrimitive() || returnType.isArray()) {
         emitLine(formatDecl(getDeclString(returnType), resultName), ";");
         paramList.add(resultName);
      }
      String methodExpr = "_obj->" + capitalize(method.getName()) + "(" + join(paramList, ", ") + ")";
      if (!returnType.isPrimitive() || returnType.isArray()) {
         emitLine(methodExpr, ";");
         emitBox(returnType, resultName, "resultObj");
      } else {
         // Inside this branch the return type is already primitive and not an array, so only
         // optionality decides. An optional primitive is kept in a local so emitBox can test
         // HasValue on it; a plain primitive is boxed straight from the call.
         if (returnType.isOptional() &&
             returnType.isPrimitive() && !returnType.isArray()) {
            String typeName = getDeclString(returnType);
            emitLine(formatDecl(typeName, resultName), " = ", methodExpr, ";");
            emitBox(returnType, resultName, "resultObj");
         } else {
            emitBox(returnType, methodExpr, "resultObj");
         }
      }
      emitLine("break;");
      unindent();
      emitLine("}");
   }

   /**
    * The constant names appear in the generated flags expression, so each one must match a C++
    * flag constant of the same name.
    */
   private static enum Flag 
   {
      F_STRING_LINK,
      F_LINKABLE,
      F_OPTIONAL,
      F_ARRAY,
      F_LIST,
      F_SET,
      F_MAP,
      F_READ_ONLY,
      F_SECRET
   }

   /**
    * Adds F_READ_ONLY for read-only properties on top of the type flags; an empty set is written
    * as "0".
    */
   private String formatFlags(EvdatixType.Property property)
   {
      Set<Flag> flags = getFlags(property.getType());
      if (property.isReadonly()) {
         flags.add(Flag.F_READ_ONLY);
      }
      // Joins in EnumSet order, which is declaration order; an optional array property gives
      // "F_OPTIONAL | F_ARRAY".
      return flags.isEmpty() ? "0" : join(flags, " | ");
   }

   private String formatFlags(EvdatixType type)
   {
      Set<Flag> flags = getFlags(type);
      return flags.isEmpty() ? "0" : join(flags, " | ");
   }

   /**
    * Builds a new EnumSet on each call, so formatFlags can add F_READ_ONLY without affecting any
    * other result. List, set and map are exclusive, checked in that order, so a type reporting
    * both list and set gets only F_LIST.
    */
   private Set<Flag> getFlags(EvdatixType type)
   {
      Set<Flag> flags = EnumSet.noneOf(Flag.class);
      if (type.isLink()) {
         flags.add(Flag.F_STRING_LINK);
      }
      if (type.isLinkable()) {
         flags.add(Flag.F_LINKABLE);
      }
      if (type.isOptional()) {
         flags.add(Flag.F_OPTIONAL);
      }
      if (type.isArray()) {
         flags.add(Flag.F_ARRAY);
      }
      if (type.isList()) {
         flags.add(Flag.F_LIST);
      } else if (type.isSet()) {
         flags.add(Flag.F_SET);
      } else if (type.isMap()) {
         flags.add(Flag.F_MAP);
      }
      if (type.isSecret()) {
         flags.add(Flag.F_SECRET);
      }
      return flags;
   }
   
   /**
    * Writes the _GetType override. Managed objects return their managed-object type. Other types
    * return their generic type, and data objects also get _GetDataType.
    */
   private void emitTypeMethod(EvdatixType.Object obj)
   {
      if (obj instanceof EvdatixType.ManagedObject) {
         emitLine("Vmomi::ManagedObjectType *");
         emitLine(getFullClassName(obj), "::_GetType() const");
         emitLine("{");
         indent();
         emitLine("return Vmomi::GetMoType< ", getQualifiedClassName(obj), " >();");
         unindent();
         emitLine("}");
         emitLine();
      } else {
         emitLine("Vmomi::Type *");
         emitLine(getFullClassName(obj), "::_GetType() const");
         emitLine("{");
         indent();
         emitLine("return Vmomi::GetType< ", getQualifiedClassName(obj), " >();");
         unindent();
         emitLine("}");
         emitLine();
         if (obj instanceof EvdatixType.DataObject) {
            emitLine("Vmomi::DataObjectType *");
            emitLine(getFullClassName(obj), "::_GetDataType() const");
            emitLine("{");
            indent();
            emitLine("return Vmomi::GetDoType< ", getQualifiedClassName(obj), " >();");
            unindent();
            emitLine("}");
            emitLine();
         }
      }
   }

   /**
    * Writes _GetSize. It starts from the object's own sizeof and adds the base class's _GetSize
    * minus the base's sizeof, so the base part is not counted twice. Non-null collections add
    * their own _GetSize; link, string and property-path members add their string allocation size.
    * Other single values are covered by the sizeof.
    */
   private void emitSizeMethod(EvdatixType.DataObject obj)
   {
      String className = getFullClassName(obj);
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      emitLine("size_t");
      emitLine(className, "::_GetSize(Vmomi::SizeFn func) const");
      emitLine("{");
      indent();

      emitLine("size_t size = func(sizeof(", className, "));");
      emitLine("size += ", baseClassName, "::_GetSize(func) - func(sizeof(", baseClassName, "));");
      for (EvdatixType.Property property: obj.getPropertyList()) {
         String memberName = getMemberName(property);
         EvdatixType type = property.getType();
         if (!type.isSingleValue()) {
            emitLine("if (", memberName, " != NULL) { ");
            indent();
            emitLine("size += ", memberName, "->_GetSize(func);");
            unindent();
            emitLine("}");
         } else if (type.isLink() || type.isString() || type.isPropPath()) {
            if (type.isOptional()) {
               emitLine("if (", memberName, ".HasValue()) {");
               indent();
               // Optional strings add the size of a std::string along with the allocation size;
               // optional links and property paths add only the allocation size.
               if (type.isString()) {
                  emitLine("size += func(sizeof(std::string));");
               }
               emitLine("size += func(Vmacore::System::GetStringAllocSize(", memberName, ".GetValue()));");
               unindent();
               emitLine("}");
            } else {
               emitLine("size += func(Vmacore::System::GetStringAllocSize(", memberName, "));");
            }
         }
      }
      emitLine("return size;");
      
      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes _IsEqual as one chained condition: base equality, followed by "&&" and one term per
    * property. `that` is cast only when properties exist, since nothing else reads it. With
    * looseMatch, an optional single value also matches when the other side has no value.
    */
   private void emitIsEqualMethod(EvdatixType.DataObject obj)
   {
      String className = getFullClassName(obj);
      String baseClassName = getQualifiedClassName(obj.getBaseObject());
      
      emitLine("bool");
      emitLine(className, "::_IsEqual(Any *obj, bool looseMatch) const");
      emitLine("{");
      indent();
      if (!obj.getPropertyList().isEmpty()) {
         emitLine(className, " *that = dynamic_cast< ", className, "* >(obj);");
      }
      emitPartial("if (", baseClassName, "::_IsEqual(obj, looseMatch)");
      for (EvdatixType.Property property: obj.getPropertyList()) {
         String memberName = getMemberName(property);
         EvdatixType type = property.getType();
         emitLine(" &&");
         if (type.isSingleValue()) {
            if (type.isOptional()) {
               emitPartial("   (", memberName, " == that->",
                           memberName, " || (looseMatch && !that->",
                           memberName, ".HasValue()))");
            } else {
               emitPartial("   ", memberName, " == that->", memberName);
            }
         } else {
            // Multi-valued members are compared by AreEqualAnysInt, which gets the type flags so
            // it knows the collection kind and optionality.
            emitPartial("   AreEqualAnysInt(",
                        memberName, ", that->", memberName, ", ",
                        formatFlags(type), ", looseMatch)");
         }
      }
      emitLine(") {");
      indent();
      emitLine("return true;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine("return false;");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes _DiffProperties. The base class runs first, then each property is compared under the
    * path ppath + "." + name, so a property "port" under ppath "cfg" reports "cfg.port".
    */
   private void emitDiffPropertiesMethod(EvdatixType.DataObject obj)
   {
      if (obj.isFault()) { // No diff for Faults
         return;
      }
      String className = getFullClassName(obj);
      String baseClassName = getQualifiedClassName(obj.getBaseObject());
      
      emitLine("void");
      emitLine(className, "::_DiffProperties(Any *obj, const String& ppath, ",
               "PropertyDiffSet& diffSet) const");
      emitLine("{");
      indent();
      if (!obj.getPropertyList().isEmpty()) {
         emitLine(className, " *that = dynamic_cast< ", className, "* >(obj);");
      }
      emitLine(baseClassName, "::_DiffProperties(obj, ppath, diffSet);");
      for (EvdatixType.Property property: obj.getPropertyList()) {
         String memberName = getMemberName(property);
         String propName = property.getName();
         EvdatixType type = property.getType();
         if (type.isSingleValue()) {
            emitLine("DiffPrimitiveProperties(", memberName, ", that->", memberName,
                     ", ppath + \"." + propName + "\", diffSet);");
         } else {
            String flags = formatFlags(type);
            emitLine("DiffAnyPropertiesInt(", memberName, ", that->",
                     memberName, ", ppath + \"." + propName + "\", ",
                     flags, ", diffSet);");
         }
      }
      unindent();
      emitLine("}"); // End of method
      emitLine();
   }

   /**
    * Writes the GetType specialization. Its function-local static builds the type from the
    * matching info struct on the first call and returns the same pointer afterwards.
    */
   private void emitTypeTemplate(EvdatixType.Object obj)
   {
      String className = getQualifiedClassName(obj);
      
      emitLine("template<> ", _apiDecl, "Type *");
      emitLine(formatTemplate("GetType", className), "()");
      emitLine("{");
      indent();
      if (obj instanceof EvdatixType.Enum) {
         emitLine("static Type *sType = ", formatTemplate("CreateEnumType", className), 
                  "(&s", formatPrefix(obj), "EnumInfo);");
      } else if (obj instanceof EvdatixType.DataObject) {
         emitLine("static Type *sType = CreateDataObjectType(&s", formatPrefix(obj), "DataInfo);");
      } else if (obj instanceof EvdatixType.ManagedObject) {
         emitLine("static Type *sType = CreateManagedObjectType(&s", formatPrefix(obj), "ManagedInfo);");
      }
      emitLine("return sType;");
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Writes the data object's constructors, destructor, size method, optional equality and diff
    * methods, fault methods and array/collection accessors. The argument constructor exists only
    * when getPropDeclList is non-empty.
    */
   private void emitDataObjectImpl(EvdatixType.DataObject obj)
   {
      String className = getFullClassName(obj);
      String simpleName = obj.getClassName();
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      EvdatixType.Object baseObj = obj.getBaseObject();
      ArrayList<String> initList = new ArrayList<String>();

      // Default constructor
      String prototype = className + "::" + simpleName + "()";
      // initList is still empty here, so the default constructor has no initializer list.
      emitConstructor(prototype, initList);
      emitLine();

      // Constructor with arguments
      ArrayList<String> declList = getPropDeclList(obj);
      if (declList.size() > 0) {
         initList.clear();

         // Properties rejected by shouldSkipPropInConstructor get no initializer; each remaining
         // member is initialized from its formal parameter.
         for (EvdatixType.Property property: obj.getPropertyList()) {
            if (shouldSkipPropInConstructor(obj, property)) {
               continue;
            }
            String dstName = getMemberName(property);
            String srcName = getFormalName(property);
            initList.add(dstName + "(" + srcName + ")");
         }
         if (baseObj instanceof EvdatixType.DataObject) {
            String baseArgs = join(getPropArgList(baseObj), ", ");
            // The base initializer goes to index 0 so it comes before the members, and it receives
            // the base's own argument list.
            initList.add(0, getQualifiedClassName(baseObj) + "(" + baseArgs + ")");
         }

         String declString = join(declList, ", ");
         prototype = className + "::" + simpleName + "(" + declString + ")";
         emitConstructor(prototype, initList);
         emitLine();
      }

      // Copy constructor
      emitLine(className, "::", simpleName, "(const ", simpleName, "& rhs)");
      indent();
      emitLine(": ", baseClassName, "(rhs)");
      for (EvdatixType.Property property: obj.getPropertyList()) {
         EvdatixType type = property.getType();
         String memberName = getMemberName(property);
         if (type.isSingleValue()) {
            emitLine(", ", memberName, "(rhs.", memberName, ")");
         } else {
            emitLine(", ", memberName, "(rhs.", memberName,
                     " ? ", "rhs.", memberName, "->_Clone() : NULL)");
         }
      }
      unindent();
      emitLine("{");
      emitLine("}");
      emitLine();

      // Destructor
      emitLine(className, "::", "~", simpleName, "()");
      emitLine("{");
      emitLine("}");
      emitLine();

      // Size method
      emitSizeMethod(obj);

      // IsEqual and DiffProperties method
      if (_emitDiffMethod ) {
        emitIsEqualMethod(obj);
        emitDiffPropertiesMethod(obj);
      }

      // Fault methods
      if (obj.isFault()) {
         emitFaultMethods(obj);
      }

      // Accessors and mutators
      for (EvdatixType.Property property: obj.getPropertyList()) {
         emitDataMethods(obj, property);
      }
   }

   /**
    * Writes a constructor with an empty body; a non-empty initializer list is joined with commas
    * onto one line after the prototype.
    */
   private void emitConstructor(String prototype, ArrayList<String> initList)
   {
      if (initList.isEmpty()) {
         emitLine(prototype);
         emitLine("{");
         emitLine("}");
      } else {
         emitLine(prototype, " :");
         indent();
         emitLine(join(initList, ","));
         unindent();
         emitLine("{");
         emitLine("}");
      }
   }

   /**
    * Writes out-of-line members for one property. Only arrays get an accessor here, returning the
    * member's Get(). Only multi-valued properties get a mutator. For arrays, the mutator clears
    * the existing array when given NULL instead of storing NULL.
    */
   private void emitDataMethods(EvdatixType.Object obj, EvdatixType.Property property) 
   {
      EvdatixType type = property.getType();
      String memberName = getMemberName(property);
      String paramTypeName = getInParamString(type);
      String returnTypeName = getPropertyReturnString(type);
      String className = getFullClassName(obj);

      if (type.isArray()) {
         emitLine(formatDecl(returnTypeName, className + "::" + 
                             property.getAccessor().getName()), "() const {");
         indent();
         emitLine("return ", memberName, ".Get();");
         unindent();
         emitLine("}");
      }

      if (!type.isSingleValue()) {
         emitLine("void");
         emitLine(className + "::" + property.getMutator().getName() + "(" +
                  formatDecl(paramTypeName, "val"), ")");
         emitLine("{");
         indent();

         if (type.isArray()) {
            emitLine("if (UNLIKELY(val == NULL)) {");
            indent();
            emitLine("if (NULL != ", memberName, ") {");
            indent();
            emitLine(memberName, "->Clear();");
            unindent();
            emitLine("}");
            unindent();
            emitLine("} else {");
            indent();
         }
         
         emitLine(memberName, " = val;");

         if (type.isArray()) {
            unindent();
            emitLine("}");
         }
   
         unindent();
         emitLine("}");
      }
   }
   
   /**
    * Defines METHOD_<NAME> string constants for every method, each holding the method's qualified
    * name; a method "reset" becomes METHOD_RESET. It recurses into nested managed objects, which
    * is why the caller starts only from top-level ones.
    */
   private void emitMethodNameConstants(EvdatixType.ManagedObject obj)
   {
      for (EvdatixType.Method method: obj.getMethodList()) {
         String methodName = method.getName();
         String className = getFullClassName(obj);

         emitLine("const char *", className, "::METHOD_", methodName.toUpperCase(),
                  " = ", qq(method.getQualifiedName()), ";");
      }

      for (EvdatixType.Object nestedObj: obj.getNestedList()) {
         if (nestedObj instanceof EvdatixType.ManagedObject) {
            emitMethodNameConstants((EvdatixType.ManagedObject) nestedObj);
         }
      }
   }   
   
   /**
    * Writes the stub constructor, destructor and one call body per method and property accessor,
    * then recurses into nested managed objects. The base object must be a ManagedObject, or the
    * cast throws ClassCastException. A builtin base makes the stub derive from the generic stub
    * implementation.
    */
   private void emitManagedObjectStubImpl(EvdatixType.ManagedObject obj)
   {
      EvdatixType.ManagedObject base = (EvdatixType.ManagedObject) obj.getBaseObject();
      String className = getFullStubName(obj);
      String simpleName = getStubName(obj);
      String baseImpl = isBuiltin(base) ? 
         "Vmomi::StubImpl" : getQualifiedStubName(base);

      emitLine(className, "::", simpleName,
               "(const std::string& id, StubAdapter *adapter, Vmomi::RequestContext *context) :");
      indent();
      emitLine(baseImpl, "(id, adapter, context) {}");
      unindent();
      emitLine(className, "::~", simpleName,
               "() {}");
      emitLine();

      // The ids count methods, then accessors, in the same order as the dispatch switch and the
      // method-object array slots; reordering either loop would call the wrong entry.
      int id = 0;
      for (EvdatixType.Method method: obj.getMethodList()) {
         emitStubMethod(obj, method, id);
         if (_emitAsyncStubMethods) {
            emitAsyncStubMethod(obj, method, id);
         }
         id++;
      }
      
      for (EvdatixType.Property property: obj.getPropertyListWithOverrides()) {
         emitStubMethod(obj, property.getAccessor(), id);
         if (_emitAsyncStubMethods) {
            emitAsyncStubMethod(obj, property.getAccessor(), id);
         }
         id++;
      }

      for (EvdatixType.Object nestedObj: obj.getNestedList()) {
         if (nestedObj instanceof EvdatixType.ManagedObject) {
            emitManagedObjectStubImpl((EvdatixType.ManagedObject) nestedObj);
         }
      }
   }

   /**
    * Writes the static s<prefix>StubFactory, which constructs this type's stub from an id, an
    * adapter and a request context; it is named in the ManagedTypeInfo struct.
    */
   private void emitStubFactory(EvdatixType.ManagedObject obj)
   {
      emitLine("static Stub *");
      emitLine("s" + formatPrefix(obj) +
               "StubFactory(const std::string& id, ::Vmomi::StubAdapter *adapter, Vmomi::RequestContext *context)");
      emitLine("{");
      emitLine("   return new ", getQualifiedStubName(obj), "(id, adapter, context);");
      emitLine("}");
      emitLine();
   }

   private void emitStubMethod(EvdatixType.ManagedObject obj, EvdatixType.Method method, int id)
   {
      emitStubMethodInt(obj, method, id, false);
   }

   private void emitAsyncStubMethod(EvdatixType.ManagedObject obj,
                                    EvdatixType.Method method,
                                    int id)
   {
      emitStubMethodInt(obj, method, id, true);
   }

   /**
    * Writes one stub method body. Each argument is boxed into _params in parameter order, and the
    * method object at slot id of this type's array is invoked. The async form starts the
    * invocation and returns without reading a result. The sync form checks or converts _resultObj
    * according to the effective return type.
    */
   private void emitStubMethodInt(EvdatixType.ManagedObject obj,
                                  EvdatixType.Method method,
                                  int id,
                                  boolean async)
   {
      emitMethodDef(method, getFullStubName(obj), async);
      emitLine("{");
      indent();
      if (!async) {
         emitLine("Ref<Any> _resultObj;");
      }
      // The vector is sized to the parameter count, so each boxed argument lands at its parameter
      // index.
      emitLine("RefVector<Any> _params(", "" + method.getParameterList().size(), ");");
      int paramId = 0;
      for (EvdatixType.Parameter param: method.getParameterList()) {
         emitBox(param.getType(), param.getName(), "_params[" + paramId++ + "]");
      }
      String methodRef = formatMethodObjects(obj) + "[" + id + "]";
      if (async) {
         emitLine("_StartInvoke_Task(", methodRef, ", ", "_params, ", "func, ", "si", ");");
      } else {
         emitLine("_Invoke_Task(", methodRef, ", ", "_params, ", "_resultObj", ");");
         EvdatixType returnType = method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
         // A void method must get back no result, which the generated assertion checks.
         if (returnType.isVoid()) {
            emitLine("VmacoreAssert(_resultObj == NULL);");
         } else if (returnType.isPrimitive() && !returnType.isArray()) {
            // Primitive results are narrowed into a local and returned by value; emitNarrowDecl
            // guards optional ones against a NULL result.
            emitNarrowDecl(returnType, "_resultObj", "_result");
            emitLine("return _result;");
         } else {
            // Other results are written to result, and a NULL array is replaced by an empty array
            // so callers get a non-null array.
            emitNarrow(returnType, "_resultObj", "result");
            if (returnType.isArray()) {
               emitLine("if (NULL == result) {");
               indent();
               emitLine("result = new ", getTypeString(returnType), "();");
               unindent();
               emitLine("}");
            }
         }
      }
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitNarrow(EvdatixType type, String src, String dst)
   {
      emitLine(dst, " = ", formatNarrow(type, src), ";");
   }
   
   /**
    * Declares dst, then assigns the narrowed value. For an optional primitive, the assignment runs
    * only when src is non-null, so a missing value leaves dst in its declared state.
    */
   private void emitNarrowDecl(EvdatixType type, String src, String dst)
   {
      emitLine(formatDecl(getDeclString(type), dst), ";");
      if (type.isOptional() &&
          type.isPrimitive() && !type.isArray()) { 
         emitLine("if (", src, " != NULL) {");
         indent();
      }
      emitLine(dst, " = ", formatNarrow(type, src), ";");
      if (type.isOptional() &&
          type.isPrimitive() && !type.isArray()) {
         unindent();
         emitLine("}");
      }
   }

   /**
    * Builds the expression that narrows an Any-typed value to the property's C++ type. Value types
    * narrow to Primitive<T>, then read GetValue, or to Array<T> for arrays. Object types narrow to
    * the class, to MoRef for managed references or Any for any-typed values, and are wrapped in
    * DataArray for arrays.
    */
   private String formatNarrow(EvdatixType type, String val) 
   {
      String narrowExpr = null;
      String typeName = null;
      String className = null;

      if (type.getObject() != null) {
         className = getQualifiedClassName(type.getObject());
      }

      if (type.isValue()) {
         typeName = type.isEnum() ? 
            className : (type.isLink() ? "Vmomi::String" : getTypeString(type.getTypeId()));
         if (type.isArray()) {
            typeName = formatTemplate("Vmomi::Array", typeName);
         } else {
            typeName = formatTemplate("Vmomi::Primitive", typeName);
         }
         narrowExpr = formatTemplate("NarrowToType", typeName) + "(" + val + ")";
         if (!type.isArray()) {
            narrowExpr += "->GetValue()";
         }
      } else {
         if (type.isManaged()) {
            className = "Vmomi::MoRef";
         } else if (type.isAny()) {
            className = "Vmomi::Any";
         }
         if (type.isArray()) {
            typeName = formatTemplate("Vmomi::DataArray", className);
         } else {
            typeName = className;
         }
         narrowExpr = formatTemplate("NarrowToType", typeName) + "(" + val + ")";
      }

      return narrowExpr;
   }
   
   /**
    * A void expression is emitted as a plain statement. An optional primitive is boxed only when
    * HasValue is true and becomes NULL otherwise. Everything else is assigned through formatBox.
    */
   private void emitBox(EvdatixType type, String expr, String var)
   {
      if (type.isVoid()) {
         emitLine(expr, ";");
      } else if (type.isOptional() &&
                 type.isPrimitive() && !type.isArray()) {
         // Optional primitive value - convert to a boxed type
         type = new EvdatixType(type.getTypeId(), type.getObject());
         emitLine(var, " = ", expr, ".HasValue() ? ", formatBox(type, expr), " : NULL;");
      } else {
         emitLine(var, " = ", formatBox(type, expr), ";");
      }
   }
   
   /**
    * Writes Throw and CreateException for a fault type, both wrapping this object in the fault's
    * nested Exception class.
    */
   private void emitFaultMethods(EvdatixType.DataObject fault)
   {
      String className = getFullClassName(fault);
      
      emitLine();
      emitLine("void");
      emitLine(className, "::Throw()");
      emitLine("{");
      indent();
      emitLine("throw ", className, "::Exception(this);");
      unindent();
      emitLine("}");

      emitLine();
      emitLine(className, "::Exception *");
      emitLine(className, "::CreateException()");
      emitLine("{");
      indent();
      emitLine("return new ", className, "::Exception(this);");
      unindent();
      emitLine("}");
   }

   /**
    * Single primitives are wrapped in a new Primitive<T>; arrays and objects are already
    * Any-compatible and pass through unchanged.
    */
   private String formatBox(EvdatixType type, String val)
   {
      if (type.isPrimitive() && !type.isArray()) {
         String cppType = getTypeString(type);
         return "new " + formatTemplate("Vmomi::Primitive", cppType) + "(" + val + ")";
      } else {
         return val;
      }
   }
   
   /**
    * Builds a five-field initializer of name, privilege id or NULL, type pointer, flags and
    * version name. The parameter sentinel uses the same layout with -1 flags.
    */
   private String formatTypeInit(String name, String privId, EvdatixType type, Class version)
   {
      String typeExpr = formatTypePtr(type);
      String flags = formatFlags(type);
      
      return "{" + qq(name) + ", " + 
         (privId != null ? qq(privId) : "NULL") + ", " +
         typeExpr + ", " + flags + ", " + qq(version.getName())+ "}";
   }
   
   private String formatTypeInit(EvdatixType.Parameter param)
   {
      if (param == null) {
         return "{NULL, NULL, NULL, -1, NULL}";
      } else {
         return formatTypeInit(param.getName(), param.getPrivilegeId(), param.getType(), param.getVersion());
      }
   }

   private String getHeaderFile(EvdatixType.Object obj) 
   {
      return getHeaderFile(obj, _hppDirectory);
   }

   /**
    * Collects dependency headers into a TreeSet, so each header appears once and in sorted order.
    */
   private TreeSet<String> findHeaderSet(ArrayList<EvdatixType.Object> objects) {
      TreeSet<String> headerSet = new TreeSet<String>();
      for (EvdatixType.Object obj: objects) {
         findHeaderSetInt(obj, headerSet);
      }
      return headerSet;
   }

   private void findHeaderSetInt(EvdatixType.Object obj, TreeSet<String> headerSet) {
      String dependHeader = getHeaderFile(obj);
      // Stopping at headers already collected keeps dependency cycles from recursing forever.
      // Builtins add no header, but their dependencies are still walked.
      if (headerSet.contains(dependHeader)) {
         return;
      }
      if (!isBuiltin(obj)) {
         headerSet.add(dependHeader);
      }
      for (EvdatixType.Object tobj: obj.getAllDependencies()) {
         findHeaderSetInt(tobj, headerSet);
      }
   }

   /**
    * Opens a file and writes, in order: the file header, the emitter define, the fixed and option
    * headers, the sorted dependency headers, and a using-namespace line.
    */
   private void beginImplFile(String filename, Set<String> includeSet)
   {
      beginFile(filename);

      emitFileHeader();
      // The define comes before every include, so the included headers see it.
      emitLine("#define VMOMI_EMITTER");
      for (String includeFile: _includeList) {
         emitLine("#include ", qq(includeFile));
      }
      emitLine();
      for (String includeFile: includeSet) {
         emitLine("#include ", qq(includeFile));
      }
      emitLine();
      emitLine("using namespace ", "Vmomi", ";");
      emitLine();
   }

   private void endImplFile()
   {
      // The namespace is reset to empty before the file ends, the same way each section switch
      // resets it before changing files.
      setNamespace("");
      endFile();
   }
   
}
