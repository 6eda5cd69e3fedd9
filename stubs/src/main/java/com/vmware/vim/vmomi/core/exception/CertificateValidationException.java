package com.vmware.vim.vmomi.core.exception;

/** Stand-in for the management-client library (not served): a server certificate was not trusted. */
public class CertificateValidationException extends Exception {
   public CertificateValidationException(String message) {
      super(message);
   }
}
