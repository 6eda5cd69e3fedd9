/**
 * One privilege: its id, the group it belongs to, and whether it is checked on the parent of the
 * object.
 */
public class Privilege {

   private final String _id;
   private final String _groupId;
   private final boolean _onParent;

   /**
    * All three fields are final and set only here; null arguments are stored as given.
    */
   public Privilege(String id, String groupId, boolean onParent) {
      _id = id;
      _groupId = groupId;
      _onParent = onParent;
   }

   public String GetId() {
      return _id;
   }

   public String GetGroupId() {
      return _groupId;
   }

   public boolean IsOnParent() {
      return _onParent;
   }
}
