package com.vmware.mks.websocket;

import java.io.IOException;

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
   public void onClose(int i, String s) {
   }

   // escapes backslashes and quotes so the text stays inside a JSON string
   private static String escapeJson(String text) {
      return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
   }
}
