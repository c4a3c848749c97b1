/*
 * Stand-in for the CVR HTTP gateway: a small HTTP server on 127.0.0.1 that answers the
 * getNettyUrl lookup with the address of the cast-screen stand-in.
 */
package com.cloud.vr.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayServer {
  private final HttpServer server;

  /**
   * @param nettyUrl "host:port" of the cast-screen server, or "" when none is configured
   */
  public GatewayServer(int port, String nettyUrl) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/CVRGateway/api/app/getNettyUrl", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String answer;
      try {
        JSONObject request = new JSONObject(body);
        boolean known = request.has("userId") && request.has("tenantId");
        answer = new JSONObject()
            .put("retCode", known ? "0" : "1")
            .put("data", new JSONObject().put("nettyUrl", known ? nettyUrl : ""))
            .toString();
      } catch (JSONException e) {
        answer = "{\"retCode\":\"1\",\"data\":{}}";
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }
}
