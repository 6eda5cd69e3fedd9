/*
 * Runs one in-memory server, shared through INSTANCE, for every Connection that connect returns.
 * Each connection keys its logged-in session in the shared session map by its own random cookie,
 * and every object it creates checks that connection through call before acting. A password login,
 * an SSPI login or a redeemed ticket opens a session. Clone and session tickets work once each,
 * since redeeming one removes it from its map. The endpoint key and About both come from one
 * random instance UUID, so acquireSessionTicket accepts only the key that queryServiceEndpointList
 * reports.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the management server that the management-client library talks to. The real one
 * commands other machines and is not rebuilt: this one keeps its sessions and tickets in memory
 * and reads its account and inventory from settings (system properties):
 * mks.user / mks.password (the account login accepts), mks.sspiToken (the token loginBySSPI
 * accepts), mks.vm.&lt;vmId&gt;=&lt;cfgFile&gt; (the virtual machines), and
 * mks.authd.host (optional) / mks.authd.port / mks.authd.thumbprint / mks.authd.ticket (the
 * authentication daemon a console ticket points at).
 */
final class ManagementServer {
   static final ManagementServer INSTANCE = new ManagementServer();

   private final String _instanceUuid = UUID.randomUUID().toString();
   /** Logged-in sessions by the connection's cookie. */
   private final Map<String, UserSession> _sessions = new ConcurrentHashMap<>();
   /** Unused clone and session tickets, each to the user it logs in. */
   private final Map<String, String> _cloneTickets = new ConcurrentHashMap<>();
   private final Map<String, String> _sessionTickets = new ConcurrentHashMap<>();

   Client connect() {
      return new Connection();
   }

   /**
    * Faults arrive as a plain RuntimeException whose message starts with the fault name, unlike
    * the real client library, which throws typed fault classes such as InvalidLogin.
    */
   private static RuntimeException fault(String name, String message) {
      return new RuntimeException(name + ": " + message);
   }

