/*
 * Generates Java sources and a Spring bean context from a model of evdatix types. emitObjects
 * drives the run: it emits one annotation type per version, then each data object, enum and
 * managed object of the target service, then its Impl class, and finally context.xml. Generated
 * type names, version names and data-object implementation mappings are collected into the three
 * registry fields while the files are emitted. For that reason emitXmlConfigFile must run last.
 * setOptions must be called before emitObjects, because it sets _rootContext and the style flags
 * that every emit method reads. Nested types have no file of their own: they are written inline
 * into their container's open file, with an extra indent level.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import evdatix.DataObject;
import evdatix.DynamicData;
import evdatix.ManagedObject;
import evdatix.localizable;
import evdatix.service;
import evdatix.silent;
import evdatix.wsdlName;

/**
 * Builds all output through the inherited beginFile/emitLine/emitPartial/indent/unindent calls.
 * indent and unindent calls must stay balanced, because nested types are written into the same
 * stream as their container.
 */
public class JavaServerEmitter extends EvdatixEmitter
{
   /**
    * Option keys read by setOptions. The struct, moref and internal-version keys switch on only
    * for the exact string next to them, so any other value, or no value, leaves the default.
    */
   private static String DO_TYPE_OPTION = "java-do-type";
   private static String DO_TYPE_STRUCT = "struct";
   
   private static String MO_TYPE_OPTION = "java-mo-type";
   private static String HIDE_MOREF_OPTION = "java-hide-moref";
   private static String DO_PERSISTENCE_OPTION = "java-do-persistence";
   private static String HIDE_INTERNAL_VERSIONS = "java-hide-internal-versions";
   private static String HIDE_MOREF_TRUE = "true";
   private static String HIDE_INTERNAL_VERSIONS_TRUE = "true";
 
   /**
    * Prefix that maps built-in "evdatix." names into the core binding library. For example,
    * "evdatix.DynamicData" becomes CORE_BINDING_PACKAGE_NAME + "evdatix.DynamicData", and impl
    * names get "impl." inserted after the prefix.
    */
   private static final String CORE_BINDING_PACKAGE_NAME = "com.vmware.vim.binding.";

   /**
    * Text the generated toString prints instead of the value of a non-null secret primitive or
    * array property; a null value still prints as "null".
    */
   private static String SECRET_FIELD_VALUE = "(not shown)";
   
   private static final String KEY_PROP_NAME = "key";

   /**
    * Output roots fixed by the constructor: version and interface files go under "java/interface/"
    * and Impl classes under "java/impl/", each followed by the slash form of the wrapped package.
    */
   private String _javaVmomiPath;
   private String _interfacePath;
   private String _implPath;

   /**
    * _packagePrefix is prepended by wrapPackageName to every name that is not built in.
    * _rootContext is the dotted package whose directory receives context.xml; setOptions requires
    * it.
    */
   private String _packagePrefix;
   private String _rootContext;
   
   /**
    * Style flags. The constructor sets defaults for the struct and internal-version flags only;
    * setOptions sets all five, and _moType and _persistence stay null until it runs.
    */
   private boolean _structDataObjects;
   private MoTypeOption _moType;
   private PersistOption _persistence;
   private boolean _hideMoRef;
   private boolean _emitInternalVersions;
   
   private AnnotationProcessorEnvironment _env;
   
   private String _outputRoot;

   /**
    * Chooses which method forms managed-object interfaces get. ASYNC gives void methods whose last
    * parameter is a Future completion, SYNC gives plain returning methods, and BOTH emits the
    * async form followed by the sync form.
    */
   private enum MoTypeOption
   {
      SYNC, ASYNC, BOTH;

      /**
       * A missing option (null) means ASYNC. Matching ignores case, so "Both" selects BOTH. Any
       * other text throws IllegalArgumentException naming the option key and the three lower-case
       * choices.
       */
      public static MoTypeOption parse(String value)
      {
         if (value == null)
         {
            return ASYNC;
         }
         else if (MoTypeOption.SYNC.name().equalsIgnoreCase(value))
         {
            return SYNC;
         }
         else if (MoTypeOption.ASYNC.name().equalsIgnoreCase(value))
         {
            return ASYNC;
         }
         else if (MoTypeOption.BOTH.name().equalsIgnoreCase(value))
         {
            return BOTH;
         }
         else
         {
            throw new IllegalArgumentException(String.format(
               "For %1$s acceptable values are %2$s, %3$s and %4$s", MO_TYPE_OPTION,
               MoTypeOption.SYNC.name().toLowerCase(),
               MoTypeOption.ASYNC.name().toLowerCase(), MoTypeOption.BOTH.name()
                  .toLowerCase()));
         }
      }
   }

   /**
    * Chooses the persistence methods generated into data-object classes. EXTERNALIZE adds
    * Externalizable methods to every class. SERIALIZE adds writeObject/readObject only when hidden
    * managed references made some fields transient.
    */
   private enum PersistOption
   {
      EXTERNALIZE, SERIALIZE;

      /**
       * A missing option means SERIALIZE; case is ignored, and unknown text throws
       * IllegalArgumentException listing both accepted values.
       */
      public static PersistOption parse(String value)
      {
         if (value == null)
         {
            return SERIALIZE;
         }
         else if (PersistOption.EXTERNALIZE.name().equalsIgnoreCase(value))
         {
            return EXTERNALIZE;
         }
         else if (PersistOption.SERIALIZE.name().equalsIgnoreCase(value))
         {
            return SERIALIZE;
         }
         else
         {
            throw new IllegalArgumentException(String.format(
               "For %1$s acceptable values are %2$s and %3$s", DO_PERSISTENCE_OPTION,
               PersistOption.EXTERNALIZE.name().toLowerCase(), PersistOption.SERIALIZE
                  .name().toLowerCase()));
         }
      }
   }

   /**
    * Registries written into context.xml. _vmodltypes holds top-level generated type names and
    * _vmodlversions holds version names; both are sorted before output. _dataObjectDefaultImpl
    * maps each data object's '$'-separated name to its implementation class and is written in hash
    * order.
    */
   private ArrayList<String> _vmodltypes = new ArrayList<String>();
   private ArrayList<String> _vmodlversions = new ArrayList<String>();
   private Map<String, String> _dataObjectDefaultImpl = new HashMap<String, String>();

   /**
    * Only fixes paths and defaults. Nothing can be emitted correctly until setOptions has supplied
    * the root context and style options.
    */
   JavaServerEmitter(AnnotationProcessorEnvironment env, Filer filer, String packagePrefix)
      throws IOException
   {
      super(filer);
      this._packagePrefix = packagePrefix;
      this._outputRoot = "java/";
      this._javaVmomiPath = this._outputRoot;
      this._interfacePath = this._javaVmomiPath + "interface/";
      this._implPath = this._javaVmomiPath + "impl/";
      _env = env;
      _structDataObjects = false;
      _emitInternalVersions = true;
      setHideInternalDecls(false);
   }

   public void setOptions(Map<String, String> options)
   {
      // The root-context check runs first, so when it fails no other option is parsed or
      // validated.
      _rootContext = options.get("java-root-context");
      if (_rootContext == null)
      {
         throw new RuntimeException("java-root-context option required");
      }
      
      // Plain equals is case-sensitive here, unlike the two enum options: only "struct" selects
      // struct classes, while "Struct" leaves interfaces.
      _structDataObjects = DO_TYPE_STRUCT.equals(options.get(DO_TYPE_OPTION));
      _moType = MoTypeOption.parse(options.get(MO_TYPE_OPTION));
      _hideMoRef = HIDE_MOREF_TRUE.equals(options.get(HIDE_MOREF_OPTION));
      _persistence = PersistOption.parse(options.get(DO_PERSISTENCE_OPTION));
      // Internal versions stay on unless the option is exactly "true".
      _emitInternalVersions= !HIDE_INTERNAL_VERSIONS_TRUE.equals(options.get(HIDE_INTERNAL_VERSIONS));
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      // Versions are written before the objects that reference them through @versionClass.
      // Registry order does not matter, because both lists are sorted at the end.
      emitVersions();
      for (EvdatixType.Object obj : objects)
      {
         // Types declared in the bare "evdatix" package are built in and map onto the core binding
         // library, so no source is generated for them; objects of other services are skipped too.
         if (obj.getPackage().equals("evdatix"))
         {
            continue;
         }
         if (!this.getServiceUtil().isObjectFromTargetService(obj))
         {
            continue;
         }
         // emitObject must run before emitObjectImpl for each object, because emitDataObject fills
         // _dataObjectDefaultImpl with the Impl names that the Impl pass then creates.
         emitObject(obj);
         emitObjectImpl(obj);
      }

      // Runs after every object, so the sorted type and version lists and the implementation map
      // are complete when they are written.
      emitXmlConfigFile();
   }
   
   private void emitImport(String importPackage)
   {
      emitLine("import " + importPackage +";");
   }
   
   private void emitImportEvdatix()
   {
      // Every generated Java file imports the binding evdatix package wholesale. This is how bare
      // annotation names like @wsdlName and fallback types like DataObject or ManagedObject
      // resolve.
      emitImport("com.vmware.vim.binding.evdatix.*");
   }
   
