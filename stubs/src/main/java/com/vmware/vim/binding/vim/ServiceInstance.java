package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** Stand-in for the management-client library (not served): the root object of a management server. */
public interface ServiceInstance extends ManagedObject {
   /** The server's internal services. */
   interface InternalContent {
      ManagedObjectReference getServiceDirectory();
   }

   ServiceInstanceContent retrieveContent();

   InternalContent retrieveInternalContent();
}
