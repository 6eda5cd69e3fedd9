/*
 * Reports a failure to a WebSocket client: on open it sends the exception's class name and message
 * as a small JSON object, then closes the connection even if the send fails.
 */
package com.vmware.mks.websocket;

import java.io.IOException;
import java.util.regex.Pattern;

import org.eclipse.jetty.websocket.WebSocket;

public class ErrorWebSocket implements WebSocket {
   private Exception _error;

   public ErrorWebSocket(Exception e) {
      this._error = e;
   }

   @Override
   public void onOpen(Connection connection) {
      String out = "{\"error\":\"" + this._error.getClass().getName() + "\"," + "\"msg\":\"" + escapeJson(this._error.getMessage()) + "\"}";
      try {
         connection.sendMessage(out);
      } catch (IOException e) {
      } finally {
         connection.close();
      }
   }

   @Override
   public void onClose(int closeCode, String message) {
   }

   // escapes backslashes, quotes and control characters so the text stays inside a JSON string
   private static String escapeJson(String text) {
      return Pattern.compile("[\\x00-\\x1f]").matcher(String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\""))
            .replaceAll(control -> String.format("\\\\u%04x", (int) control.group().charAt(0)));
   }
}
