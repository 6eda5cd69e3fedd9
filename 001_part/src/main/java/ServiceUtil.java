/*
 * Resolves which service each version annotation belongs to by looking for a service annotation on
 * the version's enclosing type, then further enclosing types, then its package and parent
 * packages. For the target version chosen in VersionUtil, it works out which services' schemas
 * import which others, which services the target's operations and messages cover, and which
 * ancestor versions each service contributes. init must run before the query methods give real
 * answers. It fills importTypesMap and namespaceMap by walking the target's parent versions,
 * closes the imports transitively, gathers the operation services from supportsManagedObjectsOf
 * annotations, and finally groups the target's ancestor versions by service. Before init finishes,
 * the namespace and target-service queries return an empty string or null.
 */
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import evdatix.service;
import evdatix.supportsManagedObjectsOf;

/*
 * This class provides service related support methods.
 */
public class ServiceUtil {
   
   /**
    * Supplies the target version and the version parent graph that every walk in this class
    * follows.
    */
   private VersionUtil verUtil;

   private service targetService;
   
   /**
    * Annotation processing environment, used to look up type and package declarations by name.
    */
   private AnnotationProcessorEnvironment env;
   
   // constants
   private static final String NONE_SERVICENAMESPACE = "";
    
   /**
    * Maps each service name reached from the target version to the names of services whose schemas
    * it imports; after init each set holds the transitive closure.
    */
   private HashMap<String, Set<String>> importTypesMap = new HashMap<String, Set<String>>();
    
   /**
    * Maps each reached service name to the namespace on its service annotation; filled alongside
    * importTypesMap.
    */
   private HashMap<String, String> namespaceMap = new HashMap<String, String>();
    
   /**
    * Maps each reached service name to the versions that are the target or its ancestors and
    * belong to that service, in VersionUtil's registration order.
    */
   private HashMap<String, List<Class<? extends Annotation>>> includedVersionsMap = 
                                 new HashMap<String, List<Class<? extends Annotation>>>();

   /**
    * Names of services whose operations are generated: the target service plus those named by
    * supportsManagedObjectsOf annotations, followed recursively.
    */
   private HashSet<String> includedOpSet = new HashSet<String>();

   /**
    * Set only when init reaches its end; if the target's service cannot be resolved, init returns
    * early and this stays false.
    */
   private boolean initialized = false;
   
   /**
    * Cache from package name to resolved service, used by isPackageFromTargetService; failed
    * lookups throw and are not cached.
    */
   private HashMap<String, service> packageService = new HashMap<String, service>();
       
   public ServiceUtil(VersionUtil verUtil, AnnotationProcessorEnvironment env) {
      this.env = env;
      this.verUtil = verUtil;
   }

   /**
    * Order matters: the import map must exist before it is closed, and buildIncludedVersionsMap
    * only fills lists for services already keyed in importTypesMap.
    */
   void init() {
      Class<? extends Annotation> targetVer = verUtil.getTargetVersion();      
      try {
         // A target version whose service cannot be found leaves the object uninitialized instead
         // of failing.
         targetService = getService(targetVer);
      } catch (Exception e) {
         return;
      }
      
      buildImportSchemaMap(targetVer);
      /* merge the import typesMap using transitive relationship to handle nested include
       * eg.
       * Include A.B
       * Include B.C
       * will result in
       * include A.B
       * include B.C
       * include A.C (merged from A.B and B.C => A includes C)
       */
      for (String srv : importTypesMap.keySet()) {
         // Each service starts from an empty result set, so its closure is computed from its
         // direct imports; replacing the value of an existing key adds no keys while the key set
         // is being iterated.
         HashSet<String> results = new HashSet<String>();
         mergeImportTypes(srv, results);
         importTypesMap.put(srv, results);
      }
      buildIncludedOpSet(targetVer);
      // The target service's own operations are included even when no supportsManagedObjectsOf
      // annotation is found.
      includedOpSet.add(targetService.name());
      // Every operation service must also have been reached by the import walk, otherwise it would
      // have no entry in namespaceMap or includedVersionsMap; the message lists the whole included
      // set.
      if (!importTypesMap.keySet().containsAll(includedOpSet)) {
         throw new RuntimeException ("invalid serivce names : " + includedOpSet);
      }

      buildIncludedVersionsMap();
      initialized = true;
   }
   
