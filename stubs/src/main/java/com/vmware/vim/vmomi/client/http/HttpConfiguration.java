package com.vmware.vim.vmomi.client.http;

/** Stand-in for the management-client library (not served): how a client's connections are set up. */
public interface HttpConfiguration {
   void setMaxConnections(int maxConnections);

   void setDefaultMaxConnectionsPerRoute(int maxConnections);

   void setThumbprintVerifier(ThumbprintVerifier verifier);

   void setTimeoutMs(int timeoutMs);
}
