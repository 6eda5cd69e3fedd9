import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.Iterator;

import evdatix.DynamicData;

public abstract class CppEmitter extends EvdatixEmitter
{
   private String      _namespace = "";

   CppEmitter(Filer filer) 
   {
      super(filer);
   }
   
   CppEmitter(Filer filer, String filename) 
   {
      super(filer, filename);
   }
   
   //
   // CPP specific methods
   //
   
   protected String getModuleName(String suffix)
   {
      String filename = getFilename();
      int end = filename.lastIndexOf(suffix);
      String name = "";
      int begin = 0;
      while(begin < end) {
         int index = filename.indexOf('/', begin);
         if (index < 0) {
            index = end;
         }
         
         name = name + capitalize(filename.substring(begin, index));
         begin = index + 1;
      }
      return name;
   }
   
   @Override
   protected void beginFile(String filename)
   {
      super.beginFile(filename);
      _namespace = "";
   }
   
   protected void emitFileHeader()
   {
      emitLine("#ifdef _WIN32");
      emitLine("#pragma once");
      emitLine("#endif");
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }
   
   protected void setNamespace(String namespace)
   {
      if (!_namespace.equals(namespace)) {
         emitNamespaceFooter();
         _namespace = namespace;
         emitNamespaceHeader();
      }
   }
   
   private void emitNamespaceHeader()
   {
      if (_namespace.length() > 0) {
         emitLine();
         String[] nsList  = _namespace.split("[.]");
         for (String ns : nsList) {
            emitLine("namespace " + ns + " {");
         }
         emitLine();
      }
   }
   
   private void emitNamespaceFooter()
   {
      if (_namespace.length() > 0) {
         emitLine();
         ArrayList<String> nsList = new ArrayList<String>();
         for (String ns : _namespace.split("[.]")) {
            nsList.add(0, ns);
         }
         for (String ns : nsList) {
            emitLine("} // namespace " + ns);
         }
         emitLine();
      }
   }
   
   // Format method declaration.
   protected void formatAndEmitMethodDecl(EvdatixType.Method method)
   {
      formatAndEmitMethod(method, null, false /* isAsync */);
   }
   
   // Format method declaration.
   protected void formatAndEmitAsyncMethodDecl(EvdatixType.Method method)
   {
      formatAndEmitMethod(method, null, true /* isAsync */);
   }
   
   // Format method definition.
   protected void emitMethodDef(EvdatixType.Method method, String className)
   {
      formatAndEmitMethod(method, className, false /* isAsync */);
   }

   // Format method definition.
   protected void emitMethodDef(EvdatixType.Method method, String className, boolean async)
   {
      formatAndEmitMethod(method, className, async);
   }
   
   // Format method definition/declaration.
   private void formatAndEmitMethod(EvdatixType.Method method, String className, boolean async)
   {
      ArrayList<String> paramNames = new ArrayList<String>();
      Iterator iterator = method.getParameterList().iterator();
      while (iterator.hasNext()) {
         EvdatixType.Parameter param = (EvdatixType.Parameter)iterator.next();
         String paramName = param.getName();
         String typeName = getInParamString(param.getType());
         paramNames.add(formatDecl(typeName, paramName));
      }
      
      String returnTypeName;
      if (async) {
         returnTypeName = "void";
         paramNames.add("const Vmomi::Stub::CompletionFunctor& func");
         paramNames.add("Vmacore::Ref<Vmacore::System::ScheduledItem>& si");
      } else {
         EvdatixType returnType = method.isTask() ? EvdatixType.Method.taskReturnType() : method.getReturnType();
         if (returnType.isVoid()) {     
            returnTypeName = "void";
         } else if (returnType.isPrimitive() && !returnType.isArray()) {
            returnTypeName = getMethodReturnString(returnType);
         } else {
            returnTypeName = "void";
            String paramName = "result /* OUT */";
            String typeName = getOutParamString(returnType);
            paramNames.add(formatDecl(typeName, paramName));
         }
      }

      String methodName = capitalize(method.getName());
      if (className == null) {
         emitPartial(formatDecl(returnTypeName, methodName) + "(" + join(paramNames, ", ") + ")");
      } else {
         emitLine(returnTypeName);
         emitPartial(className + "::" + methodName + "(" + join(paramNames, ", ") + ")");
      }
   }
   
