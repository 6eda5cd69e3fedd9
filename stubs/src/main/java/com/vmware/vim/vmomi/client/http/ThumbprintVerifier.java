package com.vmware.vim.vmomi.client.http;

/** Stand-in for the management-client library (not served): decides whether a server certificate thumbprint is trusted. */
public interface ThumbprintVerifier {
   enum Result {
      MATCH, MISMATCH
   }

   Result verify(String thumbprint);
}