   public boolean isInitialized() {
      return initialized;
   }

   /**
    * Depth-first transitive closure: adds the direct imports of targetSrv that are not yet in
    * results, then recurses only into those newly added, so each service is expanded once and
    * import cycles terminate. Example: with A importing {B} and B importing {C}, merging A adds B,
    * recurses into B and adds C, giving {B, C}.
    */
   private void mergeImportTypes(String targetSrv, HashSet<String> results) {
      Set<String> srvs = importTypesMap.get(targetSrv);
      ArrayList<String> tmp = new ArrayList<String>(srvs);
      tmp.removeAll(results);
      results.addAll(tmp);
      for (String srv : tmp) {
         mergeImportTypes(srv, results);
      }         
   }
   
   /**
    * Prints the target service, its namespace and the four computed tables to standard output for
    * diagnosis.
    */
   public void printSummary() {
      System.out.println("target service : " + getTargetService());
      System.out.println("target name space : " + schemaNamespaceId(getTargetService()));

      System.out.println("import type map");
      for (String srv : importTypesMap.keySet()) {
         System.out.println("  Service : " + srv);
         for (String imp : importTypesMap.get(srv)) {
            System.out.println("     import : " + imp);
         }
      }

      System.out.println("");
      System.out.println("namespaceMap");
      for (String srv : namespaceMap.keySet()) {
         System.out.println("  service = " + srv + " : ns = " + namespaceMap.get(srv));
      }

      System.out.println("");
      System.out.println("includedVersionsMap :");
      for (String srv : includedVersionsMap.keySet()) {
         System.out.println ("   service : " + srv);
         List<Class<? extends Annotation>> vers = includedVersionsMap.get(srv);
         for (Class<? extends Annotation> ver : vers) {
            System.out.println("     version : " + ver.getName());
         }
      }
      
      System.out.println("");
      System.out.println("includedOpServiceSet :");
      for (String srv : includedOpSet) {
         System.out.println (" service  :" + srv);
      }
   }

   // check if the version should be included in the schema file
   public boolean shouldGenerateForSchema(String service, Class<?> version) {
      // Compares by identity against the versions collected for this service, so the service name
      // must be one reached during init.
      List<Class<? extends Annotation>> vers = includedVersionsMap.get(service);
      for (Class<?> ver : vers) {
         if (version == ver) {
            return true;
         }
      }
      return false;
   }

