/*
 * Base64 text variant of the relay: incoming WebSocket text is base64-decoded and written to the
 * console socket, and each batch from the relay is base64-encoded and sent back as one text frame.
 */
package com.vmware.mks.websocket;

import com.sun.mail.util.BASE64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;

public class Base64MksSocket extends AbstractMksSocket implements WebSocket.OnTextMessage {
   private static final Log _logger = LogFactory.getLog(Base64MksSocket.class);

   private Base64 _dec = new Base64();

   public Base64MksSocket(Socket socket) {
      super(socket);
   }

   @Override
   public void onMessage(String message) {
      try {
         // A decode or socket failure is caught below and reported to the client through
         // sendError; the connection stays open.
         byte[] decoded = _dec.decode(message);
         if (_consoleOutputEnabled) {
            String consoleMessage = decoded + " <-- " + message;
            System.out.println(consoleMessage);
         }
         _socket.getOutputStream().write(decoded);
         _socket.getOutputStream().flush();
      } catch (Exception exe) {
         sendError(exe);
      }
   }

   @Override
   protected void sendMessage(ByteArrayOutputStream baos) {
      ByteArrayOutputStream baos64 = new ByteArrayOutputStream();
      // A line length of Integer.MAX_VALUE keeps the encoder from inserting line breaks, so each
      // frame is one unbroken base64 string.
      BASE64EncoderStream base64 = new BASE64EncoderStream(baos64, Integer.MAX_VALUE);
      try {
         base64.write(baos.toByteArray());
         base64.flush();
         baos64.flush();
         _cnx.sendMessage(baos64.toString("UTF8"));
      } catch (IOException ex) {
         _logger.error(ex);
         sendError(ex);
      }
   }
}
