package com.vmware.vim.vmomi.core.exception;

/** Stand-in for the management-client library (not served): a call failed inside the client. */
public class InternalException extends RuntimeException {
   public InternalException(Throwable cause) {
      super(cause);
   }
}
