/*
 * Starts the relay web app and the authentication daemon once for all tests, after setting the
 * credentials, VM and ticket properties they use. Browser clients then check that bytes sent over
 * the binary and base64 subprotocols come back unchanged, both with a ticket and without one.
 * AuthdClient is also tested directly against one-shot TLS daemons built from keytool-made
 * certificates, to check thumbprint pinning and host-name checks.
 */
package com.vmware.mks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import authd.AuthDaemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The relay web app from web.xml in Jetty, the authd stand-in behind it, a WebSocket client as the browser. */
public class RelayTest {
   /**
    * Holds a space and brackets, so ticketQuery URL-encodes it.
    */
   private static final String CFG_FILE = "[store1] vm-7/vm-7.vmx";
   /**
    * Includes 0, 0xff, CR and LF, so the echo checks that every byte passes through both
    * subprotocols unaltered.
    */
   private static final byte[] CONSOLE_BYTES = { 0, 1, 2, (byte) 0xff, 'R', 'F', 'B', '\r', '\n' };

   private static AuthDaemon authd;
   private static int relayPort;

   @BeforeClass
   public static void start() throws Exception {
      System.setProperty("mks.user", "admin");
      System.setProperty("mks.password", "secret");
      // The name after "mks.vm." is the VM id; relayWithoutTicketGetsOneFromTheManagementServer
      // asks for vmId=vm-7.
      System.setProperty("mks.vm.vm-7", CFG_FILE);
      System.setProperty("mks.authd.ticket", "console-ticket");
      authd = AuthDaemon.start(0);
      relayPort = StartRelay.startRelay(0);
   }

   @AfterClass
   public static void stop() throws Exception {
      authd.close();
   }

   /**
    * cfgFile comes last, so requestWithoutCfgFileIsRefused can strip it with "&cfgFile=.*", which
    * removes everything to the end.
    */
   private static String ticketQuery() {
      return "/console?mksTicket=console-ticket&host=127.0.0.1&port=" + authd.getPort() + "&thumbprint="
            + authd.getThumbprint() + "&cfgFile=" + URLEncoder.encode(CFG_FILE, StandardCharsets.UTF_8);
   }

   private static void assertEchoedInBinary(String query) throws Exception {
      Browser browser = new Browser(relayPort, query, "binary");
      assertEquals("binary", browser.ws.getSubprotocol());
      browser.ws.sendBinary(ByteBuffer.wrap(CONSOLE_BYTES), true).join();
      // The echo may arrive split over several binary messages; nextBytes joins them up to the
      // sent length.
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
      // The reply is one text message holding the base64 of the echoed bytes.
      assertArrayEquals(CONSOLE_BYTES, Base64.getDecoder().decode((String) browser.next()));
      browser.close();
   }

   @Test
   public void relayWithoutTicketGetsOneFromTheManagementServer() throws Exception {
      // The query carries the VM id and the credentials set in start in place of a ticket.
      assertEchoedInBinary("/console?host=127.0.0.1&vmId=vm-7&user=admin&pass=secret");
   }

