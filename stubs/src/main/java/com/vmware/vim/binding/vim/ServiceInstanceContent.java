package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** Stand-in for the management-client library (not served): what the root object tells about the server. */
public interface ServiceInstanceContent {
   /** The server's identity. */
   interface About {
      String getInstanceUuid();
   }

   About getAbout();

   ManagedObjectReference getSessionManager();
}
