/*
 * Checks privilege references across a tree of evdatix objects, then lets a subclass write
 * privilege definitions. emitObjects loads privileges from the XML path captured by setOptions and
 * also accepts system-defined ids. It walks every object recursively, checking property, method,
 * subclass and parameter privilege ids against those sets and removing each id it finds from the
 * unused set. Managed methods left with no privilege are collected; if any exist they are printed
 * and the run aborts before a file is opened. setOptions must run first, otherwise loadPrivileges
 * gets a null path.
 */
import com.sun.mirror.apt.Filer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract
class PrivilegeValidator extends EvdatixEmitter {

   private final String _filename;
   /**
    * Replaced by the loaded list in emitObjects, so subclasses should read it only from
    * emitPrivileges.
    */
   protected ArrayList<Privilege> _privList;
   private ArrayList<String> _noPrivMethods;
   private Set<String> _privs;
   /**
    * Starts as every loaded id and shrinks as references are found; system ids never enter it.
    */
   private Set<String> _unusedPrivs;
   private Set<String> _systemPrivs;
   private String _privXml;

   PrivilegeValidator(Filer filer, String filename)
   {
      super(filer);
      _filename = filename;
      _privList = new ArrayList<Privilege>();
      _noPrivMethods = new ArrayList<String>();
      _privs = new HashSet<String>();
      _unusedPrivs = new HashSet<String>();
      _systemPrivs = new HashSet<String>();
   }

   public void setOptions(Map<String, String> options)
   {
      // Only the "xml" key is recognised, and other keys are ignored; without it _privXml stays
      // null.
      for(String key : options.keySet()) {
         if(key.equals("xml")) {
            _privXml = options.get(key);
         }
      }
   }

   @Override
   public
   void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();
      _systemPrivs.addAll(privBuilder.systemDefinedPrivileges());
      _privList = privBuilder.loadPrivileges(_privXml);
      for(Privilege priv : _privList) {
         _privs.add(priv.GetId());
         _unusedPrivs.add(priv.GetId());
      }
      for(EvdatixType.Object obj : objects) {
         processObject(obj);
      }
      // Missing privileges are gathered across all objects, so one run lists every offending
      // method before throwing.
      if (_noPrivMethods.size() > 0) {
         System.out.println("Methods without a privilege annotation:");
         for (String method : _noPrivMethods) {
            System.out.println("    " + method);
         }
         throw new RuntimeException("Fix managed methods missing privileges.");
      }
      beginFile(_filename);
      emitPrivileges();
      endFile();
   }
   
   private void checkPrivilege(String objName, String method, String privId)
   {
      // An id counts as known if it is in either set; an unknown id throws at once and stops the
      // walk.
      if ((!_privs.contains(privId)) && (!_systemPrivs.contains(privId))) {
         throw new RuntimeException("Method/Property \"" +
                                    objName + "." + method + "\" refers to unknown privilege " + privId);
      }
      if (_unusedPrivs.contains(privId)) {
         _unusedPrivs.remove(privId);
      }
   }

   private void checkIsManagedObject(String type, EvdatixType.Object obj)
   {
      if(!(obj instanceof EvdatixType.ManagedObject)) {
         throw new RuntimeException(type + ": not a managed object and cannot have" +
                                    " associated privilege");
      }
   }

   private void processObject(EvdatixType.Object obj)
   {
      // Nested objects are checked before their parent, so an error in a nested type surfaces
      // first.
      for(EvdatixType.Object nestedObj : obj.getNestedList()) {
         processObject(nestedObj);
      }
      if(obj instanceof EvdatixType.DataObject) {
         processDataObject((EvdatixType.DataObject) obj);
      }
      else if(obj instanceof EvdatixType.ManagedObject) {
         processManagedObject((EvdatixType.ManagedObject) obj);
      }
   }

   private void processDataObject(EvdatixType.DataObject dobj)
   {
      for(EvdatixType.Property prop : dobj.getPropertyList()) {
         String privId = prop.getPrivilegeId();
         if(privId != null) {
            checkPrivilege(dobj.getQualifiedEvdatixType(), prop.getName(), privId);
         }
      }
   }

   private void processManagedObject(EvdatixType.ManagedObject mobj)
   {
      String objName = mobj.getQualifiedEvdatixType();
      for(EvdatixType.Method method : mobj.getMethodList()) {
         boolean hasPrivilege = false;
         String methodPrivId = method.getPrivilegeId();
         if(methodPrivId != null) {
            hasPrivilege = true;
            checkPrivilege(objName, method.getName(), methodPrivId);
         }
         HashMap<String, String> subclassPrivs = method.getSubclassPrivileges();
         if(subclassPrivs != null) {
            for(String subPrivId : subclassPrivs.values()) {
               checkPrivilege(objName, method.getName(), subPrivId);
            }
         }
         for(EvdatixType.Parameter param : method.getParameterList()) {
            String privId = param.getPrivilegeId();
            if(privId != null) {
               hasPrivilege = true;
               // A parameter privilege is accepted only on a managed parameter type.
               if (! param.getType().isManaged()) {
                  throw new RuntimeException(method.getName() + "." + param.getName()
                                             + ": not a managed object and cannot have "
                                             + "an associated privilege");
               }
               // The reported name is method.param, for example "Obj.move" checking parameter
               // "target" reports "move.target".
               checkPrivilege(objName, method.getName() + "." + param.getName(), privId);
            }
         }
         // Session-specific methods may not declare a method privilege, yet they are never
         // recorded as missing one; parameter privileges are still checked for them.
         if (mobj.isSessionSpecific()) {
            if (methodPrivId != null) {
               throw new RuntimeException(objName + "." + method.getName() +
                                          ": Session specific managed object methods" +
                                          " cannot declare privileges");
            }
         } else if (! hasPrivilege &&
                    method.getSubclassPrivileges() == null &&
                    !method.isDynamicPrivs()) {
            // Any non-null subclass privilege map, even an empty one, counts as coverage. For
            // example, a method with no privilege, a null subclass map and isDynamicPrivs false is
            // recorded as "Obj.method".
            _noPrivMethods.add(objName + "." + method.getName());
         }
      }
   }

   /**
    * Called only after validation passes, between beginFile and endFile.
    */
   abstract protected void emitPrivileges();
}
