package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Stand-in for the management-client library (not served): a client bound to one management
 * server, making stubs for its objects. Every client here talks to the in-memory server of this
 * JVM ({@link ManagementServer}).
 */
public abstract class Client {
   public interface Binding {
      Session getSession();
   }

   public interface Session {
      String getId();
   }

   public static class Factory {
      public static Client createClient(URI uri, Class<?> version, Executor executor, HttpConfiguration config) {
         VmodlContext.getContext();
         // URI, version, executor and configuration are all ignored, unlike the library.
         return ManagementServer.INSTANCE.connect();
      }
   }

   public abstract <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   public abstract void shutdown();

   public abstract Binding getBinding();
}
