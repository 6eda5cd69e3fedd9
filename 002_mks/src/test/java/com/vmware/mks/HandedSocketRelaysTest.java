package com.vmware.mks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vmware.mks.websocket.Base64MksSocket2;
import com.vmware.mks.websocket.BinaryMksSocket;
import com.vmware.mks.websocket.BinaryMksSocket2;
import com.vmware.mks.websocket.ErrorWebSocket;
import com.vmware.mks.websocket.ScvncWebsocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.junit.Test;

/**
 * The relays, each handed a connected console socket (or an error) as a caller would; the test
 * plays the console side and checks what reaches the browser.
 */
public class HandedSocketRelaysTest {
   private static final byte[] TO_CONSOLE = "keys".getBytes(StandardCharsets.US_ASCII);
   private static final byte[] FROM_CONSOLE = "screen".getBytes(StandardCharsets.US_ASCII);
   private static final String FROM_CONSOLE_BASE64 = "c2NyZWVu";

   @SuppressWarnings("deprecation")
   @Test
   public void relaysCarryBytesBothWaysAndErrorsReachTheBrowser() throws Exception {
      // This one listener is shared by all relays. Each browser's console connection is accepted
      // in turn, so relays must be checked one after another.
      try (ServerSocket console = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
         int port = StartRelay.startJetty(0, handing(console.getLocalPort()));

         // each relay ends the other side when the browser closes or the console side ends its stream
         assertBinaryRelay(port, console, "binary", false);
         // Each relay kind is checked ending from the browser and ending from the console side.
         assertBinaryRelay(port, console, "binary", true);
         assertBinaryRelay(port, console, "binary2", true);
         // scvnc passes text as is; only scvnc64 and base64 send and expect Base64.
         assertTextRelay(port, console, "scvnc", "keys", "screen", false);
         assertTextRelay(port, console, "scvnc64", "a2V5cw==", FROM_CONSOLE_BASE64, true);
         // Base64MksSocket2 sends what it has read once the console has nothing more, its stream still open
         assertTextRelay(port, console, "base64", "a2V5cw==", FROM_CONSOLE_BASE64, false);
         assertTextRelay(port, console, "base64", "a2V5cw==", FROM_CONSOLE_BASE64, true);

         Browser error = new Browser(port, "/?relay=error", "binary");
         // The exception's class and message arrive as JSON, with the quotes in the message
         // escaped, followed by a close.
         assertEquals("{\"error\":\"com.vmware.mks.AuthdException\",\"msg\":\"no \\\"console\\\" here\"}", error.next());
         assertEquals("close", error.next());
      }
   }

   private static void assertBinaryRelay(int port, ServerSocket console, String relay, boolean endStream)
         throws Exception {
      Browser browser = new Browser(port, "/?relay=" + relay, "binary");
      // The servlet opens this connection during the handshake, so it is already queued when the
      // Browser constructor returns.
      try (Socket side = console.accept()) {
         browser.ws.sendBinary(ByteBuffer.wrap(TO_CONSOLE), true).join();
         // readNBytes waits for all bytes, in case the relay splits what it writes.
         assertArrayEquals(TO_CONSOLE, side.getInputStream().readNBytes(TO_CONSOLE.length));
         side.getOutputStream().write(FROM_CONSOLE);
         assertArrayEquals(FROM_CONSOLE, browser.nextBytes(FROM_CONSOLE.length));
         end(browser, side, endStream);
      }
   }

   private static void assertTextRelay(int port, ServerSocket console, String relay, String sent, String expected,
         boolean endStream) throws Exception {
      Browser browser = new Browser(port, "/?relay=" + relay, "binary");
      try (Socket side = console.accept()) {
         browser.ws.sendText(sent, true).join();
         assertArrayEquals(TO_CONSOLE, side.getInputStream().readNBytes(TO_CONSOLE.length));
         side.getOutputStream().write(FROM_CONSOLE);
         // trim drops whitespace around the text, so only the payload is compared.
         assertEquals(expected, ((String) browser.next()).trim());
         end(browser, side, endStream);
      }
   }

   /** Ends the console side's stream and waits for the browser to be closed, or closes the browser and
    *  waits for the console socket to be closed. */
   private static void end(Browser browser, Socket side, boolean endStream) throws Exception {
      if (endStream) {
         side.shutdownOutput();
         // next fails after 10 s of silence, so a relay that never closes fails the test instead
         // of hanging.
         while (!"close".equals(browser.next())) {
            // what the relay still sends before it closes
         }
      } else {
         browser.close();
         // The timeout makes a relay that keeps the console socket open fail with
         // SocketTimeoutException.
         side.setSoTimeout(10000);
         // -1 is end of stream: the relay closed its console socket.
         assertEquals(-1, side.getInputStream().read());
      }
   }

   /** A servlet that connects to the console port and hands the socket to the relay named by the request. */
   private static ServletContextHandler handing(int consolePort) {
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(new ServletHolder(new WebSocketServlet() {
         @Override
         public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
            String relay = request.getParameter("relay");
            if (relay.equals("error")) {
               return new ErrorWebSocket(new AuthdException("no \"console\" here"));
            }
            try {
               // The connection is opened before the relay is built, so a refused connect is
               // handed to the browser as an ErrorWebSocket.
               Socket socket = new Socket(InetAddress.getLoopbackAddress(), consolePort);
               switch (relay) {
                  case "binary":
                     return new BinaryMksSocket(socket);
                  case "binary2":
                     return new BinaryMksSocket2(socket);
                  case "base64":
                     return new Base64MksSocket2(socket);
                  default:
                     // Every other name, including scvnc, gets a ScvncWebsocket; only scvnc64
                     // turns on Base64.
                     return new ScvncWebsocket(socket, relay.equals("scvnc64"));
               }
            } catch (IOException e) {
               return new ErrorWebSocket(e);
            }
         }
      }), "/");
      return context;
   }
}
