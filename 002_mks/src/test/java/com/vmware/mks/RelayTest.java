package com.vmware.mks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import authd.AuthDaemon;

import java.net.URLEncoder;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The relay web app from web.xml in Jetty, the authd stand-in behind it, a WebSocket client as the browser. */
public class RelayTest {
   private static final String CFG_FILE = "[store1] vm-7/vm-7.vmx";
   private static final byte[] CONSOLE_BYTES = { 0, 1, 2, (byte) 0xff, 'R', 'F', 'B', '\r', '\n' };

   private static AuthDaemon authd;
   private static int relayPort;

   @BeforeClass
   public static void start() throws Exception {
      System.setProperty("mks.user", "admin");
      System.setProperty("mks.password", "secret");
      System.setProperty("mks.vm.vm-7", CFG_FILE);
      System.setProperty("mks.authd.ticket", "console-ticket");
      authd = AuthDaemon.start(0);
      relayPort = StartRelay.startRelay(0);
   }

   @AfterClass
   public static void stop() throws Exception {
      authd.close();
   }

   private static String ticketQuery() {
      return "/console?mksTicket=console-ticket&host=127.0.0.1&port=" + authd.getPort() + "&thumbprint="
            + authd.getThumbprint() + "&cfgFile=" + URLEncoder.encode(CFG_FILE, StandardCharsets.UTF_8);
   }

   private static void assertEchoedInBinary(String query) throws Exception {
      Browser browser = new Browser(relayPort, query, "binary");
      assertEquals("binary", browser.ws.getSubprotocol());
      browser.ws.sendBinary(ByteBuffer.wrap(CONSOLE_BYTES), true).join();
      assertArrayEquals(CONSOLE_BYTES, browser.nextBytes(CONSOLE_BYTES.length));
      browser.close();
   }

   @Test
   public void binaryRelayByTicket() throws Exception {
      assertEchoedInBinary(ticketQuery());
   }

   @Test
   public void base64RelayByTicket() throws Exception {
      Browser browser = new Browser(relayPort, ticketQuery(), "base64");
      assertEquals("base64", browser.ws.getSubprotocol());
      browser.ws.sendText(Base64.getEncoder().encodeToString(CONSOLE_BYTES), true).join();
      assertArrayEquals(CONSOLE_BYTES, Base64.getDecoder().decode((String) browser.next()));
      browser.close();
   }

   @Test
   public void relayWithoutTicketGetsOneFromTheManagementServer() throws Exception {
      assertEchoedInBinary("/console?host=127.0.0.1&vmId=vm-7&user=admin&pass=secret");
   }

   @Test
   public void requestWithoutCfgFileIsRefused() throws Exception {
      try {
         new Browser(relayPort, ticketQuery().replaceAll("&cfgFile=.*", ""), "binary");
         fail("connected without cfgFile");
      } catch (ExecutionException e) {
         assertEquals(500, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
      }
   }

   @Test
   public void eachAuthdClientChecksItsOwnThumbprint() throws Exception {
      AuthdClient right = new AuthdClient("127.0.0.1", authd.getPort(), CFG_FILE, "console-ticket", authd.getThumbprint());
      AuthdClient wrong = new AuthdClient("127.0.0.1", authd.getPort(), CFG_FILE, "console-ticket", "00:11");
      assertTrue(right.connect().isConnected());
      right.disconnect();
      try {
         wrong.connect();
         fail("a certificate of another thumbprint was trusted");
      } catch (AuthdException e) {
         assertEquals("Cannot trust given server certificate", e.getCause().getCause().getMessage());
      }
   }
}
