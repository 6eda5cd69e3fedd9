/*
 * Deprecated bridge between a WebSocket client and a console socket whose wire format is fixed at
 * construction. With base64 on, text frames are decoded to bytes and socket data is encoded before
 * sending; with it off, text passes through as characters. A Relay thread started on open batches
 * socket reads into text frames by the same short-read rule as the other relays. Closing the
 * WebSocket closes the socket to stop it.
 */
package com.vmware.mks.websocket;

import com.sun.mail.util.BASE64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;

public class ScvncWebsocket implements WebSocket.OnTextMessage {
   private static final Log _logger = LogFactory.getLog(ScvncWebsocket.class);

   Connection _cnx;

   Socket _socket;

   /**
    * Chosen once in the constructor; onMessage and the relay both branch on it for every frame.
    */
   boolean _base64Required;

   /**
    * Volatile because onClose clears it on the Jetty thread while the relay thread polls it.
    */
   volatile boolean _clientConnected;
   
   boolean _consoleOutputEnabled = false;

   private Base64 _dec = new Base64();

   @Deprecated
   public ScvncWebsocket(Socket s, boolean b64Required) {
      this._socket = s;
      this._base64Required = b64Required;
   }

   @Override
   public void onOpen(Connection connection) {
      this._cnx = connection;
      this._clientConnected = true;
      new Thread(new Relay()).start();
   }

   @Override
   public void onClose(int code, String message) {
      if (_consoleOutputEnabled) {
         System.out.println(String.format("WebSocket session is being closed (%d): %s", code, message));
      }
      this._clientConnected = false;
      try {
         _socket.close(); // ends the relay's read
      } catch (IOException e) {
         _logger.debug(e);
      }
   }

   @Override
   public void onMessage(String message) {
      try {
         byte[] data;
         String consoleMessage;
         if (_base64Required) {
            // decode base64-encoded WS data and send it to the mks server
            data = _dec.decode(message);
            consoleMessage = data + " <-- " + message;
         } else {
            // send plain WS data to the mks server
            data = message.getBytes();
            consoleMessage = message;
         }
         
         if (_consoleOutputEnabled) {
            System.out.println(consoleMessage);
         }
         
         _socket.getOutputStream().write(data);
         _socket.getOutputStream().flush();
      } catch (Exception exe) {
         sendError(exe);
      }
   }

   /**
    * Sends a text frame prefixed with "error: "; a failed send is only printed, and the caller
    * keeps the connection open.
    */
   private void sendError(String errMsg) {
      try {
         _cnx.sendMessage("error: " + errMsg);
      } catch (IOException e1) {
         e1.printStackTrace();
      }
   }
   
   private void sendError(Throwable e) {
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
         
         ByteArrayOutputStream baos64 = null;
         ByteArrayOutputStream rawCopy = null;
         BASE64EncoderStream base64 = null;
         // The encoder and its buffers exist only in base64 mode and are reused for every batch,
         // with baos64 reset after each one.
         if (_base64Required) {
            baos64 = new ByteArrayOutputStream();
            rawCopy = new ByteArrayOutputStream(ChunkSize);
            // Integer.MAX_VALUE as line length stops the encoder from inserting line breaks inside
            // a frame.
            base64 = new BASE64EncoderStream(baos64, Integer.MAX_VALUE);
         }
         
         while (_socket.isConnected() && _clientConnected) {               
            try {
               int byteRead = _socket.getInputStream().read(readFromMks, offset, ChunkSize);
               // Example: reads of 1024 and then 300 bytes leave 1324 bytes here, which are sent
               // as one batch on the short read.
               if (byteRead > 0) {
                  sentToClient.write(readFromMks, offset, byteRead);
               }
               if (byteRead < ChunkSize) { // a short read ends the current message
                  String result;
                  String message;
                  if (_base64Required) {
                     base64.write(sentToClient.toByteArray());
                     rawCopy.write(sentToClient.toByteArray());
                     base64.flush();
                     rawCopy.flush();
                     baos64.flush();
                     result = baos64.toString("UTF8");
                     message = sentToClient.toString("UTF8") + " -->";
                     baos64.reset();
                     rawCopy.reset();
                  } else {
                     result = sentToClient.toString("UTF8");
                     message = result;
                  }
                  // In base64 mode an empty batch encodes to an empty string, so nothing is sent
                  // and the already empty buffer needs no reset.
                  if (result != null && !"".equals(result)) {
                     if (_consoleOutputEnabled) {
                        System.out.println(message);
                     }
                     _cnx.sendMessage(result);
                     sentToClient.reset();
                  }
               }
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

   /**
    * Reads the stream in 128-byte chunks until a read returns fewer than 128 bytes, and returns
    * everything read as one unbroken base64 string; the stream is left open.
    */
   private static String isToB64Str(InputStream input) throws IOException {
      ByteArrayOutputStream baos64 = new ByteArrayOutputStream();
      BASE64EncoderStream base64 = new BASE64EncoderStream(baos64, Integer.MAX_VALUE);

      int MyChunk = 128;
      byte[] tmpbuf = new byte[MyChunk];

      int readc = 0;

      do {
         readc = input.read(tmpbuf);
         base64.write(tmpbuf, 0, readc);
      } while (readc >= MyChunk);

      return baos64.toString("UTF8");
   }
   
   private static String convertStreamToString(InputStream is) {
      // The \A delimiter matches only at the start of input, so next() returns the whole stream as
      // one token; an empty stream makes next() throw NoSuchElementException.
      return new Scanner(is).useDelimiter("\\A").next();
   }
}
