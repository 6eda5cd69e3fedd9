/*
 * A WebSocket client on the loopback address whose listener callbacks run on the client's threads
 * and put each message into a queue. Tests take messages from the queue with next and nextBytes. A
 * close is queued as the string "close".
 */
package com.vmware.mks;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The browser side of a relay: a WebSocket client that queues what it receives (byte[], String or "close"). */
final class Browser implements WebSocket.Listener {
   final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
   final WebSocket ws;

   Browser(int port, String pathAndQuery, String subprotocol) throws Exception {
      ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols(subprotocol)
            .buildAsync(URI.create("ws://127.0.0.1:" + port + pathAndQuery), this).get(10, TimeUnit.SECONDS);
   }

   /** The next message, waiting at most 10 s. */
   Object next() throws InterruptedException {
      // poll returns null on timeout; the AssertionError makes a missing message fail the test
      // instead of returning null.
      Object message = received.poll(10, TimeUnit.SECONDS);
      if (message == null) {
         throw new AssertionError("nothing received");
      }
      return message;
   }

   /** Binary messages up to the given length joined. */
   byte[] nextBytes(int length) throws InterruptedException {
      // Fills exactly length bytes from successive binary messages. For example, with length 9,
      // messages of 4 and 5 bytes are joined. A longer message overflows the buffer, and a text
      // message fails the cast.
      ByteBuffer all = ByteBuffer.allocate(length);
      while (all.hasRemaining()) {
         all.put((byte[]) next());
      }
      return all.array();
   }

   void close() {
      ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
   }

   @Override
   public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      received.add(data.toString());
      // Asks for one more message; without it the listener gets no further calls.
      webSocket.request(1);
      return null;
   }

   @Override
   public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
      // The buffer may be reused once the callback returns null, so the bytes are copied out
      // first.
      byte[] bytes = new byte[data.remaining()];
      data.get(bytes);
      received.add(bytes);
      webSocket.request(1);
      return null;
   }

   @Override
   public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      received.add("close");
      return null;
   }
}
