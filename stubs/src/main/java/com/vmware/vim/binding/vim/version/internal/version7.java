package com.vmware.vim.binding.vim.version.internal;

/** Stand-in for the management-client library (not served): marks the API version a client speaks. */
public class version7 {
}
