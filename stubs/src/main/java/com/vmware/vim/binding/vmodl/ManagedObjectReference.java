package com.vmware.vim.binding.vmodl;

/** Stand-in for the management-client library (not served): names a server object by type and value. */
public class ManagedObjectReference {
   private String _type;
   private String _value;
   private String _serverGuid;

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      _type = type;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   public void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }
}
