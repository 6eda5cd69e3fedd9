/*
 * Bridges a Jetty WebSocket client and a console TCP socket. Opening the WebSocket starts a Relay
 * thread that reads the socket and hands batched bytes to the subclass's sendMessage. Subclasses
 * write incoming WebSocket data to the socket themselves. Closing the WebSocket clears the
 * connected flag and closes the socket, which stops the relay.
 */
package com.vmware.mks.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;

public abstract class AbstractMksSocket implements WebSocket {
   private static final Log _logger = LogFactory.getLog(AbstractMksSocket.class);

   Connection _cnx;
   Socket _socket;
   /**
    * Written on the Jetty callback thread and read by the relay thread, so volatile keeps the loop
    * from missing a close.
    */
   volatile boolean _clientConnected;
   boolean _consoleOutputEnabled = false;

   public AbstractMksSocket(Socket socket) {
      super();
      _socket = socket;
   }

   @Override
   public void onOpen(Connection connection) {
      _cnx = connection;
      _clientConnected = true;
      new Thread(new Relay()).start();
   }

   @Override
   public void onClose(int closeCode, String message) {
      if (_consoleOutputEnabled) {
         System.out.println(String.format("WebSocket session is being closed (%d): %s", closeCode,
                 message));
      }
      _clientConnected = false;
      try {
         _socket.close(); // ends the relay's read
      } catch (IOException e) {
         _logger.debug(e);
      }
   }

   /**
    * Called on the relay thread with the accumulated bytes; the relay resets the stream right
    * after, so an implementation must use the bytes before returning.
    */
   protected abstract void sendMessage(ByteArrayOutputStream baos);

   /**
    * Sends a text frame prefixed with "error: " only while the connection is open; a failed send
    * is only printed.
    */
   protected void sendError(String errMsg) {
      try {
         if (_cnx.isOpen()) {
            _cnx.sendMessage("error: " + errMsg);
         }
      } catch (IOException e1) {
         e1.printStackTrace();
      }
   }

   protected void sendError(Throwable e) {
      sendError(e.getClass().getName() + " " + e.getMessage());
      _logger.debug(e);
   }

   final class Relay implements Runnable {
      @Override
      public void run() {
         final int ChunkSize = 1024;
         final int offset = 0;
         // buffer read from mks server
         byte[] readFromMks = new byte[ChunkSize];
         // buffer sent to mks client
         ByteArrayOutputStream sentToClient = new ByteArrayOutputStream(ChunkSize);

         // Example of the batching: 2500 bytes arriving as reads of 1024, 1024 and 452 go out as
         // one 2500-byte message, while a read of exactly 1024 stays buffered until a later read
         // comes up short.
         while (_socket.isConnected() && _clientConnected) {
            try {
               int byteRead = _socket.getInputStream().read(readFromMks, offset, ChunkSize);
               if (byteRead > 0) {
                  sentToClient.write(readFromMks, offset, byteRead);
               }
               if (byteRead < ChunkSize) { // a short read ends the current message
                  sentToClient.flush();
                  byte[] sd = sentToClient.toByteArray();
                  if (sd != null && sd.length > 0) {
                     sendMessage(sentToClient);
                     sentToClient.reset();
                  }
               }
               // End of stream returns -1, which already counted as a short read above, so
               // buffered bytes were sent before this close.
               if (byteRead < 0) { // the console side ended its stream
                  _cnx.close();
                  break;
               }
            } catch (IOException e) {
               // Includes the failure caused by onClose closing the socket; the loop then ends at
               // its next check.
               _clientConnected = false;
            }
         }
      }
   }
}
