/*
 * Models the types, properties, methods and object declarations gathered from annotated Java
 * source declarations read through the com.sun.mirror API. An EvdatixType pairs a TypeId with an
 * optional referenced Object (managed, data or enum) and a set of flags. Its setters reject
 * duplicate flags and more than one of list, set or map. Property subclasses build accessor,
 * mutator and unsetter Method descriptions from a name prefix plus the property name. Object keeps
 * properties, a base, a container and nested objects, and walks them to merge inherited properties
 * and methods and to compute hard and soft dependency sets for declaration order. The static task
 * return type must be set through Method.setTaskReturnType before dependency queries reach a
 * managed object that has task methods, because a null entry would fail when its object is read.
 */
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import evdatix.MethodFault;
import evdatix.RuntimeFault;
import evdatix.sessionSpecific;

/*
 * A class representing a hierarchically nested, Evdatix type.
 *
 * Fundamentally, a EvdatixType is a single type (e.g., a String), followed by zero
 * or more type annotations (e.g., @link, @array, @optional).
 */
class EvdatixType {

   /**
    * Modifiers layered on a base type; they are kept together in an EnumSet, so order of setting
    * does not matter and each flag counts once.
    */
   enum TypeFlag
   {
      ARRAY, LINK, LINKABLE, OPTIONAL, LIST, SET, MAP, SECRET
   }

   /**
    * Base kind of a type; the boolean marks primitives, which feed isValue and the unsetter checks
    * below.
    */
   enum TypeId
   {
      VOID(true),
      BOOLEAN(true),
      BYTE(true),
      SHORT(true),
      INT(true),
      LONG(true),
      FLOAT(true),
      DOUBLE(true),
      STRING(true),
      DATETIME(true),
      URI(true),
      BINARY(true),
      ENUM(true),
      TYPENAME(true),
      PROPPATH(true),
      METHODNAME(true),
      /**
       * MANAGED, DATA and ANY are the only non-primitive kinds; ENUM counts as primitive even
       * though it carries an Object.
       */
      MANAGED(false),
      DATA(false),
      ANY(false);

      private final boolean _isPrimitive;

      TypeId(boolean isPrimitive) {
         _isPrimitive = isPrimitive;
      }

      boolean isPrimitive() {
         return _isPrimitive;
      }
   }

   /**
    * Shared return type for every generated mutator and unsetter, so its flags must stay empty;
    * setting one here would change all of those methods at once.
    */
   private static final EvdatixType _voidType = new EvdatixType(TypeId.VOID);
   private Object _object; // managed, data or enum object
   private TypeId _typeId;
   /**
    * Starts empty and is filled only through the set methods, which enforce the single-use rules.
    */
   private EnumSet<TypeFlag> flags = EnumSet.noneOf(TypeFlag.class);

   /**
    * Only valid for kinds without an object; passing ENUM or DATA here throws, because the object
    * is null.
    */
   EvdatixType(TypeId typeId)
   {
      this(typeId, null);
   }

   /**
    * Validates the kind against the object: new EvdatixType(TypeId.DATA, f) passes, while new
    * EvdatixType(TypeId.STRING, f) or new EvdatixType(TypeId.ENUM, null) throws.
    */
   EvdatixType(TypeId typeId, Object obj)
   {
      _typeId = typeId;
      _object = obj;
      // MANAGED is exempt from the check, so a managed type may be built with or without an
      // object.
      if (!isManaged()) {
         // Enum and data types require an object; other non-managed types must have none
         boolean hasObject = isEnum() || isData();
         if ((hasObject && _object == null) || (!hasObject && _object != null)) {
            throw new RuntimeException("Invalid type specification");
         }
      }
   }

   static EvdatixType getVoidType()
   {
      return _voidType;
   }

   TypeId getTypeId()
   {
      return _typeId;
   }

   Object getObject()
   {
      return _object;
   }

   boolean isData()
   {
      return _typeId == TypeId.DATA;
   }

   boolean isManaged()
   {
      return _typeId == TypeId.MANAGED;
   }

   boolean isAny()
   {
      return _typeId == TypeId.ANY;
   }

   boolean isVoid()
   {
      return _typeId == TypeId.VOID;
   }

   boolean isBoolean()
   {
      return _typeId == TypeId.BOOLEAN;
   }

   boolean isEnum()
   {
      return _typeId == TypeId.ENUM;
   }

   boolean isString()
   {
      return _typeId == TypeId.STRING;
   }

   boolean isPropPath()
   {
      return _typeId == TypeId.PROPPATH;
   }

   boolean isPrimitive()
   {
      return _typeId.isPrimitive();
   }

   /**
    * A link makes a non-primitive type count as a value: a MANAGED type with LINK is a value, a
    * DATA type without LINK is not.
    */
   boolean isValue()
   {
      return isPrimitive() || isLink();
   }

   /**
    * Drops arrays from values; DataProperty uses this to decide whether an unsetter is allowed.
    */
   boolean isSingleValue()
   {
      return isValue() && !isArray();
   }

