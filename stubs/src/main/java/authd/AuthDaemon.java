package authd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the authentication daemon that opens console connections on a virtual machine host
 * (not served). On a loopback port it speaks the protocol as the relay's AuthdClient does: the
 * plain banner "220 ... SSL Required", TLS, USER and PASS with the console ticket, THUMBPRINT
 * with a key, CONNECT &lt;cfgFile&gt; mks, a second TLS handshake over the plain socket, the key again,
 * and then echoes the console bytes. Command lines must end with CRLF. Its certificate is made
 * with keytool at start. Settings (system properties): mks.authd.ticket (the console ticket it
 * accepts), mks.vm.&lt;vmId&gt;=&lt;cfgFile&gt; (the configuration files it connects); when started it sets
 * mks.authd.port and mks.authd.thumbprint for the management stand-in in the same JVM.
 * <p>
 * Usage: AuthDaemon [port] (0, the default, picks a free one).
 */
public final class AuthDaemon {
   private static final char[] STORE_PASSWORD = "authd-stand-in".toCharArray();

   private final ServerSocket _server;
   private final SSLSocketFactory _tls;
   private final String _thumbprint;

   private AuthDaemon(ServerSocket server, SSLSocketFactory tls, String thumbprint) {
      _server = server;
      _tls = tls;
      _thumbprint = thumbprint;
   }

   public static void main(String[] args) throws Exception {
      AuthDaemon daemon = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
      System.out.println(daemon);
   }

   public static AuthDaemon start(int port) throws Exception {
      KeyStore store = makeKeyStore();
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, STORE_PASSWORD);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      String thumbprint = HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-1").digest(store.getCertificate("authd").getEncoded()));

      AuthDaemon daemon = new AuthDaemon(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()),
            context.getSocketFactory(), thumbprint);
      System.setProperty("mks.authd.port", String.valueOf(daemon.getPort()));
      System.setProperty("mks.authd.thumbprint", thumbprint);
      new Thread(daemon::acceptAll, "authd-accept").start();
      return daemon;
   }

   public int getPort() {
      return _server.getLocalPort();
   }

   public String getThumbprint() {
      return _thumbprint;
   }

   @Override
   public String toString() {
      return "authd stand-in on 127.0.0.1:" + getPort() + ", SHA-1 thumbprint " + _thumbprint;
   }

   public void close() throws IOException {
      _server.close();
   }

   /** A self-signed RSA key pair for 127.0.0.1, made by the JDK's keytool in a temporary folder. */
   private static KeyStore makeKeyStore() throws Exception {
      Path dir = Files.createTempDirectory("authd");
      Path file = dir.resolve("authd.p12");
      try {
         Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
               "-genkeypair", "-alias", "authd", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
               "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", file.toString(),
               "-storepass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
         String output = new String(keytool.getInputStream().readAllBytes());
         if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
         }
         KeyStore store = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(file)) {
            store.load(in, STORE_PASSWORD);
         }
         return store;
      } finally {
         Files.deleteIfExists(file);
         Files.delete(dir);
      }
   }

   private void acceptAll() {
      try {
         while (true) {
            Socket socket = _server.accept();
            Thread session = new Thread(() -> serve(socket), "authd-session");
            session.setDaemon(true);
            session.start();
         }
      } catch (IOException e) {
         // closed
      }
   }

   /** One client: the command exchange over TLS #1, then TLS #2 over the plain socket and the echo. */
   private void serve(Socket plain) {
      try (plain) {
         plain.getOutputStream().write(
               "220 Authentication Daemon Version 1.10: SSL Required\r\n".getBytes(StandardCharsets.US_ASCII));
         SSLSocket tls1 = serverTls(plain);
         InputStream in = tls1.getInputStream();
         OutputStream out = tls1.getOutputStream();
         String ticket = System.getProperty("mks.authd.ticket");
         String user = null;
         boolean loggedIn = false;
         String key = null;
         String line;
         while ((line = readLine(in, out)) != null) {
            String[] command = line.split(" ", 2);
            String arg = command.length > 1 ? command[1] : "";
            if (command[0].equals("USER")) {
               user = arg;
               answer(out, "331 Password required");
            } else if (command[0].equals("PASS")) {
               if (ticket == null || !ticket.equals(user) || !ticket.equals(arg)) {
                  answer(out, "550 Login incorrect");
                  return;
               }
               loggedIn = true;
               answer(out, "230 Logged in");
            } else if (!loggedIn) {
               answer(out, "530 Please log in with USER and PASS");
            } else if (command[0].equals("THUMBPRINT")) {
               key = arg;
               answer(out, "200 Thumbprint set");
            } else if (command[0].equals("CONNECT") && key != null && arg.endsWith(" mks")) {
               if (!isKnownCfgFile(arg.substring(0, arg.length() - " mks".length()))) {
                  answer(out, "553 No such virtual machine");
                  return;
               }
               answer(out, "200 Connect mks");
               relay(serverTls(plain), key);
               return;
            } else {
               answer(out, "501 Bad command or arguments");
            }
         }
      } catch (IOException e) {
         // the client went away
      }
   }

   /** TLS #2: the client first sends the key given by THUMBPRINT, then everything is echoed. */
   private static void relay(SSLSocket tls2, String key) throws IOException {
      InputStream in = tls2.getInputStream();
      byte[] sent = in.readNBytes(key.length());
      if (Arrays.equals(sent, key.getBytes(StandardCharsets.US_ASCII))) {
         in.transferTo(tls2.getOutputStream());
      }
      tls2.close();
   }

   private SSLSocket serverTls(Socket plain) throws IOException {
      SSLSocket tls = (SSLSocket) _tls.createSocket(plain, null, plain.getPort(), false);
      tls.setUseClientMode(false);
      tls.startHandshake();
      return tls;
   }

   private static boolean isKnownCfgFile(String cfgFile) {
      for (String name : System.getProperties().stringPropertyNames()) {
         if (name.startsWith("mks.vm.") && System.getProperty(name).equals(cfgFile)) {
            return true;
         }
      }
      return false;
   }

   private static void answer(OutputStream out, String line) throws IOException {
      out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
   }

   /** Reads one command line; a line not ended by CRLF is refused (answered and null returned). */
   private static String readLine(InputStream in, OutputStream out) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != '\n') {
         if (b < 0) {
            return null;
         }
         line.write(b);
      }
      byte[] bytes = line.toByteArray();
      if (bytes.length == 0 || bytes[bytes.length - 1] != '\r') {
         answer(out, "502 Command line not ended by CRLF");
         return null;
      }
      return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
   }
}
