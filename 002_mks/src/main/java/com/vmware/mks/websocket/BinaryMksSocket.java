package com.vmware.mks.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;

/**
 * Binary variant of the relay: each binary WebSocket frame is written and flushed to the console
 * socket, and each batch from the relay goes to the client as one binary frame.
 */
public class BinaryMksSocket extends AbstractMksSocket implements WebSocket.OnBinaryMessage {
   private static final Log _logger = LogFactory.getLog(BinaryMksSocket.class);

   public BinaryMksSocket(Socket socket) {
      super(socket);
   }

   @Override
   public void onMessage(byte[] data, int offset, int length) {
      try {
         _socket.getOutputStream().write(data, offset, length);
         _socket.getOutputStream().flush();
      } catch (Exception exe) {
         // A failed write is reported to the client as an error text frame and the connection
         // stays open.
         sendError(exe);
      }
   }

   @Override
   protected void sendMessage(ByteArrayOutputStream baos) {
      byte[] sd = baos.toByteArray();
      try {
         _cnx.sendMessage(sd, 0, sd.length);
      } catch (IOException ex) {
         _logger.error(ex);
         sendError(ex);
      }
   }
}
