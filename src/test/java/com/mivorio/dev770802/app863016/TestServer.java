package com.mivorio.dev770802.app863016;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 that answers each path with a fixed type and body, in chunks. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves the body as chunks of the given size, pausing between them. */
    TestServer serve(String path, String type, byte[] body, int chunk, long pauseMillis) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += chunk) {
                    out.write(body, i, Math.min(chunk, body.length - i));
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        return this;
    }

    TestServer serve(String path, String type, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        return serve(path, type, bytes, Math.max(bytes.length, 1), 0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