   boolean isArray()
   {
      return flags.contains(TypeFlag.ARRAY);
   }

   boolean isLink()
   {
      return flags.contains(TypeFlag.LINK);
   }

   boolean isLinkable()
   {
      return flags.contains(TypeFlag.LINKABLE);
   }

   boolean isOptional()
   {
      return flags.contains(TypeFlag.OPTIONAL);
   }

   boolean isList()
   {
      return flags.contains(TypeFlag.LIST);
   }

   boolean isSet()
   {
      return flags.contains(TypeFlag.SET);
   }

   boolean isMap()
   {
      return flags.contains(TypeFlag.MAP);
   }

   boolean isSecret()
   {
      return flags.contains(TypeFlag.SECRET);
   }

   void setArray() {
      setFlag(TypeFlag.ARRAY);
   }

   void setLink()
   {
      setFlag(TypeFlag.LINK);
   }

   void setLinkable()
   {
      setFlag(TypeFlag.LINKABLE);
   }

   void setOptional()
   {
      setFlag(TypeFlag.OPTIONAL);
   }

   void setList()
   {
      setCollectionFlag(TypeFlag.LIST);
   }

   void setSet()
   {
      setCollectionFlag(TypeFlag.SET);
   }

   void setMap()
   {
      setCollectionFlag(TypeFlag.MAP);
   }

   void setSecret()
   {
      setFlag(TypeFlag.SECRET);
   }

   /**
    * EnumSet.add returns false when the flag is already present, so setting the same flag twice
    * throws, for example "multiple use of optional".
    */
   private void setFlag(TypeFlag flag)
   {
      if (!flags.add(flag)) {
         throw new RuntimeException("Invalid type specification:  multiple use of " + flag.toString().toLowerCase());
      }
   }

   /**
    * List, set and map are mutually exclusive; a type may carry at most one of them.
    */
   private static final Set<TypeFlag> COLLECTION_FLAGS = EnumSet.of(TypeFlag.LIST, TypeFlag.SET, TypeFlag.MAP);

   /**
    * removeAll returns true when any collection flag was already present, so setList followed by
    * setMap throws, and so does setList twice, with this message rather than setFlag's.
    */
   private void setCollectionFlag(TypeFlag flag)
   {
      if (flags.removeAll(COLLECTION_FLAGS)) {
         throw new RuntimeException("Invalid type specification:  multiple use of @list, @set, or @map");
      }
      // Reached only when no collection flag was set, so exactly one remains afterwards.
      flags.add(flag);
   }

   // EvdatixType.Field
   public static class Field
   {
      private final String _name;
      private final EvdatixType _type;
      /**
       * Null for parameters built without a privilege id.
       */
      private final String _privId;
      /**
       * Annotation class naming the version the member belongs to; properties are re-versioned by
       * copying, not by changing this final field.
       */
      private final Class<? extends Annotation> _version;
      private final String _comment;

      Field(String name,
            EvdatixType type,
            String privId,
            Class<? extends Annotation> version,
            String comment)
      {
         _name = name;
         _type = type;
         _privId = privId;
         _version = version;
         _comment = comment;
      }

      String getName()
      {
         return _name;
      }

      EvdatixType getType()
      {
         return _type;
      }

      String getPrivilegeId()
      {
         return _privId;
      }

      Class<? extends Annotation> getVersion()
      {
         return _version;
      }

      String getComment()
      {
         return _comment;
      }
   }

   // EvdatixType.Parameter
   public static class Parameter extends Field
   {
      /**
       * Leaves the privilege id null; data mutators use this form.
       */
      Parameter(String name,
                EvdatixType type,
                Class<? extends Annotation> version,
                String comment)
      {
         super(name, type, null, version, comment);
      }
      
      /**
       * Carries a privilege id; managed mutators pass the property's id on their value parameter.
       */
      Parameter(String name,
                EvdatixType type,
                String privId,
                Class<? extends Annotation> version,
                String comment)
      {
         super(name, type, privId, version, comment);
      }
   }

   // EvdatixType.Property
   public static abstract class Property extends Field
   {
      /**
       * Owning class name, used for the qualified name and as the class of every generated Method.
       */
      private final String _className;
      private final boolean _readonly;
      private final String _wsdlName;
      /**
       * Null for managed properties, whose constructor always passes null.
       */
      private final String _msgIdFormat;

      Property(String className,
               String name,
               String wsdlName,
               EvdatixType type,
               boolean readonly,
               String privId, 
               Class<? extends Annotation> version,
               String msgIdFormat,
               String comment)
      {
         super(name, type, privId, version, comment);
         _className = className;
         _readonly = readonly;
         _msgIdFormat = msgIdFormat;
         _wsdlName = wsdlName;
      }

