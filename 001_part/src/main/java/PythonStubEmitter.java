import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;

public
class PythonStubEmitter extends EvdatixEmitter {
   private String _filename;
   private AnnotationProcessorEnvironment _env;
   
   PythonStubEmitter(AnnotationProcessorEnvironment   env,
                     Filer                            filer,
                     String                           filename)
      throws IOException
   {
      super(filer);
      _filename = filename;
      _env      = env;
   }

   public
   void setHideOption(boolean hide)
   {
      setHideInternalDecls(hide);
      setHideUndocumentedDecls(hide);
   }

   private
   String privqq(String privilegeId)
   {
      if(privilegeId == null) {
         return "None";
      }
      return qq(privilegeId);
   }

   @Override
public
   void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_filename);

      emitLine("# ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine("from VmomiSupport import CreateDataType, CreateManagedType, CreateEnumType, AddVersion, AddVersionParent, F_LINK, F_LINKABLE, F_OPTIONAL");
      emitLine();

      for(Class<? extends Annotation> version : getVersionInfo().getVersions()) {
         if(!shouldEmitVersion(getVersionInfo(), version)) {
            continue;
         }
         String versionId = getVersionInfo().getVersionId(version);
         emitLine("AddVersion(" + qq(version.getCanonicalName()) + ", "
                                + qq(getVersionInfo().getWsdlName(version)) + ", "
                                + qq(versionId == null ? "" : versionId) + ", "
                                + (getVersionInfo().isDefault(version) ? "1" : "0") + ", "
                                + qq(getServiceUtil().schemaNamespaceId(version)) + ")");
      }

      for(Class<? extends Annotation> version : getVersionInfo().getVersions()) {
         if(!shouldEmitVersion(getVersionInfo(), version)) {
            continue;
         }
         for(Class<? extends Annotation> parent : getVersionInfo().getVersions()) {
            if(getVersionInfo().isAncestor(version, parent)) {
               emitLine("AddVersionParent(" + qq(version.getCanonicalName()) + ", " + qq(parent.getCanonicalName()) + ")");
            }
         }
      }
      emitLine();

      for(EvdatixType.Object obj : objects) {
         emitObject(obj);
      }
      endFile();
   }

   private
   void emitObject(EvdatixType.Object obj)
   {
      if(obj instanceof EvdatixType.ManagedObject) {
         emitManagedObject((EvdatixType.ManagedObject) obj);
      }
      else if(obj instanceof EvdatixType.DataObject) {
         emitDataObject((EvdatixType.DataObject) obj);
      }
      else if(obj instanceof EvdatixType.Enum) {
         emitEnum((EvdatixType.Enum) obj);
      }
      else {
         throw new RuntimeException("Unexpected object type");
      }

      // Emit nested object definitions
      for(EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }
   }

   private
   void emitManagedObject(EvdatixType.ManagedObject	obj)
   {
      if(!shouldGenerateFor(obj))
         return;
      String line = "CreateManagedType(";
      line += qq(obj.getQualifiedEvdatixType()) + ", ";
      line += qq(obj.getWsdlName()) + ", ";
      line += qq(obj.getBaseObject().getQualifiedEvdatixType()) + ", ";
      line += qq(obj.getVersion().getCanonicalName()) + ", ";
      ArrayList<String> properties = new ArrayList<String>();
      ArrayList<String> methods    = new ArrayList<String>();
      for(EvdatixType.Property property : obj.getPropertyList()) {
         if(!shouldGenerateFor(obj, property))
            continue;
         properties.add("(" + qq(property.getName()) + ", "
                            + qq(EmitterUtils.evdatixTypeName(property.getType())) + ", "
                            + qq(property.getVersion().getCanonicalName()) + ", "
                            + fieldFlags(property.getType()) + ", "
                            + privqq(property.getPrivilegeId()) + ")");
      }
      for(EvdatixType.Method method : obj.getMethodList()) {
         if(!shouldGenerateFor(obj, method))
            continue;
         String methodText = "(" + qq(method.getName()) + ", ";
         methodText += qq(method.getWsdlName()) + ", ";
         methodText += qq(method.getVersion().getCanonicalName()) + ", (";
         for(EvdatixType.Parameter param : method.getParameterList()) {
            if(!shouldGenerateFor(param))
               continue;
            methodText += "(" + qq(param.getName()) + ", "
                            + qq(EmitterUtils.evdatixTypeName(param.getType())) + ", "
                            + qq(param.getVersion().getCanonicalName()) + ", "
                            + fieldFlags(param.getType()) + ", "
                            + privqq(param.getPrivilegeId()) + "),";
         }
         methodText += "), ";
         EvdatixType methodReturnType = method.getReturnType();
         EvdatixType wireType;
         if(method.isTask() && EvdatixType.Method.taskReturnType() != null)
            wireType = EvdatixType.Method.taskReturnType();
         else
            wireType = methodReturnType;
         methodText += "(" + fieldFlags(methodReturnType) + ", "
                      + qq(EmitterUtils.evdatixTypeName(wireType)) + ", "
                      + qq(EmitterUtils.evdatixTypeName(methodReturnType)) + ")"
                      + ", ";
         methodText += privqq(method.getPrivilegeId()) + ", ";

         ArrayList<EvdatixType.DataObject> faults = method.getFaultList();
         if((faults != null) && (faults.size() > 0)) {
            methodText += "[";
            for(EvdatixType.Object fault:faults) {
               methodText += qq(fault.getQualifiedEvdatixType()) + ", ";
            }
            methodText += "]";
         }
         else {
            methodText += "None";
         }
 
         methodText += ")";
         methods.add(methodText);
      }
      if(properties.size() > 0) {
         line += "[" + join(properties, ", ") + "]";
      }
      else {
         line += "None";
      }
      line += ", ";
      if(methods.size() > 0) {
         line += "[" + join(methods, ", ") + "]";
      }
      else {
         line += "None";
      }
      line += ")";
      emitLine(line);
   }

   private
   void emitDataObject(EvdatixType.DataObject obj)
   {
      if(!shouldGenerateFor(obj))
         return;
      String line = "CreateDataType(";
      line += qq(obj.getQualifiedEvdatixType()) + ", ";
      line += qq(obj.getWsdlName()) + ", ";
      line += qq(obj.getBaseObject().getQualifiedEvdatixType()) + ", ";
      line += qq(obj.getVersion().getCanonicalName()) + ", ";
      ArrayList<String> properties = new ArrayList<String>();
      for(EvdatixType.Property property : obj.getPropertyList()) {
         if(!shouldGenerateFor(obj, property))
            continue;
         EvdatixType type = property.getType();
         properties.add("(" + qq(property.getName()) + ", "
                            + qq(EmitterUtils.evdatixTypeName(type)) + ", "
                            + qq(property.getVersion().getCanonicalName()) + ", "
                            + fieldFlags(type) + ")");
      }
      if(properties.size() > 0) {
         line += "[" + join(properties, ", ") + "]";
      }
      else {
         line += "None";
      }
      line += ")";
      emitLine(line);
   }

   static
   String fieldFlags(EvdatixType type)
   {
      ArrayList<String> flags = new ArrayList<String>();
      if(type.isLink()) {
         flags.add("F_LINK");
      }
      if(type.isLinkable()) {
         flags.add("F_LINKABLE");
      }
      if (type.isOptional()) {
         flags.add("F_OPTIONAL");
      }
      String result = join(flags, " | ");
      return result.length() == 0 ? "0" : result;
   }

   private
   void emitEnum(EvdatixType.Enum obj)
   {
      String line = "CreateEnumType(";
      line += qq(obj.getQualifiedEvdatixType()) + ", ";
      line += qq(obj.getWsdlName()) + ", ";
      line += qq(obj.getVersion().getCanonicalName()) + ", ";
      ArrayList<String> values = new ArrayList<String>();
      for(String value : obj.getValueList()) {
         values.add(qq(value));
      }
      line += "[" + join(values, ", ") + "])";
      emitLine(line);
   }

   private
   String wsdlName(EvdatixType type)
   {
      String typeName;
      switch(type.getTypeId()) {
      case BOOLEAN: typeName = "boolean";         break;
      case BYTE:    typeName = "byte";            break;
      case SHORT:   typeName = "short";           break;
      case INT:     typeName = "int";             break;
      case LONG:    typeName = "long";            break;
      case FLOAT:   typeName = "float";           break;
      case DOUBLE:  typeName = "double";          break;
      case STRING:  typeName = "string";          break;
      case DATETIME:typeName = "dateTime";        break;
      case TYPENAME:    typeName = "TypeName";       break;
      case METHODNAME:  typeName = "MethodName";     break;
      case PROPPATH:    typeName = "PropertyPath";   break;
      case URI:     typeName = "anyURI";          break;
      case BINARY:  typeName = "binary";          break;
      case ANY:     typeName = "anyType";         break;
      case VOID:    typeName = "void";            break;
      case ENUM:
      case MANAGED:
      case DATA:
         EvdatixType.Object obj = type.getObject();
         typeName = null;
         if(obj != null) {
            typeName = obj.getWsdlName();
         }
         else if(type.isData()) {
            typeName = "DataObject";
         }
         else {
            typeName = "ManagedObject";
         }
         break;
      default: throw new RuntimeException("Unexpected object type");
      }
      if(type.isArray()) {
         typeName = "ArrayOf" + capitalize(typeName);
      }
      return typeName;
   }

   static
   boolean shouldEmitVersion(VersionUtil versionInfo, Class<? extends Annotation> version)
   {
      Class<? extends Annotation> targetVersion = versionInfo.getTargetVersion();
      if(targetVersion == null) {
         return true;
      }
      return versionInfo.isAncestor(targetVersion, version);
   }
}
