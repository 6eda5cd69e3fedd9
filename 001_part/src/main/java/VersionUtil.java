/*
 * Keeps the registry of version annotation classes loaded by name, the parent links between them,
 * and per-version properties such as WSDL name, id, display name and default flag, along with the
 * target version the processor runs for. Versions must be registered with addVersion before
 * setDirectParent links them. Each link updates the direct parent sets and the transitive ancestor
 * and descendant sets together, so isAncestor and hasDefaultChild are plain set lookups. A link
 * that closes a cycle is rejected with an exception after the sets have already been updated.
 */
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Support methods for versions.
 * Manages the calculation of ancestors from parents, and maintains
 * relations between versions and their properties.
 */
public class VersionUtil {

   /**
    * Direct parents per child, kept in a LinkedHashSet so they come back in the order
    * setDirectParent added them; versions never given a parent have no entry.
    */
   private HashMap<Class<? extends Annotation>,
               HashSet<Class<? extends Annotation>>> _directParents
           = new HashMap<Class<? extends Annotation>, HashSet<Class<? extends Annotation>>>();
   
   /**
    * Transitive ancestors per version, kept closed on every setDirectParent call.
    */
   private HashMap<Class<? extends Annotation>,
               HashSet<Class<? extends Annotation>>> _allParents
           = new HashMap<Class<? extends Annotation>, HashSet<Class<? extends Annotation>>>();
   
   /**
    * Transitive descendants per version, the mirror of _allParents.
    */
   private HashMap<Class<? extends Annotation>,
               HashSet<Class<? extends Annotation>>> _allChildren
           = new HashMap<Class<? extends Annotation>, HashSet<Class<? extends Annotation>>>();
   
   /**
    * Registered versions in the order added; addVersion skips duplicates.
    */
   private ArrayList<Class<? extends Annotation>> _versions
           = new ArrayList<Class<? extends Annotation>>();

   /**
    * Class names registered through addVersion, used by isVersion(String).
    */
   private HashSet<String> _versionNames = new HashSet<String>();
   
   /**
    * WSDL names per version; null is stored as an empty string.
    */
   private HashMap<Class<? extends Annotation>, String> _wsdlNameMap
           = new HashMap<Class<? extends Annotation>, String>();
   
   private Map<Class<? extends Annotation>, String> _versionIdMap 
           = new HashMap<Class<? extends Annotation>, String>();

   /**
    * Lookup from a registered class name back to its loaded class, used by getVersion.
    */
   private Map<String, Class<? extends Annotation>> _versionClassNameMap
              = new HashMap<String, Class<? extends Annotation>>();

   private HashMap<Class<? extends Annotation>, String> _displayNameMap
           = new HashMap<Class<? extends Annotation>, String>();
   
   /**
    * Versions marked with setIsDefault.
    */
   private Set<Class<? extends Annotation>> _defaultVersions
           = new HashSet<Class<? extends Annotation>>();

   /**
    * Version the processor is currently run for; null until setTargetVersion is called.
    */
   private Class<? extends Annotation> _targetVersion;

   VersionUtil() {
   }
   
   /**
    * Loads the class by name and requires it to be an annotation type. A class that cannot be
    * loaded or is not an annotation ends in a RuntimeException that names the class but drops the
    * cause. Adding the same class twice has no effect.
    */
   public void addVersion(String className) {
      try {
          Class<? extends Annotation> version = Class.forName(className).asSubclass(Annotation.class);
          if (!isVersion(version)) {
              _versions.add(version);
              _versionNames.add(className);
              _versionClassNameMap.put(className, version);
          }
      } catch (Exception e) {
          throw new RuntimeException("Could not load class " + className);
      }
   }
   
   public void setWsdlName(Class<? extends Annotation> version, String wsdlName) {
      _wsdlNameMap.put(version, wsdlName == null ? "" : wsdlName);
   }

   public void setVersionId(Class<? extends Annotation> version, String versionId) {
      _versionIdMap.put(version, versionId);
   }

   public void setDisplayName(Class<? extends Annotation> version, String displayName) {
      _displayNameMap.put(version, displayName);
   }