      /**
       * Copies every attribute except the version, which is replaced; addVersionedBaseObject uses
       * this to clone inherited properties under a newer version.
       */
      Property(Property prop, Class<? extends Annotation> version)
      {
         super(prop.getName(), prop.getType(), prop.getPrivilegeId(), version, prop.getComment());
         _className = prop.getClassName();
         _readonly = prop.isReadonly();
         _msgIdFormat = prop.getMsgIdFormat();
         _wsdlName = prop.getWsdlName();
      }

      boolean isReadonly()
      {
         return _readonly;
      }

      String getWsdlName()
      {
         return _wsdlName;
      }

      String getClassName()
      {
         return _className;
      }

      /**
       * For class "Foo" and property "bar" gives "Foo.bar".
       */
      String getQualifiedName()
      {
         return _className + "." + getName();
      }

      String getMsgIdFormat()
      {
         return _msgIdFormat;
      }

      /**
       * Each subclass builds a fresh Method on every call; the prefix hooks below decide the name
       * or throw when the method is not allowed.
       */
      abstract Method getAccessor();
      abstract Method getMutator();
      abstract Method getUnsetter();

      protected abstract String getAccessorPrefix();
      protected abstract String getMutatorPrefix();
      protected abstract String getUnsetterPrefix();
   }

   // EvdatixType.ManagedProperty
   public static class ManagedProperty extends Property
   {
      ManagedProperty(String className,
                      String name,
                      String wsdlName,
                      EvdatixType type,
                      String privId,
                      Class<? extends Annotation> version,
                      String comment)
      {
         // Managed properties are always created readonly and without a message id format; the
         // copy constructor keeps both.
         super(className, name, wsdlName, type, true, privId, version, null, comment);
      }

      ManagedProperty(ManagedProperty mprop, Class<? extends Annotation> version)
      {
         super(mprop, version);
      }