   /**
    * True when the version is among the included versions of any operation service.
    */
   public boolean shouldGenerateForOps(Class<?> version) {
      for (String service : includedOpSet) {
         if (shouldGenerateForSchema(service, version)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Messages are generated exactly for the services collected in includedOpSet.
    */
   public boolean shouldGenerateForMessages(String service) {
      return includedOpSet.contains(service);
   }
   
   /**
    * Returns the live map, so callers see, and can change, the closed import sets.
    */
   public HashMap<String, Set<String>> getImportTypesMap() {
      return importTypesMap;
   }
         
   /**
    * Creates an empty list for each reached service, then walks every registered version in
    * VersionUtil order and files each one that is the target or its ancestor under its service.
    * Versions whose service was not reached by the import walk are skipped.
    */
   private void buildIncludedVersionsMap() {
      for (String srv : importTypesMap.keySet()) {
         includedVersionsMap.put(srv, new ArrayList<Class<? extends Annotation>>());
      }
      Class<? extends Annotation> targetVer = verUtil.getTargetVersion();
      List<Class<? extends Annotation>> allVers = verUtil.getVersions();
      for (Class<? extends Annotation> ver : allVers) {
         if (verUtil.isAncestor(targetVer, ver)) {
            service srv = getService(ver);
            List<Class<? extends Annotation>> vers = includedVersionsMap.get(srv.name());
            if (vers != null) {
               vers.add(ver);
            }
         }
      }
   }

   /**
    * Reads the supportsManagedObjectsOf annotation from the version's declaration, or null if it
    * has none.
    */
   private supportsManagedObjectsOf getSupportsManagedObjectsOf(Class<? extends Annotation> version) {
      Declaration del = env.getTypeDeclaration(version.getName());
      return del.getAnnotation(supportsManagedObjectsOf.class);
   }
   
   /**
    * Finds the nearest version carrying supportsManagedObjectsOf, starting at the given version
    * and moving to parents of its own service; if none is found, nothing is added. Each named
    * service is added, and the walk repeats from that service's version found above the annotated
    * version, so services listed transitively are included too. A named service with no reachable
    * version is an error.
    */
   private void buildIncludedOpSet(Class<? extends Annotation> targetVer) {
      supportsManagedObjectsOf moTypes = getSupportsManagedObjectsOf(targetVer);
      Class<? extends Annotation> version = targetVer;
      String ownServiceName = getService(version).name();
      while (moTypes == null) {
         version = findParentVersion(ownServiceName, version);
         if (version == null) {
            return;
         } 
         moTypes = getSupportsManagedObjectsOf(version);
      }
      String[] services = moTypes.value();
      for (String serviceName : services) {
         includedOpSet.add(serviceName);
         Class<? extends Annotation> ver = findParentVersion(serviceName, version);
         if (ver == null) {
            throw new RuntimeException("No version found for service : " + serviceName);
         }
         buildIncludedOpSet(ver);
      }
   }

   /**
    * Searches upward from start for a version of serviceName: first among start's direct parents,
    * in their recorded order, then through a parent of start's own service. Returns null when
    * start has no recorded parents or the search finds nothing.
    */
   private Class<? extends Annotation> findParentVersion(String serviceName, 
                                            Class<? extends Annotation> start) {
      Class<? extends Annotation> parent = null; 
      HashSet<Class<? extends Annotation>> parents = verUtil.getDirectParents(start);
		if (parents != null) {
			Iterator<Class<? extends Annotation>> it = parents.iterator();
			while (it.hasNext()) {
				Class<? extends Annotation> ver = it.next();
				if (serviceName.equals(getService(ver).name())) {
					parent = ver;
					break;
				}
			}
			if (parent == null) {
				service srv = getService(start);
				it = parents.iterator();
				while (it.hasNext()) {
					Class<? extends Annotation> ver = it.next();
					// Service annotations are compared by reference, and only the first parent
					// sharing start's service is followed, even if its branch finds nothing.
					if (srv == getService(ver)) {
						parent = findParentVersion(serviceName, ver);
						break;
					}
				}
			}
			return parent;
		}
		return parent;
	}

   /**
    * Records the version's service and namespace the first time that service is seen, then visits
    * the direct parents. A parent in a different service becomes an import of this service and is
    * walked at once; parents in the same service are walked afterwards.
    */
   private void buildImportSchemaMap(Class<? extends Annotation> version) {
      service srv  = getService(version);
      String srvName = srv.name();
      if (!importTypesMap.containsKey (srvName)) {
         importTypesMap.put(srvName, new HashSet<String>());                  
         namespaceMap.put(srvName, srv.namespace());
      }
      Set<String> imports = importTypesMap.get(srvName);

      // track down the ancestor chain and build the relationship between 
      // different versions and their servies. A Version imports the schema 
      // from its direct parent versions.
      HashSet<Class<? extends Annotation>> parents = verUtil.getDirectParents(version);
      if (parents != null) {
         ArrayList<Class<? extends Annotation>> tmp = 
            new ArrayList<Class<? extends Annotation>>(parents);
         Iterator<Class<? extends Annotation>> it = tmp.iterator();
         while (it.hasNext()) {
            Class<? extends Annotation> ver = it.next();
            service importService  = getService(ver);
            String name = importService.name();
            if (!name.equals(srvName)) { // don't import it self
               imports.add(importService.name());
               buildImportSchemaMap(ver);
               it.remove(); // remove service-defining version
            }
         }
         // Remaining parents share this service's name, so the cross-service parents found above
         // them add to the same import set.
         for (Class<? extends Annotation> ver : tmp) {
            buildImportSchemaMap(ver);
         }
      }
   }
   
   /**
    * Empty string before init, null when the version resolves to no service, otherwise the
    * namespace recorded for its service during init, which is null if that service was never
    * reached.
    */
   public String schemaNamespaceId(Class<? extends Annotation> version) {
      if (!initialized) {
         return NONE_SERVICENAMESPACE;
      }
      service srv;
      try {
         srv = getService(version);
      } catch (Exception e) {
         // A version that names no service has no schema namespace
         return null;
      }
      return schemaNamespaceId(srv.name());
   }
   
   /**
    * A non-empty WSDL name set on the version wins; setWsdlName stores null as an empty string,
    * which falls back to the schema namespace.
    */
   public String effectiveNamespaceId(Class<? extends Annotation> version) {
      String versionNS = verUtil.getWsdlName(version);
      if (versionNS.length() != 0) {
         return versionNS;
      }
      return schemaNamespaceId(version);
   }

   /**
    * Looks only at namespaces recorded during init, so services outside the import walk give null.
    */
   public String schemaNamespaceId(String serviceName) {
      if (!initialized) {
         return NONE_SERVICENAMESPACE;
      }
      return namespaceMap.get(serviceName);
   }
   
   /**
    * Starts from the version's enclosing type when it is nested, otherwise from its package; the
    * version's own declaration is not checked for a service annotation.
    */
   public service getService(Class<? extends Annotation> version) {
      TypeDeclaration td = env.getTypeDeclaration(version.getName());
      TypeDeclaration declaringType = td.getDeclaringType();
      if (declaringType != null) {
         return getService(declaringType);
      }
      
      return getService(td.getPackage());
   }
   
   /**
    * Uses the nearest service annotation found on this type, then on its enclosing types, then on
    * its package.
    */
   private service getService(TypeDeclaration td) {
      service srv = td.getAnnotation(service.class);
      if (srv != null) {
         return srv;
      }
      TypeDeclaration declaringType = td.getDeclaringType();
      if (declaringType != null) {
         return getService(declaringType);
      }
      return getService(td.getPackage());
   }
   
   /**
    * Climbs to the parent package by dropping the last dotted segment until a package carries the
    * annotation; for example a.b.c is followed by a.b, then a, and a name with no dot left ends
    * the search with an exception.
    */
   private service getService(PackageDeclaration pd) {
      service srv = pd.getAnnotation(service.class);
      if (srv != null) {
          return srv;
      }
      String qualifiedName = pd.getQualifiedName();
      int lastDot = qualifiedName.lastIndexOf('.');
      if (lastDot == -1) {
         throw new RuntimeException("can not find the service tag for package : "
                                     +  qualifiedName);
      }
      return getService(env.getPackage(qualifiedName.substring(0, lastDot)));
   }
   
   /**
    * Null before init; afterwards the name of the target version's service.
    */
   public String getTargetService() {
      if (!initialized) {
         return null;
      }
      return targetService.name();
   }

   /**
    * Memoizes the package walk; only successful lookups are stored, because a failure throws
    * before the put.
    */
   private service getService(String packageName) {
      if (packageService.containsKey(packageName)) {
          return packageService.get(packageName);
      }
      service svc = getService(env.getPackage(packageName));
      packageService.put(packageName, svc);
      return svc;
   }

   /**
    * Decides by the object's package.
    */
   public boolean isObjectFromTargetService(EvdatixType.Object object) {
      return isPackageFromTargetService(object.getPackage());
   }
   
   /**
    * Before init finishes, a package counts as the target's only when its service cannot be
    * resolved. After init, one that names a service must match the target service by name.
    */
   public boolean isPackageFromTargetService(String packageName) {
      service objectService = null;
      try {
         // Lookup failures are ignored and leave objectService null, which is treated the same as
         // a package with no service.
         objectService = getService(packageName);
      } catch (Exception e) {
      }
      if (!initialized) {
         if (objectService == null) 
            return true;
         else
            return false;
      }
      // After init, packages with no resolvable service also count as belonging to the target.
      return objectService == null || getTargetService().equals(objectService.name());
   }
}