   protected String formatDecl(String typeName, String declName)
   {
      return typeName + (typeName.endsWith("*") ? "" : " ") + declName;
   }
   
   protected String formatTemplate(String templateName, String typeName)
   {
      if (typeName.endsWith(">") || typeName.startsWith("::")) {
         // note the space between < and typeName
         return templateName + "< " + typeName + " >";
      } else {
         return templateName + "<" + typeName + ">";
      }
   }

   protected String formatPrefix(EvdatixType type)
   {
      switch (type.getTypeId()) {
      case BOOLEAN: return "Bool";
      case BYTE:    return "Byte";
      case SHORT:   return "Short";
      case INT:     return "Int";
      case LONG:    return "Long";
      case FLOAT:   return "Float";
      case DOUBLE:  return "Double";
      case STRING:  return "String";
      case DATETIME:    return "DateTime";
      case TYPENAME:    return "TypeName";
      case METHODNAME:  return "MethodName";
      case PROPPATH:    return "PropertyPath";
      case URI:     return "Uri";
      case BINARY:  return "Binary";
      case ANY:     return "Any";
      case MANAGED:
         if (type.getObject() == null) {
            return "EvdatixManagedObject";
         }
         return formatPrefix(type.getObject());
      case ENUM:
         return formatPrefix(type.getObject());
      case DATA:
         if (type.isLink()) {
            return "String";
         } else {
            return formatPrefix(type.getObject());
         }
      default:
         throw new RuntimeException("Invalid type");
      }
   }

   protected String formatPrefix(EvdatixType.Object obj)
   {
      StringBuffer prefix = new StringBuffer("");
      String evdatixTypeName = obj.getQualifiedEvdatixType();
      for (String pkg : evdatixTypeName.split("[.]")) {
         prefix.append(capitalize(pkg));
      }
      return prefix.toString();
   }
   
   protected String formatType(EvdatixType type)
   {
      return "g" + formatPrefix(type) + "TypeInfo" ;
   }

   protected String formatType(EvdatixType.Object obj)
   {
      return "g" + formatPrefix(obj) + "TypeInfo" ;
   }

   protected String formatMethodObjects(EvdatixType.ManagedObject obj)
   {
      return "g" + formatPrefix(obj) + "MethodObjects" ;
   }
   
   // VOID type has a NULL type info pointer
   protected String formatTypePtr(EvdatixType type)
   {
      if (type.isVoid()) {
         return "NULL";
      }
      return "&" + formatType(type);
   }
   
   protected String formatTypePtr(EvdatixType.Object obj)
   {
      return "&" + formatType(obj);
   }

   // Get property arg list, including args for base class properties
   protected ArrayList<String> getPropArgList(EvdatixType.Object obj)
   {
      ArrayList<String> argList = new ArrayList<String>();
      if (!obj.getQualifiedEvdatixType().equals(DynamicData.class.getName())){
         for (EvdatixType.Property property : obj.getPropertyList()) {
            if (!shouldSkipPropInConstructor(obj, property)) 
            {
               argList.add(getFormalName(property));
            }
         }
      }
      EvdatixType.Object baseObj = obj.getBaseObject();

      if (baseObj instanceof EvdatixType.DataObject) {
         argList.addAll(0, getPropArgList(baseObj));
      }
      
      return argList;
   }