   private static ManagedObjectReference ref(String type) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(type);
      return ref;
   }

   private String endpointKey() {
      return ServiceDirectory.ServiceProtocol.vimApi + ":" + _instanceUuid;
   }

   /** One client's connection: its cookie and the stubs made on it. */
   private final class Connection extends Client implements Client.Binding, Client.Session {
      private final String _cookie = UUID.randomUUID().toString();
      private boolean _shutdown;

      @Override
      public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
         if (!type.getSimpleName().equals(ref.getType())) {
            throw fault("InvalidArgument", ref.getType() + " is no " + type.getSimpleName());
         }
         Object stub;
         if (type == ServiceInstance.class) {
            stub = new Root(ref);
         } else if (type == SessionManager.class) {
            stub = new Sessions(ref);
         } else if (type == ServiceDirectory.class) {
            stub = new Directory(ref);
         } else if (type == VirtualMachine.class) {
            stub = new Vm(ref);
         } else {
            throw fault("NotSupported", type.getName());
         }
         return type.cast(stub);
      }

      @Override
      public void shutdown() {
         _shutdown = true;
      }

      @Override
      public Binding getBinding() {
         return this;
      }

      @Override
      public Session getSession() {
         return this;
      }

      @Override
      public String getId() {
         return _cookie;
      }

      /** Checks the connection is usable, and when asked that it is logged in; returns the session. */
      private UserSession call(boolean loginNeeded) {
         if (_shutdown) {
            throw new IllegalStateException("The client has been shut down");
         }
         UserSession session = _sessions.get(_cookie);
         if (loginNeeded && session == null) {
            throw fault("NotAuthenticated", "log in first");
         }
         return session;
      }

      private UserSession open(String userName) {
         UserSession session = new UserSession(userName);
         _sessions.put(_cookie, session);
         return session;
      }

      private UserSession redeem(Map<String, String> tickets, String ticket) {
         call(false);
         String userName = ticket == null ? null : tickets.remove(ticket);
         if (userName == null) {
            throw fault("InvalidLogin", "unknown or used ticket");
         }
         return open(userName);
      }

      private abstract class Stub implements ManagedObject {
         private final ManagedObjectReference _ref;

         Stub(ManagedObjectReference ref) {
            _ref = ref;
         }

         @Override
         public ManagedObjectReference _getRef() {
            return _ref;
         }
      }

      private final class Root extends Stub implements ServiceInstance, ServiceInstanceContent {
         Root(ManagedObjectReference ref) {
            super(ref);
         }

         @Override
         public ServiceInstanceContent retrieveContent() {
            call(false);
            return this;
         }

         @Override
         public InternalContent retrieveInternalContent() {
            call(false);
            return () -> ref("ServiceDirectory");
         }

         @Override
         public About getAbout() {
            return () -> _instanceUuid;
         }

         @Override
         public ManagedObjectReference getSessionManager() {
            return ref("SessionManager");
         }
      }

      private final class Sessions extends Stub implements SessionManager {
         Sessions(ManagedObjectReference ref) {
            super(ref);
         }

         @Override
         public UserSession login(String userName, String password, String locale) {
            call(false);
            String user = System.getProperty("mks.user");
            if (user == null || !user.equals(userName) || !password.equals(System.getProperty("mks.password"))) {
               throw fault("InvalidLogin", "incorrect user name or password");
            }
            return open(userName);
         }

         @Override
         public UserSession loginBySSPI(String locale, String token) {
            call(false);
            if (token == null || !token.equals(System.getProperty("mks.sspiToken"))) {
               throw fault("InvalidLogin", "SSPI token not accepted");
            }
            return open(System.getProperty("mks.user"));
         }

         @Override
         public UserSession loginBySessionTicket(String ticket) {
            return redeem(_sessionTickets, ticket);
         }

         @Override
         public UserSession cloneSession(String cloneTicket) {
            return redeem(_cloneTickets, cloneTicket);
         }

         @Override
         public void logout() {
            call(true);
            _sessions.remove(_cookie);
         }

         @Override
         public String acquireCloneTicket() {
            String ticket = UUID.randomUUID().toString();
            _cloneTickets.put(ticket, call(true).userName);
            return ticket;
         }

         @Override
         public String acquireSessionTicket(String serviceKey) {
            UserSession session = call(true);
            if (!endpointKey().equals(serviceKey)) {
               throw fault("InvalidArgument", "no service " + serviceKey);
            }
            String ticket = UUID.randomUUID().toString();
            _sessionTickets.put(ticket, session.userName);
            return ticket;
         }
      }

      private final class Directory extends Stub implements ServiceDirectory {
         Directory(ManagedObjectReference ref) {
            super(ref);
         }

         @Override
         public ServiceEndpoint[] queryServiceEndpointList() {
            call(true);
            return new ServiceEndpoint[] {
                  new ServiceEndpoint(endpointKey(), _instanceUuid, ServiceProtocol.vimApi.toString()) };
         }
      }

      private final class Vm extends Stub implements VirtualMachine {
         Vm(ManagedObjectReference ref) {
            super(ref);
         }

         @Override
         public MksTicket acquireMksTicket() {
            call(true);
            String cfgFile = System.getProperty("mks.vm." + _getRef().getValue());
            if (cfgFile == null) {
               throw fault("ManagedObjectNotFound", "no virtual machine " + _getRef().getValue());
            }
            MksTicket ticket = new MksTicket();
            ticket.cfgFile = cfgFile;
            ticket.host = System.getProperty("mks.authd.host");
            ticket.port = Integer.parseInt(System.getProperty("mks.authd.port"));
            ticket.ticket = System.getProperty("mks.authd.ticket");
            ticket.sslThumbprint = System.getProperty("mks.authd.thumbprint");
            return ticket;
         }
      }
   }
}