   @Test
   public void requestWithoutCfgFileIsRefused() throws Exception {
      try {
         new Browser(relayPort, ticketQuery().replaceAll("&cfgFile=.*", ""), "binary");
         fail("connected without cfgFile");
      } catch (ExecutionException e) {
         // A refused handshake fails the client's future, so get() wraps the
         // WebSocketHandshakeException in an ExecutionException; the relay answers with status
         // 500.
         assertEquals(500, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
      }
   }

   @Test
   public void eachAuthdClientChecksItsOwnThumbprint() throws Exception {
      AuthdClient right = new AuthdClient("127.0.0.1", authd.getPort(), CFG_FILE, "console-ticket", authd.getThumbprint());
      // Same daemon and ticket; only the thumbprint differs from the daemon's own.
      AuthdClient wrong = new AuthdClient("127.0.0.1", authd.getPort(), CFG_FILE, "console-ticket", "00:11");
      assertTrue(right.connect().isConnected());
      right.disconnect();
      try {
         wrong.connect();
         fail("a certificate of another thumbprint was trusted");
      } catch (AuthdException e) {
         // The message sits two causes below the AuthdException.
         assertEquals("Cannot trust given server certificate", e.getCause().getCause().getMessage());
      }
   }

   @Test
   public void authdClientTrustsOnlyTheServersOwnCertificateAndName() throws Exception {
      Path keys = Files.createTempDirectory("authd-test").resolve("keys.p12");
      try {
         addKeyPair(keys, "leaf", "CN=127.0.0.1");
         addKeyPair(keys, "other", "CN=other.example");
         KeyStore store = KeyStore.getInstance(keys.toFile(), PASSWORD);
         Certificate leaf = store.getCertificate("leaf");
         Certificate other = store.getCertificate("other");

         // a thumbprint pins the certificate whose key the server holds, not one further up its chain
         assertEquals("Cannot trust given server certificate",
               connectFailure(daemon(store, "leaf", leaf, other), AuthdClient.getThumbPrint((X509Certificate) other)));
         // Pinning the leaf lets the handshake pass; the daemon then reads one line and closes,
         // which gives this message instead of a trust failure.
         assertEquals("The server closed the connection.",
               connectFailure(daemon(store, "leaf", leaf, other), AuthdClient.getThumbPrint((X509Certificate) leaf)));

         // without a thumbprint a trusted certificate must also name the host
         System.setProperty("javax.net.ssl.trustStore", keys.toString());
         // Makes the test's keystore, with both self-signed certificates, the JVM's default trust
         // store, so trust alone cannot pass a certificate that names another host.
         System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
         assertTrue(connectFailure(daemon(store, "other", other), null).contains("other.example"));
         assertEquals("The server closed the connection.", connectFailure(daemon(store, "leaf", leaf), null));
      } finally {
         // Clearing the properties keeps other tests on the normal trust store; delete, unlike
         // deleteIfExists, fails if the directory is not empty.
         System.clearProperty("javax.net.ssl.trustStore");
         System.clearProperty("javax.net.ssl.trustStorePassword");
         Files.deleteIfExists(keys);
         Files.delete(keys.getParent());
      }
   }

   private static final char[] PASSWORD = "authd-test".toCharArray();

   /** Adds a self-signed key pair to the PKCS12 file with the JDK's keytool. */
   private static void addKeyPair(Path file, String alias, String dname) throws Exception {
      // Uses keytool from the running JDK's java.home, so nothing depends on PATH; the first call
      // creates the PKCS12 file.
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", dname, "-storetype", "PKCS12",
            "-keystore", file.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
      assertEquals(0, keytool.waitFor());
   }

   /** A daemon for one connection: the banner, TLS with the alias's key and the given chain, then it closes after USER. */
   private static int daemon(KeyStore store, String alias, Certificate... chain) throws Exception {
      // An in-memory store with one key entry, so the daemon presents exactly the given chain. For
      // example, daemon(store, "leaf", leaf, other) holds leaf's key and presents leaf, then
      // other.
      KeyStore presented = KeyStore.getInstance("JKS");
      presented.load(null, null);
      presented.setKeyEntry(alias, store.getKey(alias, PASSWORD), PASSWORD, chain);
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(presented, PASSWORD);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      new Thread(() -> {
         // Accepts a single connection, then closes both the server and the plain socket.
         try (server; Socket plain = server.accept()) {
            // The banner goes out in plain text before TLS is layered on the same socket.
            plain.getOutputStream().write("220 Authentication Daemon: SSL Required\r\n".getBytes(StandardCharsets.US_ASCII));
            // With autoClose false, closing the TLS socket leaves the plain one to the outer try.
            try (SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, null, 0, false)) {
               // The client starts the handshake, so this side must act as the server.
               tls.setUseClientMode(false);
               // Reads one line and closes, so a client that accepted the certificate sees the
               // connection closed.
               new BufferedReader(new InputStreamReader(tls.getInputStream())).readLine();
            }
         } catch (Exception e) {
            // the client refused the certificate
         }
      }).start();
      // The socket already listens when the port is returned, so the client's connect cannot come
      // before the thread's accept.
      return server.getLocalPort();
   }

   /** The message of the innermost cause of connect()'s failure. */
   private static String connectFailure(int port, String thumbprint) throws Exception {
      // Reaching the AssertionError means connect succeeded; otherwise the chain is walked to its
      // innermost cause.
      try {
         new AuthdClient("127.0.0.1", port, CFG_FILE, "console-ticket", thumbprint).connect();
         throw new AssertionError("connected");
      } catch (AuthdException e) {
         Throwable cause = e;
         while (cause.getCause() != null) {
            cause = cause.getCause();
         }
         return cause.getMessage();
      }
   }
}