   private void emitXmlConfigFile()
   {
      // For example, a root context "a.b" gives "java/interface/a/b/context.xml". The base
      // beginFile is called directly so the Java-style header line is not written: the XML
      // declaration has to be the first line of the file.
      String contextPath = _interfacePath + _rootContext.replace('.', '/') + "/context.xml";
      super.beginFile(contextPath);
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<beans xmlns=\"http://www.springframework.org/schema/beans\"");
      indent();
      emitLine("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      emitLine("xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd\">");
      unindent();
      emitLine("<bean name=\"context\" class=\"com.vmware.vim.vmomi.core.types.impl.EvdatixContextLoader\">");
      indent();
      // The loader bean gets hideMoRef only when the option is on. This matches the moRef-hiding
      // choices made in evdatixTypeName and the data-object fields.
      if(_hideMoRef)
      {
         emitLine("<property name=\"hideMoRef\" value=\"true\" />");
      }
      emitLine("<property name=\"evdatixTypeContext\">");
      indent();
      emitLine("<list>");
      indent();
      // Sorting makes the list independent of the order in which objects and versions were
      // emitted.
      Collections.sort(_vmodltypes);
      for (String type : _vmodltypes)
      {
         emitLine("<value>" + type + "</value>");
      }
      unindent();
      emitLine("</list>");
      unindent();
      emitLine("</property>");
      emitLine("<property name=\"evdatixDataObjects\">");
      indent();
      emitLine("<map>");
       indent();
      // The implementation map is a HashMap and is not sorted, so entry order can differ between
      // runs with different inputs.
      for (String object : _dataObjectDefaultImpl.keySet())
      {
         emitLine("<entry key=\"" + object + "\" value=\"" + _dataObjectDefaultImpl.get(object) + "\"/>");         
      }
      unindent();
      emitLine("</map>");      
      unindent();
      emitLine("</property>");
      emitLine("<property name=\"evdatixVersionContext\">");
      indent();
      emitLine("<list>");
      indent();
      Collections.sort(_vmodlversions);
      for (String ver : _vmodlversions)
      {
         emitLine("<value>" + ver + "</value>");
      }
      unindent();
      emitLine("</list>");
      unindent();
      emitLine("</property>");
      unindent();
      emitLine("</bean>");
      emitLine("</beans>");
      endFile();
   }

   private void emitVersion(Class<? extends Annotation> ver, boolean internal)
   {
      VersionUtil vutil = this.getVersionInfo();
      String packageName = ver.getPackage().getName();
      
      String wsdlNameValue = vutil.getWsdlName(ver);
      service svc = null;      
      // Any failure to find the service is swallowed. svc then stays null, which skips both the
      // namespace warning and the @service annotation.
      try
      {
         svc = this.getServiceUtil().getService(ver);
      }
      catch (Exception ex)
      {
      }
      if (internal)
      {
         packageName = packageName + ".internal";
         
      }
      // Only a @wsdlName written explicitly on the source version is compared with the service
      // namespace; a mismatch prints a warning and generation continues.
      if (svc != null && _env.getTypeDeclaration(ver.getName()).getAnnotation(wsdlName.class) != null
            && ! svc.namespace().equals(wsdlNameValue))
      {
         System.out.println(String.format(
                  "WARNING: Inconsistent version @wsdlName with the service namespace for %1$s.%2$s",
                  packageName, ver.getSimpleName()));
      }
      // For example, version class vim.version.V1 with prefix "p" gives package "p.vim.version",
      // file "java/interface/p/vim/version/V1.java" and registry entry "p.vim.version.V1"; the
      // internal variant lives in "p.vim.version.internal".
      String packagePath = wrapPackageName(packageName).replace('.', '/');
      _vmodlversions.add(wrapPackageName(packageName) + "." + ver.getSimpleName());
      beginFile(_interfacePath + packagePath + "/" + ver.getSimpleName() + ".java");
      emitLine("package ", wrapPackageName(packageName), ";");
      emitLine("import java.lang.annotation.*;");
      emitImportEvdatix();
      emitLine();
      if(vutil.getVersionId(ver) != null)
      {
         emitLine("@versionId(\"", vutil.getVersionId(ver), "\")");
      }
      if(vutil.getDisplayName(ver) != null)
      {
         emitLine("@displayName(\"", vutil.getDisplayName(ver), "\")");
      }
      if(wsdlNameValue != null && wsdlNameValue.length() > 0)
      {
          if (internal)
          {
              wsdlNameValue = "internal" + wsdlNameValue;
          }
         emitLine("@wsdlName(\"", wsdlNameValue, "\")");
      }
      if (internal)
      {
          emitLine("@internal");
      }
      
      if (vutil.getDirectParents(ver) != null)
      {
         // The parents are copied into a HashSet, so adding the version itself for the internal
         // variant leaves VersionUtil's collection untouched and drops duplicates. Entry order in
         // @compatible follows hash order.
         HashSet<Class> parents = new HashSet<Class>(vutil.getDirectParents(ver));
         if (internal)
         {
             parents.add(ver);
         }
         // An empty parent set emits no @compatible at all instead of an empty list.
         int length = parents.size();
         if (length > 0)
         {
            emitPartial("@compatible({");
            Object[] array = parents.toArray();
            for (int i = 0; i < length; i++)
            {
               Class clazz = (Class) array[i];
               // The parent's full class name is wrapped, so "vim.version.V0" becomes
               // "p.vim.version.V0.class". A parent in "evdatix." instead points into the core
               // binding package.
               emitPartial(wrapPackageName(clazz.getName()), ".class");
               if (i < length - 1)
               {
                  emitPartial(", ");
               }
            }
            emitLine("})");
         }
      }
      if (svc != null)
      {
         emitPartial("@service(name=\"");
         emitPartial(svc.name());
         emitPartial("\", namespace=\"");
         emitPartial(svc.namespace());
         emitLine("\")");
      }
      emitLine("@Documented");
      emitLine("@Retention(value=RetentionPolicy.RUNTIME)");
      emitLine("public @interface " + ver.getSimpleName() + " {}");
      endFile();
   }

   /**
    * Walks every known version but keeps only those for which isAncestor(target, ver) is true.
    * Versions in packages of the target service get a generated annotation, plus an internal twin
    * unless hidden; the rest are only registered.
    */
   private void emitVersions()
   {
      VersionUtil vutil = this.getVersionInfo();
      List<Class<? extends Annotation>> versions = vutil.getVersions();
      Class<? extends Annotation> target = vutil.getTargetVersion();
      for (Class<? extends Annotation> ver : versions)
      {
         if (!vutil.isAncestor(target, ver))
         {
            continue;
         }
         if (!ver.getPackage().getName().equals("evdatix")
               && this.getServiceUtil().isPackageFromTargetService(
                  ver.getPackage().getName()))
         {
            emitVersion(ver, false);
            if (_emitInternalVersions)
            {
                emitVersion(ver, true);
            }
            continue;
         }
         // Versions from evdatix or from another service are not generated, but they are still
         // registered in the context so the generated code can refer to them.
         _vmodlversions.add(wrapPackageName(ver.getName()));
      }
   }

   /**
    * Annotations derived from a property's type, in a fixed order: link, linkable, managed,
    * secret, then one collection marker. The collection marker is emitted as a whole line.
    */
   private void emitAnnotations(EvdatixType type)
   {
      if (type.isLink())
      {
         emitLine("@link");
         // The '$' separator yields the binary name of a nested class, for example
         // "p.vim.Outer$Inner", which is the form Class.forName accepts.
         emitLine("@linkType(\"", resolveClass(type.getObject(), '$'), "\")");
      }
      if (type.isLinkable())
      {
         emitLine("@linkable");
      }
      if (type.isManaged())
      {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(type), "\")");
      }
      if (type.isSecret())
      {
         emitLine("@secret");
      }
      emitCollectionAnnotations(type, false);
   }

   private void emitAnnotations(EvdatixType.Object obj)
   {
      emitLine("@versionClass(", wrapPackageName(obj.getVersion().getName()), ".class)");
      emitLine("@wsdlName(\"", obj.getWsdlName(), "\")");
      String className = obj.getQualifiedEvdatixType();
      TypeDeclaration decl = _env.getTypeDeclaration(className);
      if (decl != null)
      {
         if (decl.getAnnotation(Deprecated.class) != null)
         {
            emitLine("@Deprecated");
         }
      }
   }

   private void emitAnnotations(EvdatixType.ManagedProperty obj)
   {
      emitLine("@readonly ");
      emitLine("@name(\"", obj.getName(), "\")");
      
      if (obj.getPrivilegeId() != null) {
          emitLine("@privilege(\"", obj.getPrivilegeId(), "\") ");
      }
      
      emitLine("@versionClass(", wrapPackageName(obj.getVersion().getName()), ".class)");
      if (obj.getType().isOptional())
      {
         emitLine("@optional ");
      }
      if (obj.getType().isManaged())
      {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(obj.getType()), "\") ");
      }
      emitCollectionAnnotations(obj.getType(), false);
   }

   /**
    * Parameter annotations are emitted one per line. In the async form they precede the parameter
    * type on the same logical declaration.
    */
   private void emitAnnotations(EvdatixType.Parameter param)
   {
      emitLine("@name(\"", param.getName(), "\") ");
      emitLine("@versionClass(", wrapPackageName(param.getVersion().getName()),
         ".class)");
      if (param.getType().isOptional())
      {
         emitLine("@optional ");
      }
      if (param.getType().isManaged())
      {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(param.getType()),
            "\") ");
      }
      if (param.getPrivilegeId() != null)
      {
         emitLine("@privilege(\"", param.getPrivilegeId(), "\")");
      }
      if (param.getType().isSecret())
      {
         emitLine("@secret");
      }
      emitCollectionAnnotations(param.getType(), false);
   }

   private void emitAnnotations(EvdatixType.ManagedObject mo)
   {
      emitAnnotations((EvdatixType.Object) mo);
      if (mo.isSessionSpecific())
      {
         emitLine("@sessionSpecific");
      }
   }

   private void emitAnnotations(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      emitAnnotations(prop.getType());
      if (isOptionalProperty(prop.getType(), obj.getVersion(), prop.getVersion()))
      {
         emitLine("@optional");
      }
      emitLine("@versionClass(", wrapPackageName(prop.getVersion().getName()), ".class)");
      if (prop.getPrivilegeId() != null)
      {
         emitLine("@privilege(\"", prop.getPrivilegeId(), "\") ");
      }
      try
      {
         String className = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(className);
         if (decl != null)
         {
            Collection<FieldDeclaration> props = decl.getFields();
            for (Iterator iter = props.iterator(); iter.hasNext();)
            {
               FieldDeclaration aprop = (FieldDeclaration) iter.next();
               if (aprop.getSimpleName().equals(prop.getName()))
               {
                  if (aprop.getAnnotation(silent.class) != null)
                  {
                     emitLine("@silent");
                  }
                  if (aprop.getAnnotation(localizable.class) != null)
                  {
                     emitLine("@localizable");
                  }
                  if (aprop.getAnnotation(Deprecated.class) != null)
                  {
                     emitLine("@Deprecated");
                  }
                  return;
               }
            }
         }
      }
      catch (Exception e)
      {
         // TODO if we could not find the declaration for some internal type
      }
   }

   /**
    * Privilege choice is exclusive and ordered: an explicit privilege id, else "dynamic" for
    * dynamic privileges, else per-subclass privileges, which emit nothing when the map is null.
    */
   private void emitAnnotations(EvdatixType.Object obj, EvdatixType.Method method)
   {
      emitLine("@versionClass(", wrapPackageName(method.getVersion().getName()), ".class)");
      emitLine("@wsdlName(\"", method.getWsdlName(), "\")");
      
      if (method.getPrivilegeId() != null) {
          emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
      } else if (method.isDynamicPrivs()) {
          emitLine("@privilege(\"dynamic\")");
      } else {
          emitSubprivilege(method);
      }
      
      if (method.isTask())
      {
         emitLine("@task");
      }
      if (method.isInternal())
      {
         emitLine("@internal");
      }
      emitCollectionAnnotations(method.getReturnType(), false);

      // Faults are listed by wsdl name in fault-list order; two faults give @faults({"A", "B"}).
      // An empty or null list emits no annotation.
      ArrayList<EvdatixType.DataObject> faults = method.getFaultList();
      if (faults != null && faults.size() > 0)
      {
         boolean isFirst = true;
         emitPartial("@faults({");
         for (Iterator iter = faults.iterator(); iter.hasNext();)
         {
            EvdatixType.Object fault = (EvdatixType.DataObject) iter.next();
            if (!isFirst)
            {
               emitPartial(", ");
            }
            else
            {
               isFirst = false;
            }
            emitPartial("\"", fault.getWsdlName(), "\"");
         }
         emitLine("})");
      }

      try
      {
         String className = obj.getQualifiedEvdatixType();
         TypeDeclaration decl = _env.getTypeDeclaration(className);
         if (decl != null)
         {
            Collection<? extends MethodDeclaration> methods = decl.getMethods();
            for (Iterator iter = methods.iterator(); iter.hasNext();)
            {
               MethodDeclaration amethod = (MethodDeclaration) iter.next();
               if (amethod.getSimpleName().equals(method.getName()))
               {
                  if (amethod.getAnnotation(Deprecated.class) != null)
                  {
                     emitLine("@Deprecated");
                  }
                  return;
               }
            }
         }
      }
      catch (Exception e)
      {
         // TODO if we could not find the declaration for some internal type
      }
   }

   /**
    * A managed type with no specific object falls back to the built-in ManagedObject, which
    * wrapPackageName maps into the core binding package.
    */
   private String resolveManagedObjectType(EvdatixType type)
   {
      EvdatixType.Object obj = type.getObject();      
      if ( obj == null )
      {
          return wrapPackageName("evdatix.ManagedObject");
      }
     
      return resolveClass(type.getObject(), '$');
   }

   /**
    * Only data objects, enums and managed objects produce output; any other object kind is
    * ignored.
    */
   private void emitObject(EvdatixType.Object obj)
   {
       if (obj instanceof EvdatixType.DataObject)
      {
          emitDataObject((EvdatixType.DataObject)obj);
      }
      else if (obj instanceof EvdatixType.Enum)
      {
          emitEnumType((EvdatixType.Enum)obj);         
      }
      else if (obj instanceof EvdatixType.ManagedObject)
      {
         emitManagedObject((EvdatixType.ManagedObject) obj);
      }
   }

   /**
    * Enums have no Impl counterpart, so only data objects and managed objects reach the Impl
    * emitters.
    */
   private void emitObjectImpl(EvdatixType.Object obj)
   {
      if (obj instanceof EvdatixType.DataObject)
      {
         emitDataObjectImpl((EvdatixType.DataObject) obj);
      }
      else if (obj instanceof EvdatixType.ManagedObject)
      {
         emitManagedObjectImpl((EvdatixType.ManagedObject) obj);
      }
   }
   
   
   /**
    * Wraps the full package name with the user specified package prefix (and the built-in evdatix prefix).
    * @param packageName the full package name
    * @return
    */
   private String wrapPackageName(String packageName)
   {
      // Names starting with "evdatix." map into the core binding package; everything else gets the
      // user prefix. A bare "evdatix" does not match, so it gets the user prefix.
      if (isBuiltInEvdatixType(packageName))
      {
         // For example, "evdatix.DynamicData" becomes CORE_BINDING_PACKAGE_NAME +
         // "evdatix.DynamicData", with no user prefix added.
         return getBuiltInClassName(packageName);
      }
      else
      {
         // For example, "vim.vm.Config" with prefix "p" becomes "p.vim.vm.Config".
         return _packagePrefix + "." + packageName;
      }
   }
   
   
   /**
    * Wraps the full package name with user specified package prefix and the impl keyword.
    * @param packageName
    * @return
    */
   private String wrapImplPackageName(String packageName)
   {
      // Unlike wrapPackageName, this checks for "evdatix" with no dot, so any package starting with
      // those letters is treated as built in.
      if (packageName.startsWith("evdatix")) 
      {
          // built-in impls get put in their binding package
          return CORE_BINDING_PACKAGE_NAME + "impl." + packageName;
      }

       
      // For example, "vim.vm" with prefix "p" becomes "p.impl.vim.vm", which is the package of
      // every generated Impl class and of the paths under _implPath.
      return _packagePrefix + ".impl." + packageName;
   }

   /**
    * Returns true if the full package name belongs to one of the built-in evdatix types.
    * Built-in type packages start with "evdatix.", which is a reserved package prefix.
    * @param name the full name of the java class
    * @return
    */
   private boolean isBuiltInEvdatixType(String name)
   {
      return name.startsWith("evdatix.");
   }

   /**
    * Tells the user types to use the binding library evdatix class instead of user types defined in evdatix.
    * @param name
    * @return
    */
   private String getBuiltInClassName(String name)
   {
      if (isBuiltInEvdatixType(name))
      {
         return CORE_BINDING_PACKAGE_NAME + name;
      }
      else
      {
         return name;
      }
   }
   
   /**
    * Built-in names map to the Impl class in the binding impl package, so "evdatix.X" becomes
    * CORE_BINDING_PACKAGE_NAME + "impl.evdatix.XImpl". Other names are returned unchanged, without
    * the user prefix.
    */
   private String getBuiltInClassImpl(String name)
   {
      if (isBuiltInEvdatixType(name))
      {
         return CORE_BINDING_PACKAGE_NAME + "impl." + name + "Impl";
      }
      else
      {
         return name;
      }
   }

   /**
    * A top-level enum gets its own interface file and a registry entry. A nested enum is written
    * inline into its container's open file as a static member, one indent deeper. The matching
    * unindent at the end keeps the container's indentation intact.
    */
   private void emitEnumType(EvdatixType.Enum obj)
   {
      if (!shouldGenerateFor(obj))
      {
         return;
      }
      EvdatixType.Object container = obj.getContainer();

      String staticPrefix = "";
      if (container == null)
      {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/" + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
      }
      else
      {
         staticPrefix = " static";
         indent();
         emitLine(); 
      }

      emitComments(obj.getComment());
      emitAnnotations(obj);
      emitPartial("public" + staticPrefix + " enum ", obj.getClassName());

      if (obj.getBaseObject() != null)
      {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", name);
      }
      emitLine(" {");
      indent();

      // Every constant is followed by a comma, including the last one; Java accepts a trailing
      // comma in an enum constant list.
      for(String value : obj.getValueList())
      {
         String comment = obj.getComment(value);
         emitComments(comment);
         emitLine(value + ",");
      }
      unindent();
      emitLine("}");
      emitLine();
      
      if (container == null)
      {
         endFile();
      }
      else
      {
         unindent();
         emitLine(); 
      }
   }

   /**
    * Builds the Future type of an async completion parameter. For example, void gives
    * Future<Void>, a scalar int gives Future<Integer> because type arguments must be reference
    * types, int[] stays Future<int[]>, and a data type gives Future of its wrapped name.
    */
   private String getCompletionType(EvdatixType specialization)
   {
      StringBuilder builder = new StringBuilder();
      builder.append("com.vmware.vim.vmomi.core.Future<");
      if (specialization.isVoid())
      {
         builder.append("Void");
      }
      else if (specialization.isPrimitive() && ! specialization.isArray())
      {
         builder.append(getPrimitiveParam(specialization));
      }
      else
      {
         builder.append(evdatixTypeName(specialization));
      }
      return builder.append('>').toString();
   }

   private void emitManagedProperty(EvdatixType.ManagedProperty prop)
   {
      EvdatixType type = prop.getType();
      String accessor = getAccessorPrefix(prop, type.isOptional());
      if (_moType != MoTypeOption.SYNC)
      {
         emitAnnotations(prop);
         emitPartial("public void ");
         emitPartial(accessor, capitalize(prop.getName()), "(");
         if (type.isOptional())
         {
            emitPartial("@optional ");
         }
         if (type.isManaged())
         {
            emitPartial("@managedObjectType(\"", resolveManagedObjectType(type), "\") ");
         }
         if (type.isSecret())
         {
            emitPartial("@secret ");
         }
         emitPartial(getCompletionType(type));
         emitLine(" _f);");
      }
      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH)
      {
         emitLine();
         if (_moType == MoTypeOption.SYNC)
         {
            emitAnnotations(prop);
         }
         else
         {
            emitLine("@name(\"", prop.getName(), "\")");
         }
         emitPartial("public ");
         // Optional scalar primitives are boxed so that null can stand for an absent value; for
         // example, an optional int is returned as Integer.
         if (type.isOptional()
                 && type.isPrimitive() && !type.isArray())
         {
            emitPartial(getPrimitiveParam(type));
         }
         else
         {
            emitPartial(evdatixTypeName(type));
         }
         emitPartial(" ", accessor, capitalize(prop.getName()));
         emitLine("();");
      }
   }

   private void emitSyncMethod(EvdatixType.ManagedObject obj, EvdatixType.Method method)
   {
      // Sync call for the method
      if (_moType == MoTypeOption.SYNC)
      {
         emitComments(method.getComment());
         emitAnnotations(obj, method);
      }
      else
      {
         emitLine("@wsdlName(\"", method.getWsdlName(), "\")");
      }
      EvdatixType returnType =
              (method.isTask()) ? EvdatixType.Method.taskReturnType() : method.getReturnType();
      if (returnType.isOptional())
      {
         emitLine("@optional");
      }
      if (returnType.isSecret())
      {
         emitLine("@secret");
      }
      if (returnType.isManaged())
      {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(returnType) ,"\")");
      }
      emitPartial("public ");
      if (returnType.isOptional()
              && returnType.isPrimitive() && !returnType.isArray())
      {
        emitPartial(getPrimitiveParam(returnType));
      }
      else
      {
         emitPartial(evdatixTypeName(returnType));
      }
      emitPartial(" ", method.getName(), "(");
      ArrayList<EvdatixType.Parameter> params = method.getParameterList();
      // Commas are written only between parameters that are actually emitted, so a filtered first
      // parameter leaves no leading comma.
      boolean first = true;
      for (int i = 0, paramsize = params.size(); i < paramsize; i++)
      {
         EvdatixType.Parameter param = params.get(i);
         if (!shouldGenerateFor(param))
         {
            continue;
         }
         if (first)
         {
            first = false;
         }
         else
         {
            emitPartial(", ");
         }
         if (_moType == MoTypeOption.SYNC)
         {
            emitAnnotations(param);
         }
         EvdatixType paramType = param.getType();
         if (paramType.isOptional()
                 && paramType.isPrimitive() && !paramType.isArray())
         {
            emitPartial(getPrimitiveParam(paramType));
         }
         else
         {
            emitPartial(evdatixTypeName(paramType));
         }
         emitPartial(" ");
         emitPartial(param.getName());
      }
      emitPartial(")");

      // The throws clause goes on its own indented line; two faults give "throws p.x.A, p.x.B;"
      // using the wrapped qualified fault names.
      ArrayList<EvdatixType.DataObject> faults = method.getFaultList();
      if (faults != null && faults.size() > 0)
      {
         boolean isFirst = true;
         emitLine();
         indent();
         emitPartial("throws ");

         for (Iterator iter = faults.iterator(); iter.hasNext();)
         {
            EvdatixType.Object fault = (EvdatixType.DataObject) iter.next();
            if (!isFirst)
            {
               emitPartial(", ");
            }
            else
            {
               isFirst = false;
            }
            String faultName = wrapPackageName(fault.getQualifiedEvdatixType());
            emitPartial(faultName);
         }
         emitLine(";");
         unindent();
      }
      else
      {
         emitLine(";");
      }
      emitLine();
   }

   /**
    * Generates the ManagedObject interface, e.g. ServiceInstance
    * @param obj
    */
   private void emitManagedObject(EvdatixType.ManagedObject obj)
   {
      if (!shouldGenerateFor(obj))
      {
         return;
      }

      EvdatixType.Object container = obj.getContainer();

      // Top-level managed objects open their own interface file and are registered for
      // context.xml. Nested ones are written into the container's stream one level deeper.
      if (container == null)
      {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/" + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      }
      else
      {
         indent();
         emitLine();
      }

      emitComments(obj.getComment());
      // The @managed marker comes before the common annotations so that each managed-object
      // interface starts with it.
      emitLine("@managed");
      emitAnnotations(obj);
      emitPartial("public interface ", obj.getClassName());
      if (obj.getBaseObject() != null)
      {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         emitLine(" extends ", name);
      }
      emitLine("{");
      indent();

      // emit all contained values first
      for (EvdatixType.Object nestedObj : obj.getNestedList())
      {
         emitObject(nestedObj);
         emitLine();
      }

      // emit the properties for this class
      for (EvdatixType.Property property : obj.getPropertyList())
      {
                 // Every property of a managed object is cast to ManagedProperty, so the model
                 // must supply only that subtype here or a ClassCastException stops generation.
                 emitManagedProperty((EvdatixType.ManagedProperty) property);
         emitLine();
      }

      // now all the methods
      for (EvdatixType.Method method : obj.getMethodList())
      {
         if (!shouldGenerateFor(obj, method))
         {
            continue;
         }
         // The async form puts each parameter on its own line ending in ", " so that the Future
         // completion parameter comes last. For example, foo(int a) becomes "public void foo(int
         // a, Future<...> _f);".
         if (_moType != MoTypeOption.SYNC)
         {
            // Async call for the method
            emitComments(method.getComment());
            emitAnnotations(obj, method);
            emitPartial("public void");
            emitLine(" ", method.getName(), "(");
            ArrayList<EvdatixType.Parameter> params = method.getParameterList();
            indent();
            for (int i = 0, paramsize = params.size(); i < paramsize; i++)
            {
               EvdatixType.Parameter param = params.get(i);
               if (!shouldGenerateFor(param))
               {
                  continue;
               }
               emitAnnotations(param);
               EvdatixType paramType = param.getType();
               if (paramType.isOptional()
                       && paramType.isPrimitive() && !paramType.isArray())
               {
                  emitPartial(getPrimitiveParam(paramType));
               }
               else
               {
                  emitPartial(evdatixTypeName(paramType));
               }
               emitPartial(" ");
               emitPartial(param.getName());
               emitLine(", ");
            }

            EvdatixType returnType =
                    (method.isTask()) ? EvdatixType.Method.taskReturnType() : method
                       .getReturnType();
            if (returnType.isOptional())
            {
               emitPartial("@optional ");
            }
            if (returnType.isManaged())
            {
               emitPartial("@managedObjectType(\"", resolveManagedObjectType(returnType), "\") ");
            }
            if (returnType.isSecret())
            {
               emitPartial("@secret ");
            }
            // The return type's collection marker is placed inline before the completion
            // parameter, because the return value arrives through the Future.
            emitCollectionAnnotations(returnType, false);
            emitPartial(getCompletionType(returnType));
            emitLine(" _f);");
            unindent();
            emitLine();
         }
         if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH)
         {
            emitSyncMethod(obj, method);
         }
      }

      unindent();
      emitLine("}");

      if (container == null)
      {
         endFile();
      }
      else
      {
         unindent();
         emitLine(); 
      }
   }

   /**
    * Produces a holder class "<Name>_Impl" that only contains the Impl classes of the managed
    * object's nested types. It is skipped in struct mode, where data objects are concrete classes
    * themselves, and skipped when there is nothing nested. For example, Foo in package vim with
    * prefix p gives "java/impl/p/impl/vim/Foo_Impl.java".
    */
   private void emitManagedObjectImpl(EvdatixType.ManagedObject obj)
   {
      if (!shouldGenerateFor(obj))
      {
         return;
      }
      
      if (_structDataObjects)
      {
          return;
      }
      
      // do not generate the class if there are no nested classes.
      if (obj.getNestedList().isEmpty())
      {
         return;
      }
      
      EvdatixType.Object container = obj.getContainer();

      if (container == null)
      {
         String packagePath = wrapImplPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _implPath + packagePath + "/" + obj.getClassName()
                               + "_Impl.java";
         beginFile(fullFileName);
         emitLine("// This class does NOT implement the ManagedObject,");
         emitLine("// only the nested types defined by the ManagedObject");
         emitLine("package ", wrapImplPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      }
      else
      {
         indent();
         emitLine();
      }


      // The "_Impl" suffix matches the name resolveImplClass builds when a managed object contains
      // a type, so references to nested Impl classes resolve.
      emitLine("public class ", obj.getClassName(), "_Impl");
      emitLine("{");
      indent();

      // emit all contained values first
      for (EvdatixType.Object nestedObj : obj.getNestedList())
      {
         emitObjectImpl(nestedObj);
         emitLine();
      }

      unindent();
      emitLine("}");

      if (container == null)
      {
         endFile();
      }
      else
      {
         unindent();
         emitLine(); 
      }
   }

   /**
    * Writes the concrete class behind a data-object interface. Faults are already concrete
    * classes, so they get only a holder FooImpl around their nested Impl classes, or nothing if
    * none are nested. Everything is skipped in struct mode. Otherwise the class extends the base's
    * Impl, implements the interface, and adds constructors, fields and accessors, toString and
    * persistence methods.
    */
   private void emitDataObjectImpl(EvdatixType.DataObject obj)
   {
      // Fault classes with no nested values in them do not need to be impl'd.
      if (obj.isFault() && obj.getNestedList().size() == 0)
      {
         return;
      }
      
      if (!shouldGenerateFor(obj))
      {
         return;
      }
      
      if (_structDataObjects)
      {
          return;
      }
      
      // A nested Impl class is static so that it can be created without an instance of its
      // container.
      EvdatixType.Object container = obj.getContainer();
      String staticPrefix = "";
      if (container == null)
      {
         String packagePath = wrapImplPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _implPath + packagePath + "/" + obj.getClassName()
                               + "Impl.java";
         beginFile(fullFileName);
         emitLine("package ", wrapImplPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      }
      else
      {
          staticPrefix = "static ";
          indent();
          emitLine();
      }

      if (obj.isFault())
      {
         emitPartial("public ", staticPrefix, "class ", obj.getClassName(), "Impl {");
         indent();

         // emit all contained values first
         for (EvdatixType.Object nestedObj : obj.getNestedList())
         {
            emitObjectImpl(nestedObj);
            emitLine();
         }

         unindent();
         emitLine("}");

         if (container == null)
         {
            endFile();
         }
         else
         {
            unindent();
            emitLine(); 
         }
         return;
      }

      emitPartial("public ", staticPrefix, "class ", obj.getClassName(), "Impl");
      if (obj.getBaseObject() != null)
      {
         // For example, base vim.Base gives "p.impl.vim.BaseImpl", and the built-in DynamicData
         // base gives the binding package's DynamicDataImpl.
         emitLine(" extends ", resolveImplClass(obj.getBaseObject(), '.'));
      }
      emitLine("   implements ", wrapPackageName(obj.getQualifiedEvdatixType()));
      emitLine("{");
      indent();

      emitDataObjectCtors(obj);
      emitSerialUID();
      
      // emit all contained values first
      for (EvdatixType.Object nestedObj : obj.getNestedList())
      {
         emitObjectImpl(nestedObj);
         emitLine();
      }

      Map<String, EvdatixType> managedProperties = new HashMap<String, EvdatixType>();
      // emit the properties for this class
      for (EvdatixType.Property property : obj.getPropertyList())
      {
         if (!shouldGenerateFor(obj, property))
         {
            continue;
         }
         String propType = resolvePropertyType(property, obj);
         EvdatixType type = property.getType();
         String accessor = getAccessorPrefix(property, type.isOptional());
         String propName = property.getName();
         String getterBody = null;
         String setterBody = null;
         String modifier = null;
         String transientKeyword = "";
         // With moRef hiding, managed fields hold the object itself, so they are made transient
         // and recorded. The serialization methods then write and read references in their place.
         if (_hideMoRef && type.isManaged())
         {
            transientKeyword = "transient ";
            managedProperties.put(propName, type);
         }
         emitLine("private ", transientKeyword, propType, " ", propName, ";");
         // non-fault class properties
         getterBody = "{ return " + propName + "; }";
         setterBody = "{ this." + propName + " = " + propName + "; }";
         modifier = "public ";

         emitLine(modifier, propType, " ", EmitterUtils.uncapitalize(accessor), capitalize(propName), "() ",
                     getterBody);
         emitLine();
         // propType is "Boolean" only for boxed optional booleans. Those get both isFoo and
         // getFoo, matching the pair declared on the interface, while a primitive boolean keeps
         // only isFoo.
         boolean emitBothBooleanGetters = propType.equals("Boolean");
         if (emitBothBooleanGetters)
         {
            emitLine(modifier, propType, " ", EmitterUtils.uncapitalize("get"), capitalize(propName), "() ",
                    getterBody);
            emitLine();
         }
         emitLine("public void set" + capitalize(propName) + "(" + propType + " " + propName
                  + ") ", setterBody);
         emitLine();
      }

      emitLine();
      emitToString(obj);

      emitLine();
      emitPersistenceMethods(managedProperties, obj);

      emitLine();
      unindent();
      emitLine("}");
      emitLine();

      if (container == null)
      {
         endFile();
      }
      else
      {
         unindent();
         emitLine(); 
      }
   }

   /**
    * SERIALIZE emits custom methods only when there are hidden managed fields to translate.
    * EXTERNALIZE always emits the Externalizable methods, whether or not there are managed fields.
    */
   private void emitPersistenceMethods(Map<String, EvdatixType> managedProperties,
                                       EvdatixType.DataObject obj)
   {
      if (managedProperties.size() > 0 && _persistence == PersistOption.SERIALIZE)
      {
         emitSerializableMethods(managedProperties);
      }
      else if (_persistence == PersistOption.EXTERNALIZE)
      {
         emitExternalizableMethods(obj);
      }
   }

   /**
    * The generated readExternal stores the unmarshalled object in tmp, and readResolve returns it,
    * so deserialization yields that object instead of the empty instance the stream created. The
    * streams are cast to the XML stream types, so other streams throw ClassCastException.
    */
   private void emitExternalizableMethods(EvdatixType.DataObject obj)
   {
      String clazz = "";
      
      if (_structDataObjects || obj.isFault())
      {
         // Structs and faults are their own classes; otherwise tmp has the Impl type, since that
         // is the class that carries these methods.
         clazz = resolveClass(obj, '.');
      }
      else
      {
         clazz = resolveImplClass(obj, '.');
      }
      
      emitLine("private ", clazz, " tmp = null;");
      emitLine("public void readExternal(java.io.ObjectInput in)");
      emitLine("{");
      indent();
      emitLine("tmp = (", clazz, ")((com.vmware.vim.vmomi.core.serialize.XmlObjectInput)in).unmarshal();");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("public Object readResolve() throws java.io.ObjectStreamException");
      emitLine("{");
      indent();
      emitLine("return tmp;");
      unindent();
      emitLine("}");
      emitLine();
      emitLine("public void writeExternal(java.io.ObjectOutput out)");
      emitLine("{");
      indent();
      emitLine("((com.vmware.vim.vmomi.core.serialize.XmlObjectOutput)out).marshal(this);");
      unindent();
      emitLine("}");
   }

   /**
    * The generated writeObject first writes the non-transient fields, then, for each managed
    * field, its reference or null. readObject reads them back in the same order. Both loops
    * iterate the same keySet of the same map, which keeps the write order and the read order
    * aligned.
    */
   private void emitSerializableMethods(Map<String, EvdatixType> managedProperties)
   {
      emitLine("private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException");
      emitLine("{");
      indent();
      emitLine("stream.defaultWriteObject();");
      // A flag makes sure the moRefs local is declared only once, even when several array
      // properties are written.
      boolean emitMoRefArrayDecl = true;
      for (String p : managedProperties.keySet())
      {
         if (managedProperties.get(p).isArray())
         {
            if (emitMoRefArrayDecl) {
               // Values are only assigned during serialization, so moRefs
               // never needs to be initialized
               emitLine("ManagedObjectReference[] moRefs = null;");
               emitMoRefArrayDecl = false;
            }
            emitLine("if (", p, " == null) {");
            indent();
            emitLine("stream.writeObject(null);");
            unindent();
            emitLine("} else {");
            indent();
            emitLine("moRefs = new ManagedObjectReference[", p, ".length];");
            emitLine("for (int i = 0; i < ", p, ".length; i++) {");
            indent();
            // Each array element becomes its reference, and null elements stay null, so the array
            // keeps its length and positions.
            emitLine("moRefs[i] = (", p, "[i] == null)?null:", p, "[i]._getRef();");
            unindent();
            emitLine("}");
            emitLine("stream.writeObject(moRefs);");
            unindent();
            emitLine("}");
         }
         else
         {
            // A scalar managed field is written as its reference, or as null when unset.
            emitLine("stream.writeObject((", p, " == null)?null:", p, "._getRef());");
         }
      }
      unindent();
      emitLine("}");
      emitLine();
      emitLine("private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException");
      emitLine("{");
      indent();
      emitLine("stream.defaultReadObject();");
      // References are turned back into objects only when the input stream is a MoRefResolver; the
      // whole resolution block sits inside that check.
      emitLine("if (stream instanceof com.vmware.vim.vmomi.core.serialize.MoRefResolver) {");
      indent();
      // Separate flags declare the scalar moRef and the array moRefs at most once each within the
      // generated readObject.
      boolean emitMoRefDecl = true;
      emitMoRefArrayDecl = true;
      for (String p : managedProperties.keySet()) {
          String evdatixTypeName = evdatixTypeName(managedProperties.get(p));
         if (managedProperties.get(p).isArray())
         {
            if (emitMoRefArrayDecl) {
               // Values are only assigned during deserialization, so moRefs
               // never needs to be initialized
               emitLine("ManagedObjectReference[] moRefs = null;");
               emitMoRefArrayDecl = false;
            }
            emitLine("moRefs = (ManagedObjectReference[])stream.readObject();");
            emitLine("if (moRefs != null) {");
            indent();
            // Removes the trailing "[]" so the element type can be allocated; for example,
            // "p.vim.Foo[]" gives "new p.vim.Foo[moRefs.length]".
            String arrayElementType =
                  evdatixTypeName.substring(0, evdatixTypeName.length()
                        - "[]".length());
            emitLine(p, " = new ", arrayElementType, "[moRefs.length];");
            emitLine("for (int i = 0; i < moRefs.length; i++) {");
            indent();
            emitResolve("moRefs[i]", p + "[i]", arrayElementType);
            unindent();
            emitLine("}");
            unindent();
            emitLine("}");
         } else {
            if (emitMoRefDecl) {
               // Values are only assigned during deserialization, so moRefs
               // never needs to be initialized
               emitLine("ManagedObjectReference moRef = null;");
               emitMoRefDecl = false;
            }
            emitLine("moRef = (ManagedObjectReference)stream.readObject();");
            emitResolve("moRef", p, evdatixTypeName);
         }
      }
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
   }

   /**
    * Emits a null-preserving resolve: a null reference yields a null field, and anything else is
    * resolved through the stream and cast to the field type.
    */
   private void emitResolve(String moRefField, String moField, String cast) {
      emitLine("if (", moRefField, " == null) {");
      indent();
      emitLine(moField, " = null;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine(moField, " = (", cast, ")", "((com.vmware.vim.vmomi.core.serialize.MoRefResolver)stream).resolve(", moRefField, ");");
      unindent();
      emitLine("}");
   }
   
   /**
    * Faults inherit faultCause and faultMessage, so these two are left out of every generated
    * fault constructor parameter list.
    */
   private boolean shouldSkipPropertyInCtor(boolean isFault, EvdatixType.Property p)
   {
      return isFault && (p.getName().equals("faultCause") || p.getName().equals("faultMessage"));
   }

   /**
    * Collects obj and its ancestors up to, but not including, DynamicData, then reverses them so
    * the root comes first. A no-arg constructor is always written. A full constructor follows if
    * any property remains after filtering. For example, with A(x) and B(y) extending A, B gets
    * B(x, y) { super(x); this.y = y; }.
    */
   private void emitDataObjectCtors(EvdatixType.DataObject obj)
   {
      List<EvdatixType.DataObject> hierarchy = new ArrayList<EvdatixType.DataObject>();

      // Each base in the chain is cast to DataObject, so every ancestor must be a data object
      // until null or DynamicData ends the walk.
      for(
        EvdatixType.DataObject currentObject = obj;
        currentObject != null && !currentObject.getQualifiedEvdatixType().equals(DynamicData.class.getName());
        currentObject = (EvdatixType.DataObject) currentObject.getBaseObject()
        )
      {
          hierarchy.add(currentObject);
      }

      Collections.reverse(hierarchy);

      String clazz = "";

      // Structs and faults hold their constructors in the class emitted by emitDataObject;
      // interface-mode objects hold them in the Impl class, hence the suffix.
      if (_structDataObjects || obj.isFault())
      {
         clazz = obj.getClassName();
      }
      else
      {
         clazz = obj.getClassName() + "Impl";
      }

      emitLine("public ", clazz, "() { }");

      List<EvdatixType.Property> properties = null;
      boolean ctorOpened = false;
      boolean emitComma = false;

      for (EvdatixType.DataObject o : hierarchy)
      {
         properties = o.getPropertyList();
         for (EvdatixType.Property p : properties)
         {
            // Fault objects never take faultCause or faultMessage as constructor parameters, and
            // no object takes a property it does not declare (shouldGenerateFor); the same rule
            // applies in all three loops.
            if (shouldSkipPropertyInCtor(o.isFault(), p) || !shouldGenerateFor(o, p))
            {
               continue;
            }

            if (!ctorOpened)
            {
               emitLine();
               emitLine("public ", clazz, "(");
               indent();
               ctorOpened = true;
            }


            if (!emitComma)
            {
               emitComma = true;
            }
            else
            {
               emitLine(",");
            }

            // Each type is resolved against obj, the class being generated, not against the
            // ancestor o that declares the property.
            String propType = resolvePropertyType(p, obj);
            emitPartial(propType, " ", p.getName());
         }
      }

      if (ctorOpened)
      {
         emitLine(") {");
         emitLine();

         // Call the ctor of the immediate parent with properties from all its parents
         if (hierarchy.size() > 1)
         {
            // The parent's constructor was generated by this same method from a root-first prefix
            // of this hierarchy with the same filters. Listing the ancestors' properties in that
            // order therefore matches its parameter list.
            emitPartial("super(");

            boolean justOpened = true;
            for (int i = 0; i < hierarchy.size() - 1; i++)
            {
               properties = hierarchy.get(i).getPropertyList();
               boolean classIsFault = hierarchy.get(i).isFault();

               for (EvdatixType.Property p : properties)
               {
                  if (shouldSkipPropertyInCtor(classIsFault, p) || !shouldGenerateFor(hierarchy.get(i), p))
                  {
                      continue;
                  }

                  if (justOpened)
                  {
                     indent();
                     justOpened = false;
                  }
                  else
                  {
                     emitLine(",");
                  }

                  emitPartial(p.getName());
               }
            }

            emitLine(");");

            // The extra indent is opened only when the first argument is written, so it is undone
            // only in that case.
            if (!justOpened)
            {
               unindent();
            }

         }
         properties = obj.getPropertyList();
         for (EvdatixType.Property p : properties)
         {
            if (shouldSkipPropertyInCtor(obj.isFault(), p) || !shouldGenerateFor(obj, p))
            {
               continue;
            }

            emitLine("this.", p.getName(), " = ", p.getName(), ";");
         }


         unindent();
         emitLine("}");
         emitLine();
      }
   }

   /**
    * The generated toString reserves 40 characters per property, so 5 properties give capacity
    * 200. It prints the class name and then each generated property. Primitives and arrays are
    * printed directly, with secret ones masked; other objects print as class@hash instead of their
    * contents. A class with a base appends the inherited toString after "inherited from".
    */
   private void emitToString(EvdatixType.DataObject obj)
   {
      emitLine("public String toString() {");
      indent();

      int numberProps = obj.getPropertyList().size();
      emitLine("StringBuilder objString = new StringBuilder(" + numberProps * 40 + ");");
      emitLine();

      String clazz = "";
      
      if (_structDataObjects || obj.isFault())
      {
          // Structs and faults print their own class name; interface-mode data print the Impl
          // class name, since that is where this method is emitted.
          clazz = resolveClass(obj, '.');
      }
      else
      {
          clazz = resolveImplClass(obj, '.');
      }
      emitLine("objString.append(\"" + clazz + "\");");
      emitLine("objString.append(\":\\n\");");

      for (int i = 0; i < numberProps; i++)
      {
         EvdatixType.Property property = obj.getPropertyList().get(i);
         if (!shouldGenerateFor(obj, property))
         {
            continue;
         }
         EvdatixType type = property.getType();
         emitLine("objString.append(\"" + property.getName() + " = \");");

         if (type.isPrimitive() || type.isArray())
         {
            if (!type.isSecret())
            {
               emitLine("objString.append(this." + property.getName() + ");");
            }
            else
            {
               emitLine("if (this." + property.getName() + " == null) {");
               indent();
               emitLine("objString.append(\"null\");");
               unindent();
               emitLine("} else {");
               indent();
               emitLine("objString.append(\""+ SECRET_FIELD_VALUE + "\");");
               unindent();
               emitLine("}");
            }
         }
         else
         {
            emitLine("if (this." + property.getName() + " == null) {");
            indent();
            emitLine("objString.append(\"null\");");
            unindent();
            emitLine("} else {");
            indent();
            emitLine("objString.append(this." + property.getName() + ".getClass().getName());");
            emitLine("objString.append(\"@\");");
            emitLine("objString.append(Integer.toHexString(this." + property.getName() + ".hashCode()));");
            unindent();
            emitLine("}");
         }
         // The separator is decided by index in the full property list, so it is written after
         // every property except the one in the last list position.
         if (i < numberProps - 1)
         {
            emitLine("objString.append(\",\\n\");");
         }
      }

      if (obj.getBaseObject() != null)
      {
         emitLine();
         emitLine("objString.append(\"\\ninherited from \");");
         emitLine("objString.append(super.toString());");
      }
      emitLine();
      
      emitLine("return objString.toString();");

      unindent();
      emitLine("}");
   }

   private void emitDataObject(EvdatixType.DataObject obj)
   {
      if (!shouldGenerateFor(obj))
      {
         return;
      }
      
      EvdatixType.Object container = obj.getContainer();
      if (container == null)
      {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/" + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportEvdatix();
         emitLine();
      }
      else
      {
         indent();
         emitLine(); 
      }
      
      emitComments(obj.getComment());
      emitAnnotations(obj);

      String classType = null;
      boolean isInterface = false;

      if (obj.isFault())
      {
         classType = "public class ";
      }
      else if (_structDataObjects)
      {
          // In struct mode the class is its own default implementation, so the same name is used
          // as key and value.
          classType = (obj.getContainer() == null) ? "public class " : "public static class ";
          _dataObjectDefaultImpl.put(resolveClass(obj, '$'), resolveClass(obj, '$'));
          emitLine("@data");
      }
      else
      {
          isInterface = true;
          classType = "public interface ";
          // Interface mode maps the interface to its Impl class, which emitDataObjectImpl
          // generates under the impl package.
          _dataObjectDefaultImpl.put(resolveClass(obj, '$'), resolveImplClass(obj, '$'));
          emitLine("@data");
      }

      ArrayList<EvdatixType.Property> properties = obj.getPropertyList();
      // If every property is filtered out, the annotation is still emitted, but with an empty
      // list.
      if (properties.size() > 0)
      {
          emitPartial("@propertyOrder({");
          boolean listed = false;
          for (int i = 0; i < properties.size(); i++)
          {
              EvdatixType.Property property = properties.get(i);
              if (!shouldGenerateFor(obj, property))
              {
                 continue;
              }
              // A comma goes before every listed property but the first, so skipped ones leave none.
              if (listed)
              {
                  emitPartial(",");
              }
              listed = true;
              emitPartial('"' + property.getName() + '"');
          }
          emitLine("})");
      }

      emitPartial(classType, obj.getClassName());
      if (obj.getBaseObject() != null)
      {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedEvdatixType());
         // A non-fault data object directly extending evdatix.DynamicData gets a persistence
         // interface appended. In struct mode the class extends DynamicDataImpl and the interface
         // goes after "implements"; in interface mode it is added to the extends list after a
         // comma.
         if (!obj.isFault() && obj.getBaseObject().getPackage().equals("evdatix")
               && obj.getBaseObject().getClassName().equals("DynamicData"))
         {
             String persistanceInterface = getPersistenceInterface();
             String prefix;
             if (_structDataObjects)
             {
                 // For example, in struct mode with EXTERNALIZE this yields "extends
                 // ...impl.evdatix.DynamicDataImpl implements java.io.Externalizable". With
                 // SERIALIZE the interface part is null and only DynamicDataImpl remains.
                 name = CORE_BINDING_PACKAGE_NAME + "impl." + "evdatix.DynamicDataImpl ";
                 prefix = "implements";
             }
             else
             {
                 prefix = ",";
             }
             
             if (null != persistanceInterface)
             {
                 name += prefix + persistanceInterface;
             }
         }
         emitPartial(" extends ", name);
      }
      emitLine("{");
      indent();

      // Interfaces cannot hold constructors or fields, so these are written only for faults and
      // structs.
      if (!isInterface)
      {
          emitDataObjectCtors(obj);
          emitSerialUID();
      }
      
      // emit all contained values first
      for (EvdatixType.Object nestedObj : obj.getNestedList())
      {
         emitObject(nestedObj);
         emitLine();
      }

      Map<String, EvdatixType> managedProperties = new HashMap<String, EvdatixType>();
      // emit the properties for this class
      for (EvdatixType.Property property : obj.getPropertyList())
      {
         if (!shouldGenerateFor(obj, property))
         {
            continue;
         }
         
         // Fault fields carry the property's comment and annotations directly, in addition to the
         // copies on the getter and setter.
         if (obj.isFault())
         {
            emitComments(property.getComment());
            emitAnnotations(obj, property);
         }
         String propType = resolvePropertyType(property, obj);
         EvdatixType type = property.getType();
         String accessor = getAccessorPrefix(property, type.isOptional());
         String propName = property.getName();
         String getterBody = null;
         String setterBody = null;
         String modifier = null;
         String transientKeyword = "";
         if (_hideMoRef && type.isManaged())
         {
            transientKeyword = "transient ";
            // Interfaces have no fields to serialize, so hidden managed properties are recorded
            // only for classes.
            if (!isInterface)
            {
                managedProperties.put(propName, type);
            }
         }
         if (obj.isFault())
         {
            emitLine("private ", transientKeyword, propType, " ", propName, ";");
            emitLine();
            // fault class properties
            getterBody = " {return " + propName + "; }";
            setterBody = " {this." + propName + " = " + propName + "; }";
            modifier = "public ";
         }
         else if (_structDataObjects)
         {
            emitLine("public ", transientKeyword, propType, " ", propName, ";");
            emitLine();
            // properties for structs
            getterBody = " { return " + propName + "; }";
            setterBody = "{ this." + propName + " = " + propName + "; }";
            modifier = "public ";
         }
         else
         {
            // An interface gets bodiless accessor declarations: the ";" body and the empty
            // modifier leave them abstract.
            getterBody = ";";
            setterBody = ";";
            modifier = "";
         }

         // Emit a pair of getters for boolean properties - with 'is' prefix and with 'get' prefix
         boolean emitBothBooleanGetters = propType.equals("Boolean");
         // An optional Boolean's is-getter is marked deprecated in favour of getFoo. If the source
         // field is already deprecated, emitAnnotations writes @Deprecated itself, so the extra
         // one is not added.
         boolean emitDeprecatedAnnotation = emitBothBooleanGetters && !isPropertyDeprecated(obj, property);
         String comment = property.getComment();
         if (emitDeprecatedAnnotation)
         {
             if (comment == null)
             {
                 comment = "";
             }
             comment += "\n@deprecated Use the {@link #get" + capitalize(propName) + "()} instead.";
         }
         emitComments(comment);
         emitAnnotations(obj, property);
         if (emitDeprecatedAnnotation)
         {
             emitLine("@Deprecated");
         }
         emitLine(modifier, propType, " ", EmitterUtils.uncapitalize(accessor), capitalize(propName), "()",
                  getterBody);
         emitLine();
         if (emitBothBooleanGetters)
         {
             emitComments(property.getComment());
             emitAnnotations(obj, property);
             emitLine(modifier, propType, " ", EmitterUtils.uncapitalize("get"), capitalize(propName), "()",
                     getterBody);
             emitLine();
         }
         
         emitComments(property.getComment());
         emitAnnotations(obj, property);
         emitLine("public void set" + capitalize(propName) + "(" + propType + " " + propName + ")",setterBody);
         emitLine();
      }

      emitLine();
      
      // Persistence methods go only into classes; interface-mode objects get them in their Impl
      // class.
      if (!isInterface)
      {
         emitPersistenceMethods(managedProperties, obj);
         emitLine();
      }

      // Interface-mode objects get toString in emitDataObjectImpl instead, since an interface
      // cannot carry one.
      if (_structDataObjects || obj.isFault())
      {
         emitToString(obj);
         emitLine();
      }
      
      unindent();
      emitLine("}");
      emitLine();

      if (container == null)
      {
         endFile();
      }
      else
      {
         unindent();
         emitLine(); 
      }
   }
   
   /**
    * Link properties are stored as their String ids, "String" or "String []". Optional scalar
    * primitives, and ones that count as optional because of their version, are boxed. Everything
    * else uses evdatixTypeName.
    */
   private String resolvePropertyType(EvdatixType.Property property, EvdatixType.DataObject obj)
   {
      EvdatixType type = property.getType();
      String propType = null;
      if (type.isLink())
      {
         propType = type.isArray()? "String []" : "String";
      }
      else if (shouldBoxProperty(type, obj.getVersion(), property.getVersion()))
      {
         propType = getPrimitiveParam(type);
      }
      else
      {
         propType = evdatixTypeName(type);
      }

      // Same MethodFault-to-Exception mapping as evdatixTypeName, needed here because
      // getPrimitiveParam can return the unmapped name.
      if (propType.equals("com.vmware.vim.binding.evdatix.MethodFault"))
      {
    	  propType = "Exception";
      }
      return propType;
   }

   /**
    * The name is padded with spaces so it can be concatenated straight after "implements" or ",".
    * null means nothing is appended.
    */
   private String getPersistenceInterface()
   {
      if (_persistence == PersistOption.EXTERNALIZE)
      {
         return " java.io.Externalizable ";
      }
      return null;
   }

   /**
    * Resolve the fully qualified name for EVDATIX annotation names
    * @param obj
    * @param nestedClassSeparator
    * @return the fully qualified annotation name for nested class
    */
   private String resolveClass(EvdatixType.Object obj, char nestedClassSeparator)
   {
      StringBuilder buf = new StringBuilder();
      buf.append(obj.getClassName());
      //handle nested class
      EvdatixType.Object container = obj.getContainer();
      while (container != null)
      {
         buf.insert(0, nestedClassSeparator);
         buf.insert(0, container.getClassName());
         container = container.getContainer();
      }
      buf.insert(0, ".");
      buf.insert(0, wrapPackageName(obj.getPackage()));
      return buf.toString();
   }

   /**
    * Builds Impl names the same way, adding "Impl" to each segment and "_Impl" after a
    * managed-object container. For example, Inner in data object Outer gives
    * "p.impl.vim.OuterImpl.InnerImpl", and inside managed object Mo it gives
    * "p.impl.vim.Mo_Impl.InnerImpl".
    */
   private String resolveImplClass(EvdatixType.Object obj, char nestedClassSeparator)
   {
      StringBuilder buf = new StringBuilder();
      buf.append(obj.getClassName());
      buf.append("Impl");
      //handle nested class
      EvdatixType.Object container = obj.getContainer();
      while (container != null)
      {
         buf.insert(0, nestedClassSeparator);
         buf.insert(0, "Impl");
         if (container instanceof EvdatixType.ManagedObject)
         {
            buf.insert(0, "_");
         }
         buf.insert(0, container.getClassName());
         container = container.getContainer();
      }
      buf.insert(0, ".");
      buf.insert(0, wrapImplPackageName(obj.getPackage()));
      return buf.toString();
   }

   /**
    * Maps a model type to its Java source type name and appends "[]" for arrays. Primitive ids
    * give unboxed names. Managed types give the object's interface when moRef hiding is on, and
    * ManagedObjectReference otherwise. The built-in MethodFault becomes Exception. Any unlisted
    * type id throws RuntimeException.
    */
   String evdatixTypeName(EvdatixType type)
   {
      String typeName;
      switch (type.getTypeId())
      {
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
            typeName = "String";
            break;
         case DATETIME:
            typeName = "java.util.Calendar";
            break;
         case TYPENAME:
            typeName = "TypeName";
            break;
         case METHODNAME:
             typeName = "MethodName";
             break;
         case PROPPATH:
            typeName = "String";
            break;
         case URI:
             typeName= "java.net.URI";
             break;
         case BINARY:
             typeName = "Binary";
             break;
         case ANY:
            typeName = "java.lang.Object";
            break;
         case VOID:
             typeName = "void";
             break;
         case ENUM:
         {
            EvdatixType.Object enumobj = type.getObject();
            typeName = wrapPackageName(enumobj.getQualifiedEvdatixType());
            break;
         }
         case MANAGED:
         {
            if (_hideMoRef)
            {
               EvdatixType.Object moobj = type.getObject();
               if (moobj != null)
               {
                  typeName = wrapPackageName(moobj.getQualifiedEvdatixType());
               }
               else
               {
                  // Without a specific object the simple name "ManagedObject" is used, which
                  // resolves through the generated wildcard import of the binding evdatix package.
                  typeName = ManagedObject.class.getSimpleName();
               }
            }
            else
            {
               typeName = wrapPackageName("evdatix.ManagedObjectReference");
            }
            break;
         }
         case DATA:
         {
            EvdatixType.Object obj = type.getObject();
            if (obj != null)
            {
               typeName = wrapPackageName(obj.getQualifiedEvdatixType());
            }
            else
            {
               // The untyped fallback is also a simple name, resolved through the same wildcard
               // import.
               typeName = DataObject.class.getSimpleName();
            }
            break;
         }
         default:
            throw new RuntimeException("Unexpected object type : " + type.getTypeId());
      }

      // The check runs before "[]" is appended, so MethodFault[] also becomes Exception[].
      if (typeName.equals("com.vmware.vim.binding.evdatix.MethodFault"))
      {
    	  typeName = "Exception";
      }
      if (type.isArray())
      {
         typeName += "[]";
      }
      return typeName;
   }

   /**
    * Returns the boxed wrapper for the seven primitive ids, for example LONG gives "Long", and
    * adds "[]" for arrays. Every other id is passed on to evdatixTypeName unchanged.
    */
   String getPrimitiveParam(EvdatixType type)
   {
      String objType;
      switch (type.getTypeId())
      {
         case BOOLEAN:
            objType = "Boolean";
            break;
         case BYTE:
            objType = "Byte";
            break;
         case SHORT:
            objType = "Short";
            break;
         case INT:
            objType = "Integer";
            break;
         case LONG:
            objType = "Long";
            break;
         case FLOAT:
            objType = "Float";
            break;
         case DOUBLE:
            objType = "Double";
            break;
         default:
            return evdatixTypeName(type);
      }
      if (type.isArray())
      {
         objType += "[]";
      }
      return objType;
   }

   /**
    * Turns model comment text into a Javadoc block, splitting on CRLF, CR or LF and prefixing each
    * line with " * ". A null or empty comment emits no block.
    */
   private void emitComments(String comments)
   {
      if (comments == null || comments.length() == 0)
      {
         return;
      }
      Pattern genericEol = Pattern.compile("\r\n?|\n");
      emitLine("/**");
      for (String line : genericEol.split(comments))
      {
         emitLine(" * " + wrapLinkInComment(line));
      }
      emitLine(" */");
   }

   private String wrapLinkInComment(String line)
   {
      String retval = line.replaceAll("\\{@link vim", "{@link " + wrapPackageName("vim"));
      retval = retval.replaceAll("\\{@link evdatix", "{@link " + wrapPackageName("evdatix"));
      retval = retval.replaceAll("@see vim", "@see " + wrapPackageName("vim"));
      retval = retval.replaceAll("@see evdatix", "@see " + wrapPackageName("evdatix"));
      return retval;
   }

   private void emitSubprivilege(EvdatixType.Method method)
   {
       HashMap<String, String> subprivileges = method.getSubclassPrivileges();
       if (subprivileges != null)
       {
           emitLine("@subprivileges({");
           indent();

           Set<Map.Entry<String, String>> entries = subprivileges.entrySet();
           Iterator<Map.Entry<String, String>> it = entries.iterator();
           int size = entries.size();
           for (int i = 0; i < size; ++i)
           {
               Map.Entry<String, String> entry = it.next();
               String className = wrapPackageName(entry.getKey());
               String privilegeId = entry.getValue();

               emitLine("@subprivilege (");
               indent();
               emitLine("className = \"", className, "\",");
               emitLine("privilegeId = \"", privilegeId, "\"");
               unindent();

               if (i < size - 1)
               {
                   emitLine("),");
               }
               else
               {
                   emitLine(")");
               }
           }
           unindent();
           emitLine("})");
       }
   }

   /**
    * Walks from target up its base chain, including target itself, and compares simple class
    * names. Objects with the same simple name in different packages therefore count as related.
    */
   private boolean isDerivedFrom(EvdatixType.Object target, EvdatixType.Object base)
   {
      EvdatixType.Object baseObj = target;
      do
      {
         if (baseObj.getClassName().equals(base.getClassName()))
             return true;
         baseObj = baseObj.getBaseObject();
      } while (baseObj != null);

      return false;
   }

   /**
    * Orders faults so that each one is inserted before the first already-placed fault it derives
    * from, which puts subclasses ahead of their bases. For example, [Base, Derived] becomes
    * [Derived, Base]. A repeated wsdl name prints an error and the later copy is dropped.
    */
   private ArrayList<EvdatixType.Object> sortByClassHierarchy(EvdatixType.Method method, ArrayList<EvdatixType.DataObject> objs)
   {
      int size = objs.size();

      ArrayList<EvdatixType.Object> newObjs = new ArrayList<EvdatixType.Object>();
      if (size == 0) return newObjs;

      newObjs.add(objs.get(0));
      for (int i = 1; i < size; i++)
      {
         EvdatixType.Object obj = objs.get(i);
         int j;
         boolean duplicated = false;

         for (j = 0; j < i; j++)
         {
            EvdatixType.Object curObj = newObjs.get(j);
            if (curObj.getWsdlName().equals(obj.getWsdlName()))
            {
               duplicated = true;
               System.out.println("ERROR: duplicated fault " + curObj.getWsdlName() + " in " + method.getQualifiedName() + "()");
            }

            if (isDerivedFrom(obj, curObj))
               break;
         }

         if (!duplicated)
            newObjs.add(j, obj);
      }

      return newObjs;
   }
   
   @Override
   protected void beginFile(String filename)
   {
      super.beginFile(filename);
      emitLine("// DO NOT modify, this class is auto-generated");
   }

   /**
    * Leaves names that start with two capitals unchanged, for example "URLPath"; all other names
    * go to EmitterUtils.uncapitalize.
    */
   protected String uncapitalize(String str)
   {
      if( 'A' <= str.charAt(0) && str.charAt(0) <= 'Z' &&
      	  'A' <= str.charAt(1) && str.charAt(1) <= 'Z' ) {
      	  return str;      	  
      }
      return EmitterUtils.uncapitalize(str);
   }
   
   /**
    * Boolean types use the "is" prefix and everything else uses "get". Both the interface
    * declarations and the Impl classes use this, so their accessor names match.
    */
   private String getAccessorPrefix(EvdatixType.Property property, boolean isOptional)
   {
      if (property.getType().isBoolean())
      {
         return "is";
      }
      return "get";
   }

   private void emitSerialUID()
   {
      // Every generated class shares the fixed serialVersionUID 1L.
      emitLine("private static final long serialVersionUID = 1L;");
   }
   
   /**
    * Boxing applies only to scalar primitives, never to arrays, and only when isOptionalProperty
    * holds, so a required int stays int.
    */
   private boolean shouldBoxProperty(EvdatixType type, Class<? extends Annotation> objectVersion,
         Class<? extends Annotation> propertyVersion)
   {
      return type.isPrimitive() && !type.isArray()
             && isOptionalProperty(type, objectVersion, propertyVersion);
   }
   
   /**
    * A declared optional type is always optional. Otherwise the property counts as optional only
    * if its version differs from the object's version, isAncestor(propertyVersion, objectVersion)
    * holds, and VersionUtil reports the property version as neither default nor having a default
    * child.
    */
   private boolean isOptionalProperty(EvdatixType type, Class<? extends Annotation> objectVersion, Class<? extends Annotation> propertyVersion)
   {
      if (type.isOptional())
      {
         return true;
      }
      return !objectVersion.equals(propertyVersion)
              && getVersionInfo().isAncestor(propertyVersion, objectVersion)
              && !getVersionInfo().isDefault(propertyVersion)
              && !getVersionInfo().hasDefaultChild(propertyVersion);
   }

   /**
    * The first source field with the same simple name decides the result. If no declaration or no
    * such field is found, the property is treated as not deprecated.
    */
   private boolean isPropertyDeprecated(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      String className = obj.getQualifiedEvdatixType();
      TypeDeclaration decl = _env.getTypeDeclaration(className);
      if (decl != null)
      {
         Collection<FieldDeclaration> props = decl.getFields();
         for (Iterator iter = props.iterator(); iter.hasNext(); )
         {
            FieldDeclaration aprop = (FieldDeclaration) iter.next();
            if (aprop.getSimpleName().equals(prop.getName()))
            {
               if (aprop.getAnnotation(Deprecated.class) != null)
               {
                  return true;
               }
               return false;
            }
         }
      }
      return false;
   }
   private void emitCollectionAnnotations(EvdatixType type, boolean emitPartial) {
      String ann = null;
      if (type.isList())
      {
         ann = "@list";
      }
      else if (type.isMap())
      {
         ann = "@map";
      }
      else if (type.isSet())
      {
         ann = "@set";
      }
      else if (type.isArray())
      {
         if (isKeyedObjectType(type))
         {
            ann = "@map";
         }
         else
         {
            ann = "@list";
         }
      }
      if (ann != null)
      {
         if (emitPartial)
         {
            emitPartial(ann + " ");
         }
         else
         {
            emitLine(ann);
         }
      }
   }

   /**
    * Int, string and managed elements count as their own keys. A data element is keyed only if its
    * own property list contains "key" typed int, string or managed; inherited properties are not
    * searched. The DATA case casts the object to DataObject.
    */
   public boolean isKeyedObjectType(EvdatixType type) {
      switch (type.getTypeId()) {
         case INT :
         case STRING :
         case MANAGED :
            return true;
         case DATA :
         {
            EvdatixType.DataObject dataObjectType = (EvdatixType.DataObject) type.getObject();
            ArrayList<EvdatixType.Property> propertyList = dataObjectType.getPropertyList();
            EvdatixType.Property keyProperty = null;
            for (EvdatixType.Property property : propertyList) {
               if (property.getName().equals(KEY_PROP_NAME)) {
                  keyProperty = property;
                  break;
               }
            }
            if (keyProperty == null)
            {
               // No key field (e.g. binary)
               return false;
            }
            EvdatixType keyPropType = keyProperty.getType();
            if (keyPropType.getTypeId() != EvdatixType.TypeId.INT
                  && keyPropType.getTypeId() != EvdatixType.TypeId.STRING
                  && keyPropType.getTypeId() != EvdatixType.TypeId.MANAGED)
            {
               return false;
            }
            return true;
         }
         default :
            return false;
      }
   }
}
