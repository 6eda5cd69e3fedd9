package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Stand-in for the management-client library (not served): holds the connection settings. The
 * in-memory stand-in server is reached without a network, so nothing reads them back.
 */
public class HttpConfigurationImpl implements HttpConfiguration {
   /**
    * These settings are stored but never read, unlike the library, which applies them.
    */
   private int _maxConnections;
   private int _maxConnectionsPerRoute;
   private ThumbprintVerifier _verifier;
   private int _timeoutMs;

   @Override
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   @Override
   public void setDefaultMaxConnectionsPerRoute(int maxConnections) {
      _maxConnectionsPerRoute = maxConnections;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _verifier = verifier;
   }

   @Override
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }
}