   // Get property declaration list, including declarations for base class properties
   protected ArrayList<String> getPropDeclList(EvdatixType.Object obj)
   {
      ArrayList<String> declList = new ArrayList<String>();
      if (!obj.getQualifiedEvdatixType().equals(DynamicData.class.getName())){
         for (EvdatixType.Property property : obj.getPropertyList()) {
            if (!shouldSkipPropInConstructor(obj, property)) {
               String name = getFormalName(property);
               EvdatixType type = property.getType();
               String typeString = getInParamString(type);
               declList.add(formatDecl(typeString, name));
            }
         }
      }
      EvdatixType.Object baseObj = obj.getBaseObject();
      if (baseObj instanceof EvdatixType.DataObject) {
         declList.addAll(0, getPropDeclList(baseObj));
      }
      
      return declList;
   }

   protected String getMemberName(EvdatixType.Property property)
   {
      return "_" + property.getName();
   }
      
   //
   // Get names of formal arguments for a property
   // For now, we are appending '_' to allow use of the same identifier as the property name
   //
   protected String getFormalName(EvdatixType.Property property)
   {
      return property.getName() + "_";
   }
   
   //
   // Get name of the corresponding c++ native type for corresponding to VMDL primitive type
   //
   protected String getTypeString(EvdatixType.TypeId typeId)
   {
      switch (typeId) {
      case BOOLEAN: return "bool";
      case BYTE:    return "int8";
      case SHORT:   return "int16";
      case INT:     return "int32";
      case LONG:    return "int64";
      case FLOAT:   return "float";
      case DOUBLE:  return "double";
      case STRING:  return "Vmomi::String";
      case DATETIME:    return "Vmomi::DateTime";
      case TYPENAME:    return "Vmomi::TypeName";
      case METHODNAME:  return "Vmomi::MethodName";
      case PROPPATH:    return "Vmomi::PropertyPath";
      case URI:     return "Vmomi::Uri";
      case BINARY:  return "Vmomi::Binary";
      case VOID:    return "void";
      default:
         // Thrown when code needs to be updated for a new type
         throw new RuntimeException("C++ type unknown for non-primitive typeId");
      }
   }

   protected String getTypeString(EvdatixType type)
   {
      String typeName;

      if (type.isLink()) {
         typeName = "Vmomi::String";
      } else if (type.isData() || type.isEnum()) {
         typeName = getQualifiedClassName(type.getObject());
      } else if (type.isAny()) {
         typeName = "Vmomi::Any";
      } else if (type.isManaged()) {
         typeName = "Vmomi::MoRef";
      } else {
         typeName = getTypeString(type.getTypeId());
      }
      
      if (type.isArray()) {
         if (type.isValue()) {
            typeName = formatTemplate("Vmomi::Array", typeName);
         } else {
            typeName = formatTemplate("Vmomi::DataArray", typeName);
         }
      } else if (type.isValue() && type.isOptional()) {
         typeName = formatTemplate("Optional", typeName);
      }
      return typeName;
   }   
   
   // Returns declaration type string for a reference for the given type
   protected String getDeclString(EvdatixType type)
   {
      String typeName = getTypeString(type);
      if (type.isSingleValue()) {
         return typeName;
      }
      return formatTemplate("Ref", typeName);
   }

   // Returns the declaration type string for a class variable of the given type
   protected String getClassVariableDeclString(EvdatixType type)
   {
      String typeName = getTypeString(type);
      if (type.isSingleValue()) {
         return typeName;
      }
      if (type.isArray()) {
         return formatTemplate("ArrayField", typeName);   
      }
      return formatTemplate("Ref", typeName);
   }

   // Returns method param type string for an input parameter of the given class/type
   protected String getInParamString(EvdatixType type)
   {
      return getPropertyReturnOrInParamString(type);
   }

   // Returns method output type string for the given class/type
   protected String getOutParamString(EvdatixType type)
   {
      String typeName = getTypeString(type);

      if (type.isPrimitive() && !type.isArray()) {
         throw new RuntimeException("Tried to return a primitive as an out param");
      }
      if (type.isLink()) {
         throw new RuntimeException("Tried to return a link as an out param");
      }
      return formatTemplate("Ref", typeName) + "&";
   }

   // Returns getter return type string for a property of the given class/type
   protected String getPropertyReturnString(EvdatixType type)
   {
      return getPropertyReturnOrInParamString(type);
   }

