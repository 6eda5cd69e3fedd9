import com.sun.mirror.apt.Filer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * CsPrivilegeEmitter
 *
 * C# privilege id emitter
 * Uses emitter framework
 **/

public class CsPrivilegeEmitter
   extends EvdatixEmitter
{

   class PrivilegeDefinition
   {
      public String name;
   }

   class PrivilegeId extends PrivilegeDefinition
   {
      public String id;

      public PrivilegeId(String name, String id)
      {
         this.name = name;
         this.id = id;
      }
   }

   class PrivilegeGroup extends PrivilegeDefinition
   {
      public ArrayList<PrivilegeDefinition> members = new ArrayList<PrivilegeDefinition>();

      public PrivilegeGroup(String name)
      {
         this.name = name;
      }
   }

   private final String PRIV_NAMESPACE_NAME = "VmomiSupport.PrivilegeIds";
   private final String PRIV_ID_TYPENAME = "PrivilegeId";
   private final String SYSTEM_GROUP = "System";

   private Filer _filer;
   private String _privXmlFilename;
   private String _privCsFilename;
   private ArrayList<Privilege> _privileges;
   private ArrayList<PrivilegeGroup> _topPrivGroups = new ArrayList<PrivilegeGroup>();
   private String _removeNamespace = null;
   private String _privNamespace = PRIV_NAMESPACE_NAME;

   CsPrivilegeEmitter(Filer filer, String filename)
      throws IOException
   {
      super(filer);
      _filer = filer;
      _privCsFilename = filename;
   }

   public void setOptions(Map<String, String> options)
   {
      for (String key : options.keySet()) {
         if (key.equals("priv-xml")) {
            _privXmlFilename = options.get(key);
         }
         if (key.equals("priv-remove-ns")) {
            _removeNamespace = options.get(key);
         }
         if (key.equals("priv-ns")) {
            _privNamespace = options.get(key);
         }
      }
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      loadPrivilegeConstants();
      emitPrivilegeConstantsFile();
   }

   private void emitFileHeader()
   {
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   private void loadPrivilegeConstants()
   {
      PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();
      _privileges = privBuilder.loadPrivileges(_privXmlFilename);
      for (String systemPrivId : privBuilder.systemDefinedPrivileges()) {
          _privileges.add(new Privilege(systemPrivId, SYSTEM_GROUP, false));
      }
      groupPrivIds();
   }

   private void emitPrivilegeConstantsFile()
   {
      beginFile(_privCsFilename);
      emitFileHeader();

      emitLine("namespace " + _privNamespace + " {");
      emitGroupedPrivIds();
      emitLine("} // namespace " + _privNamespace);

      endFile();
   }

   private void groupPrivIds()
   {
      HashMap<String, PrivilegeGroup> groups = new HashMap<String, PrivilegeGroup>();
      String groupFullName = "";
      StringBuffer word = new StringBuffer();
      StringBuffer idLeaf = new StringBuffer();
      PrivilegeGroup group = null;

      for (Privilege priv : _privileges) {
         String privId = priv.GetId();
         String prefix = priv.GetGroupId();
         idLeaf = new StringBuffer(privId.substring(prefix.length()+1));
         if (!prefix.equals(groupFullName)) {
            String groupSuffix = prefix;
            String groupName = "";
            groupSuffix = EmitterUtils.removeFirstWord(groupSuffix, ".", word);
            groupName += word;
            group = groups.get(groupName);
            if (group == null) {
               group = new PrivilegeGroup(word.toString());
               groups.put(groupName, group);
               _topPrivGroups.add(group);
            }

            while (groupSuffix.length() > 0) {
               groupSuffix = EmitterUtils.removeFirstWord(groupSuffix, ".", word);
               groupName += "." + word;
               PrivilegeGroup subGroup = groups.get(groupName);
               if (subGroup == null) {
                  subGroup = new PrivilegeGroup(word.toString());
                  groups.put(groupName, subGroup);
                  group.members.add(subGroup);
               }
               group = subGroup;
            }
         }

         groupFullName = prefix;
         group.members.add(new PrivilegeId(idLeaf.toString(), privId));
      }
   }

   private void emitGroupedPrivIds()
   {
      for (PrivilegeGroup group : _topPrivGroups) {
         emitPrivGroup(group);
      }
   }

   private void emitPrivGroup(PrivilegeGroup group)
   {
      emitLine("public class " + group.name);
      emitLine("{");
      indent();

      for (PrivilegeDefinition defn : group.members) {
         if (defn instanceof PrivilegeId) {
            String name = defn.name;

            if (_removeNamespace != null && name.startsWith(_removeNamespace + ".")) {
               name = name.substring(_removeNamespace.length() + 1);
               if (name.startsWith(".")) {
                  name = name.substring(1);
               }
            }

            int firstDot = name.indexOf('.');
            if (firstDot >= 0) {
               name= name.replace('.', '_');
            }

            emitLine("public static PrivilegeId " +
                        name + " = new PrivilegeId(" +
                        qq(((PrivilegeId)defn).id) + ");");
            continue;
         }

         emitPrivGroup((PrivilegeGroup)defn);
      }

      unindent();
      emitLine("} // class " + group.name);
   }
}