      @Override
      Method getAccessor()
      {
         // Name is the prefix followed by EvdatixApf.capitalize of the property name; the WSDL
         // name is "Get" plus the property's WSDL name, and the property's privilege id goes on
         // the method itself.
         final String accessorName = getAccessorPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), accessorName, "Get" + getWsdlName(), 
               getType(), getPrivilegeId(), getVersion(), getComment());
      }

      @Override
      Method getMutator()
      {
         final String mutatorName = getMutatorPrefix() + EvdatixApf.capitalize(getName());
         // Returns the shared void type and uses the constructor without a privilege id; the
         // privilege id is carried instead by the single "val" parameter.
         EvdatixType.Method method = new Method(getClassName(), mutatorName, 
               "Set" + getWsdlName(), EvdatixType.getVoidType(), getVersion(), getComment());
         method.addParameter(new Parameter("val", getType(), 
            getPrivilegeId(), getVersion(), getComment()));
         return method;
      }

      @Override
      Method getUnsetter()
      {
         // Throws for every managed property, so getUnsetterPrefix below is only reached by direct
         // calls.
         throw new RuntimeException("Managed properties have no unsetter");
      }

      @Override
      protected String getAccessorPrefix()
      {
         // Depends only on the TypeId, so a boolean array also gets "Is".
         return getType().isBoolean() ? "Is" : "Get";
      }

      @Override
      protected String getMutatorPrefix()
      {
         // Throws for readonly properties before any name is built.
         if (isReadonly()) {
            throw new RuntimeException("Readonly managed property has no mutator");
         }
         return "Set";
      }

      @Override
      protected String getUnsetterPrefix()
      {
         final EvdatixType type = getType();
         // Only optional, primitive, non-array types qualify; an optional ENUM passes because ENUM
         // is primitive, while an optional managed link throws since MANAGED is not primitive.
         if (type.isOptional() && type.isPrimitive() && !type.isArray()) {
            return "Unset";
         }
         // Prohibit @unset for managed object/array and managed link/array.
         throw new RuntimeException("Unset used for non-optional-primitive type");
      }
   }

   // EvdatixType.DataProperty
   public static class DataProperty extends Property
   {
      DataProperty(String className,
                   String name,
                   String wsdlName,
                   EvdatixType type,
                   boolean readonly,
                   String privId,
                   Class<? extends Annotation> version,
                   String msgIdFormat,
                   String comment) 
      {
         // Unlike managed properties, readonly and message id format are taken from the caller.
         super(className, name, wsdlName, type, readonly, privId, version, msgIdFormat, comment);
      }

      DataProperty(DataProperty dprop, Class<? extends Annotation> version)
      {
         super(dprop, version);
      }

      @Override
      Method getAccessor()
      {
         final String accessorName = getAccessorPrefix() + EvdatixApf.capitalize(getName());
         // Data accessors get no WSDL name and no privilege id.
         return new Method(getClassName(), accessorName, null,
               getType(), getVersion(), getComment());
      }

      @Override
      Method getMutator()
      {
         final String mutatorName = getMutatorPrefix() + EvdatixApf.capitalize(getName());
         EvdatixType.Method method = new Method(getClassName(), mutatorName, 
               null, EvdatixType.getVoidType(), getVersion(), getComment());
         // The value parameter uses the constructor without a privilege id.
         method.addParameter(new Parameter("val", getType(), getVersion(), getComment()));
         return method;
      }

      @Override
      Method getUnsetter()
      {
         // The prefix call throws unless the type is optional and a single value, so no Method is
         // built in that case.
         final String unsetterName = getUnsetterPrefix() + EvdatixApf.capitalize(getName());
         return new Method(getClassName(), unsetterName, null,
               EvdatixType.getVoidType(), getVersion(), getComment());
      }

      @Override
      protected String getAccessorPrefix()
      {
         return getType().isBoolean() ? "Is" : "Get";
      }

      @Override
      protected String getMutatorPrefix()
      {
         return "Set";
      }

      @Override
      protected String getUnsetterPrefix()
      {
         final EvdatixType type = getType();
         // Unlike the managed rule, links qualify here: an optional MANAGED link passes, while an
         // optional STRING array throws because arrays are not single values.
         if (type.isOptional() && type.isSingleValue()) {
            return "Unset";
         }
         // Prohibit @unset for data object/array and data link/array.
         throw new RuntimeException("Unset used for non-optional value type");
      }
   }

   // EvdatixType.Method
   public static class Method
   {
      private final String _className;
      private final String _name;
      private final EvdatixType _returnType;
      private ArrayList<Parameter> _parameterList; // list of EvdatixType.Parameter(s)
      /**
       * Data objects the method can raise; ManagedObject wraps each one in a DATA type when faults
       * are requested.
       */
      private ArrayList<DataObject> _faultList;
      private final String _privId;
      /**
       * Maps a qualified class name to the privilege id that getFullMethodList substitutes for
       * that class; stays null until set.
       */
      private HashMap<String, String> _subclassPrivs;
      /**
       * Defaults to false and is not carried over by the copy constructor.
       */
      private boolean _isDynamicPrivs;
      private boolean _isTask;
      private boolean _isInternal;
      private final Class<? extends Annotation> _version;
      private String _wsdlName;
      private String _comment;
      /**
       * Static, so one value is shared by every task method; it is added to the referenced types
       * of any managed object with a task method.
       */
      private static EvdatixType _taskReturnType;

      /**
       * Starts with empty parameter and fault lists and with the task and internal flags cleared.
       */
      Method(String className, String name, String wsdlName, EvdatixType returnType, String privId, 
             Class<? extends Annotation> version,
             String comment)
      {
         _className = className;
         _name = name;
         _returnType = returnType;
         _parameterList = new ArrayList<Parameter>();
         _faultList = new ArrayList<DataObject>();
         _privId = privId;
         _isTask = false;
         _isInternal = false;
         _wsdlName = wsdlName;
         _version = version;
         _comment = comment;
      }

      Method(String className, String name, String wsdlName, EvdatixType returnType, 
             Class<? extends Annotation> version,
             String comment)
      {
         this(className, name, wsdlName, returnType, null, version, comment);
      }

      /**
       * Builds new lists that hold the same Parameter and DataObject instances as the source;
       * subclass privileges and the dynamic-privileges flag are not copied, so they stay null and
       * false.
       */
      Method(Method m, String privId, Class<? extends Annotation> version,
             String comment)
      {
         _className = m.getClassName();
         _name = m.getName();
         _returnType = m.getReturnType();
         _parameterList = new ArrayList<Parameter>();
         for (Parameter p : m.getParameterList()) {
            _parameterList.add(p);
         }
         _faultList = new ArrayList<DataObject>();
         for (DataObject f : m.getFaultList()) {
            _faultList.add(f);
         }
         _privId = privId;
         _isTask = m.isTask();
         _isInternal = m.isInternal();
         _wsdlName = m._wsdlName;
         _version = version;
         _comment = comment;
      }

      /**
       * Stores the given map itself, so later changes to it are seen by getFullMethodList.
       */
      void setSubclassPrivileges(HashMap<String, String> subclassPrivs)
      {
         _subclassPrivs = subclassPrivs;
      }

      HashMap<String, String> getSubclassPrivileges()
      {
         return _subclassPrivs;
      }

      String getWsdlName()
      {
         return _wsdlName;
      }

      void setIsDynamicPrivs(boolean isDynamic)
      {
         _isDynamicPrivs = isDynamic;
      }

      boolean isDynamicPrivs()
      {
         return _isDynamicPrivs;
      }

      /**
       * A second call throws even with the same value, so the type can be set only once per run of
       * the class.
       */
      static void setTaskReturnType(EvdatixType type)
      {
         if (_taskReturnType != null) {
            throw new RuntimeException("Task return type should only be set once.");
         }
         _taskReturnType = type;
      }

      static EvdatixType taskReturnType()
      {
         return _taskReturnType;
      }

      void setTask()
      {
         _isTask = true;
      }

      boolean isTask()
      {
         return _isTask;
      }

      void setInternal()
      {
         _isInternal = true;
      }

      boolean isInternal()
      {
         return _isInternal;
      }

      /**
       * Parameters keep the order in which they are added.
       */
      void addParameter(Parameter parameter)
      {
         _parameterList.add(parameter);
      }

      void addFault(DataObject fault)
      {
         _faultList.add(fault);
      }

      String getComment()
      {
         return _comment;
      }

      String getClassName()
      {
         return _className;
      }

      String getName()
      {
         return _name;
      }

      Class<? extends Annotation> getVersion()
      {
         return _version;
      }

      String getQualifiedName()
      {
         return _className + "." + _name;
      }

      /**
       * Returns the same field as getReturnType.
       */
      EvdatixType getEvdatixReturnType() {
          return _returnType;
      }
      
      EvdatixType getReturnType()
      {
         return _returnType;
      }

      /**
       * Returns the live list, so changes by the caller alter this method.
       */
      ArrayList<Parameter> getParameterList()
      {
         return _parameterList;
      }

      ArrayList<DataObject> getFaultList() {
         return _faultList;
      }

      String getPrivilegeId()
      {
         return _privId;
      }
   }

   // EvdatixType.Object
   public static abstract class Object
   {
      // Note: _name does not include the containing classes' names
      private String _name;
      private String _package;
      private String _namespace;
      private String _filename;
      /**
       * Superclass object set through setBaseObject; null for a root, which ends every recursion
       * up the base chain.
       */
      private Object _base;
      /**
       * Enclosing object for nested types; null for top-level ones.
       */
      private Object _container;
      /**
       * Filled by each child's setContainer call.
       */
      private ArrayList<Object> _nestedList;
      /**
       * Set by the constructor when the class descends from a fault class.
       */
      protected boolean _isFault;
      protected ArrayList<Property> _propertyList;
      /**
       * Filled by addVersionedBaseObject with our own properties that shadow base ones and with
       * clones of base properties.
       */
      protected ArrayList<Property> _propertyOverrideList;
      private Class<? extends Annotation> _version;
      /**
       * Covers only properties added here; getHasReadonlyProps also consults the base chain.
       */
      protected boolean _hasReadonlyProps;
      private String _wsdlName = null;
      private String _comment;
      private TypeDeclaration _typeDeclaration;

      /**
       * Delegates the plain fields first, then records the declaration, the fault status and the
       * source file path.
       */
      Object(TypeDeclaration decl,
             String wsdlName,
             Class<? extends Annotation> version,
             String comment)
      {
         this(decl.getSimpleName(), decl.getPackage().getQualifiedName(), wsdlName, version, comment);
         _typeDeclaration = decl;
         // Only class declarations are checked, so interfaces and enums always stay non-fault.
         if (decl instanceof ClassDeclaration) {
            // If the class inherits (at any level) from MethodFault or RuntimeFault, set _isFault to true
            for (ClassDeclaration classDecl = (ClassDeclaration) decl; 
                 classDecl != null; classDecl = classDecl.getSuperclass().getDeclaration()) {
               // Compares qualified names, so a class named like a fault class but in another
               // package does not match.
               String className = classDecl.getQualifiedName();
               if (className.equals(MethodFault.class.getName()) || 
                   className.equals(RuntimeFault.class.getName())) {
                  _isFault = true;
                  break;
               }
               // Breaking here keeps the loop update from calling getDeclaration on a null
               // superclass at the top of the hierarchy.
               if (classDecl.getSuperclass() == null) {
                  break;
               }
            }
         }
         // Falls back to the absolute path and a message on standard error when the canonical path
         // cannot be resolved.
         try {
            _filename = decl.getPosition().file().getCanonicalPath();
         } catch (IOException ex) {
            _filename = decl.getPosition().file().getAbsolutePath();
            System.err.println("Could not determine canonical path for " + _filename + ": " + ex);
         }
      }

      /**
       * Derives the namespace from the package through EvdatixApf.namespace and starts with empty
       * property, override and nested lists.
       */
      private Object(String name,
                     String pkg,
                     String wsdlName,
                     Class<? extends Annotation> version,
                     String comment)
      {
         _name = name;
         _package = pkg;
         _namespace = EvdatixApf.namespace(pkg);
         _propertyList = new ArrayList<Property>();
         _propertyOverrideList = new ArrayList<Property>();
         _nestedList = new ArrayList<Object>();
         _isFault = false;
         _version = version;
         _hasReadonlyProps = false;
         _wsdlName = wsdlName;
         _comment = comment;
      }

      void setBaseObject(Object base) {
         _base = base;
      }

      /**
       * Returns false and changes nothing when the base has no properties, otherwise true.
       * Example: base has a at v1 and b at v2, and this object has b; our b moves from the
       * property list to the override list, and a is cloned under forVersion when
       * vUtil.isAncestor(forVersion, v1) holds. A second call no longer finds b in the property
       * list.
       */
      boolean addVersionedBaseObject(VersionUtil vUtil, Object base, Class<? extends Annotation> forVersion)
      {
         // Add versioned properties of inherited base object (if any).
         ArrayList<Property> baseProperties = new ArrayList<Property>(base.getPropertyList());

         if (baseProperties.size() == 0) {
            return false;
         }

         // A base property with the same name as one of ours moves ours to the
         // override list; otherwise a base property whose version is an ancestor
         // of forVersion is cloned with forVersion into the override list.
         for (Property prop : baseProperties) {
            boolean existing = false;
            for (int pi =0; pi < _propertyList.size(); ++pi) {
               Property existingProp = _propertyList.get(pi);
               if (prop.getName().equals(existingProp.getName())) {
                  _propertyOverrideList.add(existingProp);
                  // Removing and then breaking at once keeps the index valid.
                  _propertyList.remove(pi);
                  existing = true;
                  break;
               }
            }
            if (!existing) { 
               if (vUtil.isAncestor(forVersion, prop.getVersion())) {
                  Property clone;
                  if (prop instanceof ManagedProperty) {
                     clone = new ManagedProperty((ManagedProperty)prop, forVersion);
                  } else if (prop instanceof DataProperty) {
                     clone = new DataProperty((DataProperty)prop, forVersion);
                  } else {
                     // Only the two shown property subclasses can be cloned.
                     throw new RuntimeException("Unknown property type: " + prop.getClass().getName());
                  }
                  _propertyOverrideList.add(clone);
               }
            }
         }
         return true;
      }

      String getWsdlName()
      {
         return _wsdlName;
      }

      /**
       * Ors the flag up the base chain, so one readonly property in any ancestor makes this true.
       */
      boolean getHasReadonlyProps() {
         boolean res = _hasReadonlyProps;
         Object baseObj = getBaseObject();
         if (baseObj != null) {
            res |= baseObj.getHasReadonlyProps();
         }
         return res;
      }

      String getComment()
      {
         return _comment;
      }

      TypeDeclaration getTypeDeclaration()
      {
         return _typeDeclaration;
      }

      Class<? extends Annotation> getVersion()
      {
         return _version;
      }

      void setVersion(Class<? extends Annotation> version)
      {
         _version = version;
      }

      String getClassName()
      {
         return _name;
      }

      String getNamespace()
      {
         return _namespace;
      }

      String getFilename()
      {
         return _filename;
      }

      Object getContainer()
      {
         return _container;
      }

      Object getBaseObject() {
         return _base;
      }

      boolean isFault()
      {
         return _isFault;
      }

      String getPackage()
      {
         return _package;
      }

      /**
       * Also appends this object to the container's nested list, so calling it twice registers the
       * object twice; a null container throws NullPointerException.
       */
      void setContainer(Object container)
      {
         _container = container;
         container._nestedList.add(this);
      }

      Collection<Object> getNestedList()
      {
         return _nestedList;
      }

      /**
       * Replaces the list, so later setContainer calls from children append to the list passed in.
       */
      void setNestedList(ArrayList<Object> nestedList)
      {
         _nestedList = nestedList;
      }

      /**
       * Lists enclosing names outermost first: for C nested in B nested in A, C gets [A, B].
       */
      ArrayList<String> getContainerNameList()
      {
         ArrayList<String> list = new ArrayList<String>();
         if (_container != null) {
            list.addAll(_container.getContainerNameList());
            list.add(_container.getClassName());
         }
         return list;
      }
      
      protected void addProperty(Property property) {
         _propertyList.add(property);
         if (property.isReadonly()) {
            _hasReadonlyProps = true;
         }
      }

      /**
       * For C nested in B nested in A in package "p" gives "p.A.B.C"; with an empty package,
       * "A.B.C".
       */
      String getQualifiedEvdatixType()
      {
         if (_package.length() == 0) {
            return getFullClassName();
         }
         return _package + "." + getFullClassName();
      }
      
      String getFullClassName()
      {
         if (_container == null)
            return _name;

         // Joins the enclosing names with dots before appending this object's own name.
         return EvdatixEmitter.join(getContainerNameList(), ".") + "." + _name;
      }

      ArrayList<Property> getPropertyList()
      {
         return _propertyList;
      }

      // Returns the properties of this object followed by the overridden ones.
      ArrayList<Property> getPropertyListWithOverrides()
      {
         ArrayList<Property> properties = new ArrayList<Property>();
         properties.addAll(_propertyList);
         properties.addAll(_propertyOverrideList);
         return properties;
      }

      /**
       * Base properties come first in base order, each overridden in place by an own property of
       * the same name, and the rest are appended: base [a, b] and own [b2, c] named b and c give
       * [a, b2, c]. The search stops at baseSize so own properties are not compared with each
       * other. Without a base the live property list is returned, not a copy.
       */
      ArrayList<Property> getFullPropertyList()
      {
         Object baseObj = getBaseObject();
         if (baseObj != null) {
            ArrayList<Property> properties = new ArrayList<Property>(baseObj.getFullPropertyList());
            int baseSize = properties.size();
            for (Property myProp : _propertyList) {
               boolean found = false;
               for (int i = 0; i < baseSize; i++) {
                  Property baseProp = properties.get(i);
                  if (baseProp.getName().equals(myProp.getName())) {
                     // My property overrides base property
                     properties.set(i, myProp);
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  // Does not override a base property
                  properties.add(myProp);
               }
            }
            return properties;
         }
         return _propertyList;
      }

      // Set of types referenced by this type and its children (nested members) where a contained
      // type must be declared before a container type can be declared.
      
      Set<Object> getHardDependencies() {
         return getDependencies(true, false, false, false);
      }

      // Set of types referenced by this type and its children where no ordering constraint needs
      // to be satisfied.
      Set<Object> getSoftDependencies() {
         return getDependencies(false, true, false, false);
      }
      
      // Set of all types referenced by this type and its children.  
      Set<Object> getAllDependencies() {
         return getDependencies(true, true, true, false);
      }

      // Set of all types referenced by this type and its children, with the types nested in this
      // type being treated as toplevel.
      Set<Object> getAllAsToplevelDependencies(boolean wantFaults) {
         return getDependencies(true, true, wantFaults, true);
      }

      /**
       * The flags must be consistent: faults need soft dependencies and nested-as-toplevel needs
       * hard ones, otherwise it throws.
       */
      private Set<Object> getDependencies(boolean wantHard, boolean wantSoft, 
                                          boolean wantFaults, boolean nestedAsToplevel) {
         if (wantFaults && !wantSoft) {
            throw new RuntimeException("Cannot get faults without soft dependencies.");
         }
         if (nestedAsToplevel && !wantHard) {
            throw new RuntimeException("Cannot get nested as toplevel without hard dependencies.");
         }
         Set<Object> dependSet = new HashSet<Object>();
         Set<Object> hardDependSet = new HashSet<Object>();

         Object baseObj = getBaseObject();
         // The base must be declared first, so it counts as a hard dependency.
         if (wantHard && baseObj != null) {
            // the base counts as hard dependency
            hardDependSet.add(baseObj);
         }
         // Types without an object, such as plain primitives, are skipped, and so is a reference
         // to this object itself. Nested types and enums always go to the hard set; other objects
         // count as soft only when wanted.
         for (EvdatixType type : getReferencedTypes(wantFaults)) {
            Object obj = type.getObject();
            if (obj != null && obj != this) {
               if (obj.getContainer() != null) {
                  hardDependSet.add(obj);
               } else if (type.isEnum()) {
                  hardDependSet.add(obj);
               } else if (wantSoft) {
                  dependSet.add(obj);
               }
            }
         }
         // When hard dependencies are not wanted the hard set is dropped here, so a soft-only
         // query never returns nested types or enums.
         if (nestedAsToplevel) {
            dependSet.addAll(hardDependSet);
         } else {
            if (wantHard) {
               // Only include the top level (non-nested) object
               for (Object obj : hardDependSet) {
                  // Replaces a nested type by its outermost container: a reference to B nested in
                  // A adds A.
                  while (obj.getContainer() != null) {
                     obj = obj.getContainer();
                  }
                  dependSet.add(obj);
               }
            }
         }
         // Nested objects are queried with the same flags and their results merged, since they are
         // declared as part of this object.
         for (Object nestedObj : getNestedList()) {
            dependSet.addAll(nestedObj.getDependencies(wantHard, wantSoft, wantFaults, nestedAsToplevel));
         }
         // Drops this object again, since a nested member's reference can resolve to it through
         // the container walk.
         dependSet.remove(this);
         return dependSet;
      }

      /**
       * Supplies the types that getDependencies inspects; wantFaults asks for fault types too.
       */
      abstract Collection<EvdatixType> getReferencedTypes(boolean wantFaults);
   }

   // EvdatixType.DataObject
   public static class DataObject extends Object
   {
      /**
       * Set only by addProperty when a property named "key" has TypeId STRING.
       */
      private boolean _hasKey = false;

      DataObject(ClassDeclaration decl, String wsdlName,
                 Class<? extends Annotation> version,
                 String comment)
      {
         super(decl, wsdlName, version, comment);
      }
      
      /**
       * Overloads the base addProperty to accept only data properties; the key check looks at the
       * TypeId alone, so a string array named "key" also sets the flag.
       */
      void addProperty(DataProperty prop)
      {
         super.addProperty(prop);
         if (prop.getName().equals("key") && (prop.getType().getTypeId() == TypeId.STRING)) {
            _hasKey = true;
         }
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean wantFaults)
      {
         // Property types only; wantFaults is ignored because data objects declare no methods.
         Set<EvdatixType> typeSet = new HashSet<EvdatixType>();
         for (Property p : _propertyList) {
            typeSet.add(p.getType());
         }
         return typeSet;
      }
      
      boolean hasKey()
      {
         return _hasKey;
      }
   }

   // EvdatixType.ManagedObject
   public static class ManagedObject extends Object
   {
      private ArrayList<Method> _methodList; // list of EvdatixType.Method(s)
      private boolean _isSessionSpecific;

      ManagedObject(InterfaceDeclaration decl, String wsdlName,
                    Class<? extends Annotation> version,
                    String comment)
      {
         super(decl, wsdlName, version, comment);
         _methodList = new ArrayList<Method>();
         // Marked session-specific when the interface carries the sessionSpecific annotation.
         _isSessionSpecific = (decl.getAnnotation(sessionSpecific.class) != null);
      }

      boolean isSessionSpecific()
      {
         return _isSessionSpecific;
      }

      /**
       * Restricts the base addProperty to managed properties.
       */
      void addProperty(ManagedProperty property)
      {
         super.addProperty(property);
      }

      void addMethod(Method method)
      {
         _methodList.add(method);
      }

      ArrayList<Method> getMethodList()
      {
         return _methodList;
      }

      ArrayList<Method> getFullMethodList()
      {
         // Pass the fully qualified name so that subclass-specific
         // privileges of inherited methods are applied for this class.
         return getFullMethodList(getQualifiedEvdatixType());
      }

      /**
       * Base methods come first, gathered recursively with the same forClass, so overrides at
       * every level are keyed by the most derived class. A method whose subclass map names
       * forClass is replaced by a copy with that privilege id; the others are shared as they are.
       * The base must be a ManagedObject, otherwise the cast throws.
       */
      ArrayList<Method> getFullMethodList(String forClass)
      {
         Object baseObj = getBaseObject();
         ArrayList<Method> methods = new ArrayList<Method>();
         if (baseObj != null) {
            ManagedObject baseMobj = (ManagedObject)baseObj;
            methods.addAll(baseMobj.getFullMethodList(forClass));
         }
         for (Method method : _methodList) {
            HashMap<String, String> subclassPrivs = method.getSubclassPrivileges();
            if (subclassPrivs != null && subclassPrivs.containsKey(forClass)) {
               String privId = subclassPrivs.get(forClass);
               methods.add(new Method(method, privId, method.getVersion(), method.getComment()));
            } else {
               methods.add(method);
            }
         }
         return methods;
      }

      @Override
      Set<EvdatixType> getReferencedTypes(boolean wantFaults)
      {
         return getReferencedTypes(wantFaults, true);
      }
      
      /**
       * wantRetTypes controls return types, including the shared task return type for task
       * methods; parameter types are always added, and each fault is wrapped in a new DATA type on
       * every call.
       */
      Set<EvdatixType> getReferencedTypes(boolean wantFaults, boolean wantRetTypes)
      {
         Set<EvdatixType> typeSet = new HashSet<EvdatixType>();
         for (Property p : _propertyList) {
            typeSet.add(p.getType());
         }
         for (Method m : _methodList) {
            if (wantRetTypes) {
               typeSet.add(m.getReturnType());
               if (m.isTask()) {
                  typeSet.add(Method.taskReturnType());
               }
            }
            for (Parameter f : m.getParameterList()) {
               typeSet.add(f.getType());
            }
            if (wantFaults) {
               for (DataObject f : m.getFaultList()) {
                  typeSet.add(new EvdatixType(TypeId.DATA, f));
               }
            }
         }
         return typeSet;
      }
   }

   // EvdatixType.Enum
   public static class Enum extends Object
   {
      /**
       * Values keep the order in which they are added.
       */
      private ArrayList<String> _values; // list of String
      /**
       * Keyed by value, so adding a value twice keeps both list entries but only the later
       * comment.
       */
      private HashMap<String, String> _comments;
      // This is the list of versions corresponding to each of the
      // enum values, which is used for api line specific enum value list.
      private ArrayList<Class<? extends Annotation>> _valueVersions;

      Enum(EnumDeclaration decl, String wsdlName,
           Class<? extends Annotation> version,
           String comment)
      {
         super(decl, wsdlName, version, comment);
         _values = new ArrayList<String>();
         _comments = new HashMap<String, String>();
         _valueVersions = new ArrayList<Class<?extends Annotation>>();
      }

      void addValue(String value, String comment, Class<? extends Annotation> version)
      {
         _values.add(value);
         _comments.put(value, comment);
         // add the version of this value to the list of valueVersions
         _valueVersions.add(version);
      }

      ArrayList<String> getValueList()
      {
         return _values;
      }

      // returns the valueVersions list of this enum
      ArrayList<Class<? extends Annotation>> getValueVersionList()
      {
         return _valueVersions;
      }

      String getComment(String value)
      {
         return _comments.get(value);
      }

      /**
       * For class "Color" and value "red" gives "COLOR_RED"; toUpperCase uses the default locale.
       */
      String getValueString(String value)
      {
         String valueString = getClassName() + "_" + value;
         return valueString.toUpperCase();
      }

      /**
       * Enums reference no other types, so they never add dependencies.
       */
      @Override
      Set<EvdatixType> getReferencedTypes(boolean wantFaults)
      {
         return new HashSet<EvdatixType>();
      }
   }
}