   // Returns method return type string for the given class/type
   protected String getMethodReturnString(EvdatixType type)
   {
      String typeName = getTypeString(type);

      if (type.isPrimitive() && !type.isArray()) {
         return typeName;
      }
      return typeName + " *";
   }
   
   // Returns the value type string for a property return type or a method input parameter type.
   // The output is either a raw type, a reference type, an array type, or an optional type.
   private String getPropertyReturnOrInParamString(EvdatixType type)
   {
      String typeName = getTypeString(type);

      if (!type.isSingleValue()) {
         return typeName + " *";
      }
      if (type.isOptional()) {
         return "const " + typeName + "&";
      }
      switch (type.getTypeId()) {
      case STRING:     // fall through
      case DATETIME:   // fall through
      case TYPENAME:   // fall through
      case METHODNAME: // fall through
      case PROPPATH:   // fall through
      case URI:        // fall through
      case BINARY:
         return "const " + typeName + "&";
      default:
         return typeName;
      }
   }

   // Returns class name qualified by its containers, excluding its namespace.
   protected String getFullClassName(EvdatixType.Object obj)
   {
      String fullName = obj.getClassName();
      if (obj.getContainer() != null) {
         fullName = join(obj.getContainerNameList(), "::") + "::" + fullName;
      }
      return fullName;
   }
   
   // Fully qualified stub name excluding its namespace. i.e. <HeadContainerName>::<MidContainerName>::...::<TailContainerName>::<ClassName>Stub
   protected String getFullStubName(EvdatixType.ManagedObject mobj)
   {
      String fullName = getStubName(mobj);
      if (mobj.getContainer() != null) {
         fullName = join(mobj.getContainerNameList(), "::") + "::" + fullName;
      }
      return fullName;
   }
   
   // Returns fully qualified class name with its namespace and "::" prepended to it for qualification. i.e. ::<Namespace>::<HeadContainerName>::<MidContainerName>::...::<TailContainerName>::<ClassName>
   protected String getQualifiedClassName(EvdatixType.Object obj)
   {
      return qualifyClassName(obj, getFullClassName(obj));
   }

   // Returns class name of stub(proxy) of a managed object. i.e. <ClassName>Stub
   protected String getStubName(EvdatixType.ManagedObject mobj)
   {
      return mobj.getClassName() + "Stub";
   }
   
   // Returns the header file path of a class, using its container for nested classes. i.e. <Directory>/<Namespace>/.../<ClassName>.h
   protected String getHeaderFile(EvdatixType.Object obj, String directory)
   {
      while (obj.getContainer() != null) {
         obj = obj.getContainer();
      }
      String className = getQualifiedClassName(obj);

      if (className.startsWith("::")) {
         className = className.replaceFirst("::", "");
      }
  
      String filename = className.replaceAll("::", "/") + ".h";
      if (directory.length() > 0) {
         filename = directory + "/" + filename;
      }

      return filename;
   }

   // Returns fully qualified stub name with its namespace prepended for qualification. i.e. ::<Namespace>::<HeadContainerName>::<MidContainerName>::...::<TailContainerName>::<ClassName>Stub
   protected String getQualifiedStubName(EvdatixType.ManagedObject mobj)
   {
      return qualifyClassName(mobj, getFullStubName(mobj));
   }

   // Prepends fully qualified class or stub name with its namespace prepended for qualification.
   private String qualifyClassName(EvdatixType.Object obj, String className)
   {
      String namespace = obj.getNamespace();
      if (namespace.length() > 0) {
         className = namespace.replace(".", "::") + "::" + className;
      }
      return "::" + className;
   }

   protected boolean shouldSkipPropInConstructor(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      if (obj.isFault() && 
         (getFormalName(prop).equals("faultCause_")
          || getFormalName(prop).equals("faultMessage_"))) {
         return true;
      }
      return false;
   }
}

// Local Variables:
// mode: JDE
// End:
