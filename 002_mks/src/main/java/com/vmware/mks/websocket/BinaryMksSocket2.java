/*
 * Binary bridge without batching. A Relay thread started on open sends each read from the console
 * socket, up to 1000 bytes, straight on as its own binary frame, and incoming binary frames are
 * written to the socket. Closing the WebSocket closes the socket, which makes the relay's blocked
 * read fail and ends the thread.
 */
package com.vmware.mks.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;

public class BinaryMksSocket2 implements WebSocket.OnBinaryMessage {
   private static final Log _logger = LogFactory.getLog(BinaryMksSocket2.class);

   Socket _socket;
   Connection _cnx;
   ByteArrayOutputStream _baos;

   public BinaryMksSocket2(Socket s) {
      this._socket = s;
   }

   @Override
   public void onClose(int code, String message) {
      _logger.info(String.format("WebSocket session is being closed (%d): %s", code, message));
      try {
         _logger.info("Closing the socket");
         this._socket.close();
      } catch (IOException e) {
         _logger.info("An error occurred while closing the socket " + e);
      }

      // Checked after the close attempt so the log shows whether a failed close left the socket
      // open.
      if (_socket.isClosed()) {
         _logger.info("Socket has been closed.");
      } else {
         _logger.info("An issue occurred while trying to close the socket, the socket has not been closed.");
      }
   }

   @Override
   public void onOpen(Connection connection) {
      this._cnx = connection;
      new Thread(new Relay()).start();
   }

   @Override
   public void onMessage(byte[] data, int offset, int length) {
      try {
         this._socket.getOutputStream().write(data, offset, length);
      } catch (IOException e) {
         // A failed write to the console socket ends the whole WebSocket session.
         _cnx.close();
         _logger.info("onMessage: An error occurred, connection has been closed. " + e);
      }
   }

   private class Relay implements Runnable {
      @Override
      public void run() {
         InputStream in;
         try {
            in = _socket.getInputStream();
            byte[] b = new byte[1000];
            int c = 0;
            // No accumulation between reads: a read of 1000 bytes becomes a 1000-byte frame and a
            // read of 37 bytes a 37-byte frame.
            while ((c = in.read(b)) > 0) {
               _cnx.sendMessage(b, 0, c);
            }
            _cnx.close(); // the console side ended its stream
         } catch (IOException ex) {
            _logger.error("An error occurred " + ex);
         }
      }
   }
}
