package com.vmware.vim.binding.vmodl;

/** Stand-in for the management-client library (not served): a server object reached through its reference. */
public interface ManagedObject {
   ManagedObjectReference _getRef();
}