   /**
    * Both versions must already be registered. Example: after setDirectParent(B, A) and
    * setDirectParent(C, B), C's ancestors are {B, A} and A's descendants are {B, C}, because the
    * second call propagates C to every ancestor of B.
    */
   public void setDirectParent(Class<? extends Annotation> childVersion, Class<? extends Annotation> parentVersion) {
      if (! _versions.contains(childVersion)) {
         throw new RuntimeException("Child Version " + childVersion + " not found");
      }
     
      if (! _versions.contains(parentVersion)) {
         throw new RuntimeException("Parent Version " + parentVersion + " not found");
      }
     
      if (!_directParents.containsKey(childVersion)) {
         _directParents.put(childVersion, new LinkedHashSet<Class<? extends Annotation>>());
      }
         
      // A repeated link is absorbed by the set.
      _directParents.get(childVersion).add(parentVersion);

      // Initialize allParents for both child and parent
      if (!_allParents.containsKey(childVersion)) {
         _allParents.put(childVersion, new HashSet<Class<? extends Annotation>>());
      }
      if (!_allParents.containsKey(parentVersion)) {
         _allParents.put(parentVersion, new HashSet<Class<? extends Annotation>>());
      }

      // Make parent one of the ancestors of child
      _allParents.get(childVersion).add(parentVersion);
      // Inherit the ancestors of the parent                 
      _allParents.get(childVersion).addAll(_allParents.get(parentVersion));

      if (!_allChildren.containsKey(parentVersion)) {
         _allChildren.put(parentVersion, new HashSet<Class<? extends Annotation>>());
      }
      if (!_allChildren.containsKey(childVersion)) {
         _allChildren.put(childVersion, new HashSet<Class<? extends Annotation>>());
      }
      
      _allChildren.get(parentVersion).add(childVersion);
      _allChildren.get(parentVersion).addAll(_allChildren.get(childVersion));

      // add the parent to child and all of its anscestors children set 
      for (Class<? extends Annotation> child : _allChildren.get(childVersion)) {
         // Each existing descendant of the child also inherits the new parent and its ancestors,
         // so the closure stays complete whatever order links are added in.
         _allParents.get(child).add(parentVersion);
         _allParents.get(child).addAll(_allParents.get(parentVersion));
      }

      // add the child to parent and all of its anscestor parent set
      for (Class<? extends Annotation> parent : _allParents.get(parentVersion)) {
         // Likewise, each ancestor of the parent gains the child and its descendants.
         _allChildren.get(parent).add(childVersion);
         _allChildren.get(parent).addAll(_allChildren.get(childVersion));
      }

      // check for cycles
      // Note that in addition to catching simple cycles such as
      // v1.inherits v2 && v2.inherits v1, checking _allParent/_allChildren
      // mutually will catch obscure errors such as
      // v1.inherits v2 && v2.inherits v1 && v4.inherits v3 && v3.inherits v4
      if (_allParents.get(childVersion).contains(childVersion) ||     
          _allChildren.get(childVersion).contains(childVersion) ||
          _allParents.get(parentVersion).contains(parentVersion) ||
          _allChildren.get(parentVersion).contains(parentVersion)) {
         // Thrown when a version appears among its own ancestors or descendants; by then the sets
         // already contain the loop.
         throw new RuntimeException("Cyclic dependency between versions");
      }
   }

   /**
    * Reflexive: a version counts as its own ancestor, and a version with no recorded parents is an
    * ancestor only of itself.
    */
   public boolean isAncestor(Class<? extends Annotation> version, Class<? extends Annotation> possibleParentVersion) {
      boolean retVal =  (version == possibleParentVersion);
      if (!retVal && _allParents.get(version) != null) {
         retVal =  (_allParents.get(version).contains(possibleParentVersion));
      }
      return retVal;
   }

   public boolean isVersion(Class<? extends Annotation> version) {
      return _versions.contains(version);      
   }

   public boolean isVersion(String name) {
      return _versionNames.contains(name);
   }

   /**
    * Returns the live registration list, in the order versions were added.
    */
   public List<Class<? extends Annotation>> getVersions() {
      return _versions;      
   }

   /**
    * @return all the versions which are the ancestors of the target version.
    */
   public List<Class<? extends Annotation>> getTargetVersions() {
      // Includes the target itself, since isAncestor is reflexive, and keeps registration order;
      // an unset target yields an empty list.
      ArrayList<Class<? extends Annotation>> targetVersions = new ArrayList<Class<? extends Annotation>>();
      for (Class<? extends Annotation> version : getVersions()) {
         if (isAncestor(_targetVersion, version)) {
            targetVersions.add(version);
         }
      }
      return targetVersions;
   }
   
   /**
    * Returns the live set, or null for a version with no recorded parents, which callers must
    * check for.
    */
   public HashSet<Class<? extends Annotation>> getDirectParents(Class<? extends Annotation> version) {
      return _directParents.get(version);
   }

   /**
    * Null for versions never given a WSDL name.
    */
   public String getWsdlName(Class<? extends Annotation> version) {
      return _wsdlNameMap.get(version);     
   }

   public String getVersionId(Class<? extends Annotation> version) {
      return _versionIdMap.get(version);     
   }

   public String getDisplayName(Class<? extends Annotation> version) {
      return _displayNameMap.get(version);     
   }

   public void setIsDefault(Class<? extends Annotation> version) {
      _defaultVersions.add(version);
   }

   public boolean isDefault(Class<? extends Annotation> version) {
      return _defaultVersions.contains(version);
   }
   
   /**
    * True if the version itself or any of its transitive descendants is marked default.
    */
   public boolean hasDefaultChild(Class<? extends Annotation> version) {
      if (isDefault(version)) {
         return true;
      }
      HashSet<Class<? extends Annotation>> allChildren = _allChildren.get(version);   
      if (allChildren != null) {   
         for (Class<? extends Annotation> cl : allChildren) {
            if (isDefault(cl)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Version which we are currently running the processor for.
    */
   public Class<? extends Annotation> getTargetVersion() {
      return _targetVersion;
   }

   public void setTargetVersion(Class<? extends Annotation> targetVersion) {
      _targetVersion = targetVersion;
   }

   /**
    * Static, so the setting is shared by every VersionUtil instance rather than held per instance.
    */
   private static boolean _twoOperationsForTaskMethod = false;
   
   public static boolean getTwoOperationsForTaskMethod() {
      return _twoOperationsForTaskMethod;
   }

   public static void setTwoOperationsForTaskMethod(boolean b) {
      _twoOperationsForTaskMethod = b; 
   }
   
   /**
    * Null for class names not registered through addVersion.
    */
   public Class<? extends Annotation> getVersion(String className) {
      if (_versionClassNameMap.containsKey(className)) {
          return _versionClassNameMap.get(className);
      }
      return null;
   }
   
   
}
