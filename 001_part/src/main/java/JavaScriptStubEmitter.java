import com.sun.mirror.apt.Filer;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

/**
 * The JavaScript counterpart of PythonStubEmitter: one plain script that registers the versions of
 * the target, their parents, and every emitted enum, data type and managed type, with the same
 * information, in the same order. Python tuples become arrays and None becomes null. The script
 * calls AddVersion, AddVersionParent, CreateEnumType, CreateDataType and CreateManagedType and
 * reads F_LINK, F_LINKABLE and F_OPTIONAL, which whatever loads it defines first.
 *
 * No EvdatixApf is handed to this emitter. The versions come from the version info; the object
 * list, its nested lists and their members already hold only what the target version has.
 */
public
class JavaScriptStubEmitter extends EvdatixEmitter {
   private String _filename;

   JavaScriptStubEmitter(Filer filer, String filename)
   {
      super(filer);
      _filename = filename;
   }

   @Override
   public
   void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      beginFile(_filename);

      emitLine("// ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine("// Expects AddVersion, AddVersionParent, CreateEnumType, CreateDataType, CreateManagedType,");
      emitLine("// F_LINK, F_LINKABLE and F_OPTIONAL to be defined.");
      emitLine();

      VersionUtil versions = getVersionInfo();
      for(Class<? extends Annotation> version : versions.getVersions()) {
         if(!PythonStubEmitter.shouldEmitVersion(versions, version)) {
            continue;
         }
         String versionId = versions.getVersionId(version);
         emitLine("AddVersion(", qq(version.getCanonicalName()), ", ",
                  qq(versions.getWsdlName(version)), ", ",
                  qq(versionId == null ? "" : versionId), ", ",
                  String.valueOf(versions.isDefault(version)), ", ",
                  qq(getServiceUtil().schemaNamespaceId(version)), ");");
      }
      for(Class<? extends Annotation> version : versions.getVersions()) {
         if(!PythonStubEmitter.shouldEmitVersion(versions, version)) {
            continue;
         }
         for(Class<? extends Annotation> parent : versions.getVersions()) {
            if(versions.isAncestor(version, parent)) {
               emitLine("AddVersionParent(", qq(version.getCanonicalName()), ", ",
                        qq(parent.getCanonicalName()), ");");
            }
         }
      }
      emitLine();

      for(EvdatixType.Object obj : objects) {
         emitObject(obj);
      }
      endFile();
   }

   /**
    * One Create call for the object, then one for each nested type, depth first.
    */
   private
   void emitObject(EvdatixType.Object obj)
   {
      if(obj instanceof EvdatixType.ManagedObject) {
         ArrayList<String> methods = new ArrayList<String>();
         for(EvdatixType.Method method : ((EvdatixType.ManagedObject) obj).getMethodList()) {
            methods.add(method(method));
         }
         emitLine("CreateManagedType(", typeHead(obj), ", ",
                  arrayOrNull(fields(obj.getPropertyList(), true)), ", ",
                  arrayOrNull(methods), ");");
      }
      else if(obj instanceof EvdatixType.DataObject) {
         emitLine("CreateDataType(", typeHead(obj), ", ",
                  arrayOrNull(fields(obj.getPropertyList(), false)), ");");
      }
      else {
         ArrayList<String> values = new ArrayList<String>();
         for(String value : ((EvdatixType.Enum) obj).getValueList()) {
            values.add(qq(value));
         }
         emitLine("CreateEnumType(", qq(obj.getQualifiedEvdatixType()), ", ",
                  qq(obj.getWsdlName()), ", ", qq(obj.getVersion().getCanonicalName()), ", [",
                  join(values, ", "), "]);");
      }

      for(EvdatixType.Object nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }
   }

   /**
    * Name, WSDL name, base type and version of a data or managed type.
    */
   private static
   String typeHead(EvdatixType.Object obj)
   {
      return qq(obj.getQualifiedEvdatixType()) + ", " + qq(obj.getWsdlName()) + ", "
         + qq(obj.getBaseObject().getQualifiedEvdatixType()) + ", "
         + qq(obj.getVersion().getCanonicalName());
   }

   /**
    * [name, type, version, flags] per property or parameter, with the privilege id last when
    * withPrivilege (managed properties and parameters).
    */
   private static
   ArrayList<String> fields(ArrayList<? extends EvdatixType.Field> fields, boolean withPrivilege)
   {
      ArrayList<String> result = new ArrayList<String>();
      for(EvdatixType.Field field : fields) {
         String text = "[" + qq(field.getName()) + ", "
            + qq(EmitterUtils.evdatixTypeName(field.getType())) + ", "
            + qq(field.getVersion().getCanonicalName()) + ", "
            + PythonStubEmitter.fieldFlags(field.getType());
         if(withPrivilege) {
            text += ", " + qqOrNull(field.getPrivilegeId());
         }
         result.add(text + "]");
      }
      return result;
   }

   /**
    * [name, WSDL name, version, [parameters], [return flags, wire return type, declared return
    * type], privilege id, faults]. A task method's wire return type is the task type.
    */
   private static
   String method(EvdatixType.Method method)
   {
      EvdatixType returnType = method.getReturnType();
      EvdatixType wireType = returnType;
      if(method.isTask() && EvdatixType.Method.taskReturnType() != null) {
         wireType = EvdatixType.Method.taskReturnType();
      }
      ArrayList<String> faults = new ArrayList<String>();
      for(EvdatixType.DataObject fault : method.getFaultList()) {
         faults.add(qq(fault.getQualifiedEvdatixType()));
      }
      return "[" + qq(method.getName()) + ", " + qq(method.getWsdlName()) + ", "
         + qq(method.getVersion().getCanonicalName()) + ", ["
         + join(fields(method.getParameterList(), true), ", ") + "], ["
         + PythonStubEmitter.fieldFlags(returnType) + ", "
         + qq(EmitterUtils.evdatixTypeName(wireType)) + ", "
         + qq(EmitterUtils.evdatixTypeName(returnType)) + "], "
         + qqOrNull(method.getPrivilegeId()) + ", " + arrayOrNull(faults) + "]";
   }

   private static
   String qqOrNull(String s)
   {
      return s == null ? "null" : qq(s);
   }

   private static
   String arrayOrNull(ArrayList<String> items)
   {
      return items.isEmpty() ? "null" : "[" + join(items, ", ") + "]";
   }
}
