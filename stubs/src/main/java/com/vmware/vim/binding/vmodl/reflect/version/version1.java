package com.vmware.vim.binding.vmodl.reflect.version;

/** Stand-in for the management-client library (not served): marks an API version; only its class loader is used. */
public class version1 {
}
