/*
 * Tests NettyClient on its own against the test server and a raw socket. The first test posts a
 * chunked body to /echo and checks status, headers and content of the raw response, then checks
 * that closing one client leaves later clients working. The second checks that a gzip response
 * reaches the caller decompressed, and that a reply falsely marked as gzip errors the call and
 * makes the client close the connection. Content is read by joining every byte chunk as text.
 */
package com.calvitro.charon.netty;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMultimap;
import com.calvitro.charon.RawResponse;
import com.calvitro.charon.TestServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

import rx.Observable;
import rx.observers.TestSubscriber;

public class NettyClientTest {

    private final TestServer server = new TestServer();

    public NettyClientTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * reduce without a seed errors on an empty stream, so this helper only suits bodies with at
     * least one chunk.
     */
    private static String text(RawResponse<byte[]> response) {
        return response.content().map(String::new).reduce(String::concat).toBlocking().single();
    }

    @Test
    public void sendsRequestsAndReadsRawResponses() throws Exception {
        // The body goes out as two chunks, and /echo sends back exactly the bytes the server read,
        // with the request's content type.
        RawResponse<byte[]> posted = NettyClient.post(server.url() + "/echo")
                .headers(ImmutableMultimap.of("Content-Type", "text/plain", "X-Trace", "7"))
                .body(Observable.just("hel".getBytes(), "lo".getBytes()))
                .submit().toBlocking().single();
        assertEquals(200, posted.getStatusCode());
        assertEquals("text/plain", posted.contentType().get());
        assertEquals("hello", text(posted));
        assertEquals("POST", server.method);
        assertEquals("7", server.headers.getFirst("X-Trace"));

        server.answer("/missing", 404, "text/plain", "gone");
        RawResponse<byte[]> got = NettyClient.get(server.url() + "/missing?x=1").submit().toBlocking().single();
        assertEquals(404, got.getStatusCode());
        // 'gone' is four bytes, and the raw response exposes the server's Content-Length header as
        // received.
        assertEquals("4", got.header("Content-Length").get());
        assertEquals("gone", text(got));
        // The query string reaches the server unchanged.
        assertEquals("/missing?x=1", server.uri.toString());

        // Closing one client leaves the shared event loop to the others.
        try (NettyClient closed = NettyClient.get(server.url() + "/missing")) {
            closed.submit().toBlocking().single();
        }
        // The timeout turns a hang on a stopped event loop into a test failure instead of a stuck
        // build.
        assertEquals(404, NettyClient.get(server.url() + "/missing").submit()
                .timeout(10, TimeUnit.SECONDS).toBlocking().single().getStatusCode());
    }

    @Test
    public void gzipBodiesKeepTheirBytesAndABadOneClosesTheChannel() throws Exception {
        // Twelve characters repeated 100 times give a 1200-byte body.
        String zipped = Strings.repeat("zipped body ", 100);
        server.server.createContext("/gzip", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 makes HttpServer send the body chunked; closing the GZIP stream closes
            // the exchange body too.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(zipped.getBytes());
            }
        });
        // The caller must get the decompressed text back byte for byte.
        assertEquals(zipped, text(NettyClient.get(server.url() + "/gzip").submit().toBlocking().single()));

        // A raw socket plays the server, so the reply can claim gzip while carrying plain bytes.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestSubscriber<RawResponse<byte[]>> call = new TestSubscriber<>();
            NettyClient.get("http://127.0.0.1:" + listener.getLocalPort() + "/").submit().subscribe(call);
            try (Socket socket = listener.accept()) {
                // A connection the client keeps open makes the read below time out instead of
                // hanging the test.
                socket.setSoTimeout(10_000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Skips the request head up to its blank line before writing the reply.
                while (!in.readLine().isEmpty()) {
                }
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\n"
                        + "Content-Length: 15\r\n\r\nnot gzip at all").getBytes());
                call.awaitTerminalEvent(10, TimeUnit.SECONDS);
                call.assertError(Exception.class);
                // End of stream shows the client closed the connection after the decode error.
                assertEquals(-1, in.read());
            }
        }
    }
}
