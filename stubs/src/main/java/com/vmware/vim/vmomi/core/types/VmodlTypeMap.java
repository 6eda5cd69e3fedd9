package com.vmware.vim.vmomi.core.types;

/** Stand-in for the management-client library (not served): finds the class of an API type name in the context's packages. */
public class VmodlTypeMap {
   public static class Factory {
      public static VmodlTypeMap getTypeMap() {
         return new VmodlTypeMap(VmodlContext.getContext());
      }
   }

   public interface VmodlType {
      Class<?> getTypeClass();
   }

   private final VmodlContext _context;

   private VmodlTypeMap(VmodlContext context) {
      _context = context;
   }

   public VmodlType getEvdatixType(String name) {
      for (String pkg : _context._packages) {
         try {
            Class<?> type = Class.forName(pkg + "." + name);
            return () -> type;
         } catch (ClassNotFoundException e) {
            // not in this package
         }
      }
      throw new IllegalArgumentException("Unknown type " + name);
   }
}
