/*
 * Lists a server's service endpoints, each with a key, instance UUID and protocol.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/** Stand-in for the management-client library (not served): lists the services a server offers. */
public interface ServiceDirectory extends ManagedObject {
   enum ServiceProtocol {
      vimApi
   }

   class ServiceEndpoint {
      public String instanceUuid;
      public String protocol;
      private final String _key;

      public ServiceEndpoint(String key, String instanceUuid, String protocol) {
         _key = key;
         this.instanceUuid = instanceUuid;
         this.protocol = protocol;
      }

      public String getKey() {
         return _key;
      }
   }

   ServiceEndpoint[] queryServiceEndpointList();
}
