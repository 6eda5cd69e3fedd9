/*
 * Base64 text bridge built on commons-codec streams instead of the shared relay. Text written to
 * the output wrapper is decoded into bytes for the console socket, and bytes read from the socket
 * come out of the input wrapper already base64-encoded. A Relay thread started on open forwards
 * that encoded text to the client until the socket's stream ends or fails.
 */
package com.vmware.mks.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;

public class Base64MksSocket2 implements WebSocket.OnTextMessage {
   private static final Log _logger = LogFactory.getLog(Base64MksSocket2.class);
   Connection _cnx;
   Socket _socket;
   Base64OutputStream _decodeToServerStream;
   Base64InputStream _encodeToClientStream;

   public Base64MksSocket2(Socket s) {
      try {
         this._socket = s;
         // false makes this stream decode, so base64 text written here reaches the socket as raw
         // bytes.
         _decodeToServerStream = new Base64OutputStream(s.getOutputStream(), false);
         // true makes this stream encode, so reading it yields base64 text for the socket's raw
         // bytes.
         _encodeToClientStream = new Base64InputStream(s.getInputStream(), true);
      } catch (IOException e) {
         _logger.error(e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public void onClose(int code, String message) {
      _logger.debug(String.format("WebSocket session is being closed (%d): %s", code, message));
      try {
         _socket.close(); // ends the relay's read
      } catch (IOException e) {
         _logger.debug(e);
      }
   }

   @Override
   public void onOpen(Connection connection) {
      this._cnx = connection;
      new Thread(new Relay()).start();
   }

   @Override
   public void onMessage(String message) {
      try {
         _decodeToServerStream.write(message.getBytes("UTF-8"));
      } catch (IOException e) {
         // A write failure is only logged; the client gets no error message.
         _logger.warn(e);
      }
   }

   private class Relay implements Runnable {
      @Override
      public void run() {
         try {
            InputStream in = _encodeToClientStream;
            byte[] buffer = new byte[100 * 4096];
            int c = 0;
            StringBuffer sb = new StringBuffer();
            while (_socket.isConnected() && _cnx.isOpen()) {
               // The inner loop stops when read returns -1 or 0; the outer loop then closes the
               // connection and breaks, so its body runs once.
               while ((c = in.read(buffer)) > 0) {
                  sb.append(new String(buffer, 0, c, "UTF-8"));
                  if (in.available() == 0) { // send what has been read once nothing more is available (base64 encoded).
                     _cnx.sendMessage(sb.toString()); // sent as text.
                     sb.setLength(0);
                  }
               }
               _cnx.close(); // the console side ended its stream
               break;
            }
         } catch (IOException ex) {
            _logger.error(ex);
         }
      }
   }
}
