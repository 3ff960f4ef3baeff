package com.calvitro.charon;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

/**
 * The remote API of the tests: an HTTP server on 127.0.0.1 and a free port that notes the last
 * request it received and answers with what a test set for the path, or echoes the request body.
 */
public class TestServer implements AutoCloseable {

    public final HttpServer server;
    public volatile String method;
    public volatile URI uri;
    public volatile Headers headers;
    public volatile byte[] body;

    public TestServer() throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /**
     * Serves on a server already bound to 127.0.0.1, such as an HttpsServer.
     */
    public TestServer(HttpServer server) {
        this.server = server;
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> respond(exchange, 200, exchange.getRequestHeaders()
                .getFirst("Content-Type"), null));
        server.start();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Answers every request under the path with this status, type and body.
     */
    public void answer(String path, int status, String contentType, String answer) {
        server.createContext(path, exchange -> respond(exchange, status, contentType, answer.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Answers the n-th request under the path, counted from 1, after the delay, with the status
     * that statuses gives for n; the returned counter holds n.
     */
    public AtomicInteger answer(String path, long delayMillis, IntUnaryOperator statuses, String answer) {
        AtomicInteger count = new AtomicInteger();
        server.createContext(path, exchange -> {
            int n = count.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            respond(exchange, statuses.applyAsInt(n), "text/plain", answer.getBytes(StandardCharsets.UTF_8));
        });
        return count;
    }

    public void respond(HttpExchange exchange, int status, String contentType, byte[] answer) throws IOException {
        method = exchange.getRequestMethod();
        uri = exchange.getRequestURI();
        headers = exchange.getRequestHeaders();
        body = ByteStreams.toByteArray(exchange.getRequestBody());
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        byte[] bytes = answer == null ? body : answer;
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String bodyText() {
        return new String(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
