/*
 * Serves bodies registered with put, else files under a root folder, on a free port of 127.0.0.1.
 * Each request goes through handle, which looks the path up in the maps first and in the folder
 * second. When neither has the path it answers 404 with no body; otherwise it sends the bytes from
 * the requested offset. The two maps are written by put on the test thread and read by handler
 * threads from a pool of four, hence concurrent maps.
 */
package com.velvino.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the tests: bodies put by path, else files of a folder.
 * Answers HEAD and GET with Content-Type and Content-Length, and a "Range: bytes=N-" with 206.
 */
public class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final File root;

    public LocalServer(File root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 keeps the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public LocalServer() throws IOException {
        this(null);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
    }

    public void put(String path, String type, String body) {
        put(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        String type = types.get(path);
        // The request path is joined under root; with no root, only bodies given to put are
        // served.
        File file = root == null ? null : new File(root, path);
        if (body == null && file != null && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            // A file's content type comes from its extension: .json and .js get their own types,
            // and anything else goes out as text/html.
            type = path.endsWith(".json") ? "application/json" : path.endsWith(".js") ? "application/javascript" : "text/html";
        }
        if (body == null) {
            // Length -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int status = 200;
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            // For "bytes=100-" the substring gives 100, so a 1000-byte body goes out with status
            // 206, Content-Length 900 and Content-Range "bytes 100-999/1000". A closed range like
            // "bytes=0-99" ends in a digit and gets the whole body with 200.
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length - from));
        // For HEAD, -1 sends headers only; Content-Length was set by hand above, so a HEAD still
        // reports the size.
        exchange.sendResponseHeaders(status, head ? -1 : body.length - from);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
