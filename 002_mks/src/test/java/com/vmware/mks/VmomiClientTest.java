package com.vmware.mks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** VmomiClient's public calls against the management-client stand-in. */
public class VmomiClientTest {
   @BeforeClass
   public static void settings() {
      System.setProperty("mks.user", "admin");
      System.setProperty("mks.password", "secret");
      System.setProperty("mks.sspiToken", "sspi-token");
   }

   @Test
   public void logsInEachWayAndOut() throws Exception {
      VmomiClient admin = new VmomiClient("127.0.0.1");
      assertNotNull(admin.loginByUserPass("admin", "secret", "en"));
      String uuid = admin.getServiceGuid();
      // Throws IllegalArgumentException, failing the test, unless the guid has UUID form.
      UUID.fromString(uuid);
      ServiceEndpoint[] endpoints = admin.getServiceEndPoints();
      assertEquals(1, endpoints.length);
      assertEquals(uuid, endpoints[0].instanceUuid);

      assertNotNull(new VmomiClient("127.0.0.1").loginByCloneTicket(admin.acquireCloneTicket()));
      assertNotNull(new VmomiClient("127.0.0.1").loginBySessionTicket(admin.acquireSessionTicket()));
      assertNotNull(new VmomiClient("127.0.0.1").loginBySspiToken("en", "sspi-token"));

      admin.logout();
      // After logout both the session and the client are cleared.
      assertNull(admin.getUserSession());
      assertNull(admin.getClient());
   }

   @Test
   public void wrongPasswordAndUsedTicketsFail() throws Exception {
      assertLoginFails(() -> new VmomiClient("127.0.0.1").loginByUserPass("admin", "wrong", null));
      VmomiClient admin = new VmomiClient("127.0.0.1");
      admin.loginByUserPass("admin", "secret", null);
      String cloneTicket = admin.acquireCloneTicket();
      String sessionTicket = admin.acquireSessionTicket();
      new VmomiClient("127.0.0.1").loginByCloneTicket(cloneTicket);
      new VmomiClient("127.0.0.1").loginBySessionTicket(sessionTicket);
      // Each ticket worked once just above, so these logins check that a ticket cannot be used
      // twice.
      assertLoginFails(() -> new VmomiClient("127.0.0.1").loginByCloneTicket(cloneTicket));
      assertLoginFails(() -> new VmomiClient("127.0.0.1").loginBySessionTicket(sessionTicket));
      assertLoginFails(() -> new VmomiClient("127.0.0.1").loginBySspiToken(null, "other-token"));
   }

   /**
    * Unlike Supplier, it lets the lambdas throw checked exceptions.
    */
   private interface Login {
      Object run() throws Exception;
   }

   private static void assertLoginFails(Login login) throws Exception {
      try {
         login.run();
         fail("logged in");
      } catch (RuntimeException e) {
         // The failure must be a RuntimeException whose message starts with InvalidLogin before
         // any colon; for example, "InvalidLogin: bad" gives "InvalidLogin". Checked exceptions
         // propagate and fail the test.
         assertEquals("InvalidLogin", e.getMessage().split(":")[0]);
      }
   }
}
