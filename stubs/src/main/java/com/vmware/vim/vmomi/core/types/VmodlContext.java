package com.vmware.vim.vmomi.core.types;

/** Stand-in for the management-client library (not served): the JVM-wide set of packages holding the API types. */
public class VmodlContext {
   private static VmodlContext _context;

   final String[] _packages;

   private VmodlContext(String[] packages) {
      _packages = packages.clone();
   }

   /** @throws IllegalStateException when initContext has not been called */
   public static synchronized VmodlContext getContext() {
      if (_context == null) {
         throw new IllegalStateException("VmodlContext is not initialized");
      }
      return _context;
   }

   public static synchronized VmodlContext initContext(String[] packages) {
      _context = new VmodlContext(packages);
      return _context;
   }
}
