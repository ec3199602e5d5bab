/*
 * Checks a line by opening a WebSocket to its sswURL, with a Shadowsocks-Type: detect header,
 * through the OkHttp client handed in. An opened handshake reports the line available and closes
 * the socket, and a failure reports it unavailable. The other callbacks only log.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.entity.LineInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 通过 websocket 的方式判断线路可用性
 */
public class WebSocketAvailable extends AbstractAvailable {

   private WebSocket socket;

   /**
    * Supplied by the caller. LineTester passes its direct client, which has 2 second connect and
    * read timeouts.
    */
   private OkHttpClient client;

   final String tag3 = WebSocketAvailable.class.getSimpleName();

   public WebSocketAvailable(LineInfo line, String tag, OkHttpClient client) {
      super(line, tag);
      this.client = client;

   }

   @Override
   public void stop() {
      // Until start has run, socket is null and stop does nothing.
      if(socket != null) {
         // 1000 is the normal-closure status code for WebSocket close frames.
         socket.close(1000, "close no reason");
      }
   }

   @Override
   public void start() {
      Request request = new Request.Builder()
              .url(line.sswURL)
              .addHeader("Shadowsocks-Type","detect")
              .build();

      socket = client.newWebSocket(request, new WebSocketListener() {
         @Override
         public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);

            LogUtils.d("onOpen response => " + response);
            reportAvailable(true);
            stop();
         }

         @Override
         public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);

            LogUtils.d("onClosed response reason => " + reason);

         }

         @Override
         public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            LogUtils.d("onMessage response text => " + text);

         }

         @Override
         public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            LogUtils.d("onMessage response bytes => " + bytes);

         }

         @Override
         public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            LogUtils.i("onFailure response Throwable => " + t);
            // Only the first of onOpen and onFailure to arrive is reported, because the base class
            // keeps a single-report flag. A failure after a successful open is ignored.
            reportAvailable(false);
            stop();

         }
      });
   }
}
