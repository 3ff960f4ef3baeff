/*
 * Checks that a Charon client honours the JVM proxy system properties. A local ServerSocket plays
 * a CONNECT proxy: a daemon thread accepts connections, records each CONNECT line, dials the test
 * server on the requested port and pipes bytes both ways. One test routes a call for a name only
 * this proxy can reach, and the other asks CharonUtils.proxy which proxy it picks as properties
 * are added. The After hook clears every proxy property, then closes the proxy socket and the
 * server.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.utils.CharonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;

public class ProxyTest {

    @Http
    public interface Api {
        @GET
        @Path("/remote")
        String call();
    }

    private final TestServer server = new TestServer();
    /**
     * Backlog 50, bound to loopback on a free port that the test passes to the client through
     * http.proxyPort.
     */
    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    /**
     * Request line of each tunnel, in order.
     */
    private final List<String> connects = new CopyOnWriteArrayList<>();

    /**
     * The CONNECT proxy stand-in: it knows api.example.test as the local server, answers each
     * CONNECT with 200 and pipes the bytes both ways.
     */
    public ProxyTest() throws Exception {
        // One connection per loop pass; once stop closes the socket, accept throws, the pass ends
        // and isClosed stops the loop.
        Thread acceptor = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    String connect = readHead(client.getInputStream()).split("\r\n")[0];
                    connects.add(connect);
                    String port = connect.split(" ")[1].replace("api.example.test:", "");
                    Socket target = new Socket("127.0.0.1", Integer.parseInt(port));
                    // The client sends its real request only after this 200 line, and those bytes
                    // then go straight to the target.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // One daemon copy thread per direction, so neither blocking read stalls the
                    // other or the accept loop.
                    pipe(client.getInputStream(), target.getOutputStream());
                    pipe(target.getInputStream(), client.getOutputStream());
                } catch (IOException | RuntimeException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Reads one byte at a time up to the blank line that ends the head, so no tunnelled byte after
     * it is consumed; end of stream first raises IOException.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            head.write(b);
        }
        return head.toString("US-ASCII");
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                ByteStreams.copy(in, out);
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws IOException {
        // System properties are JVM-wide, so they are cleared before another test sees them.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        proxy.close();
        server.close();
    }

    @Test
    public void callsAHostOnlyTheProxyKnowsThroughAConnectTunnel() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        server.answer("/remote", 200, "text/plain", "tunnelled");
        int port = server.server.getAddress().getPort();
        // Names under .test are reserved and do not resolve in public DNS, so a reply here shows
        // the call went through the tunnel.
        Api api = Charon.from(Api.class).url("http://api.example.test:" + port).build();

        assertEquals("tunnelled", api.call());
        assertEquals("CONNECT api.example.test:" + port + " HTTP/1.1", connects.get(0));
        // The Host header keeps the name from the URL, not the address the proxy dialled.
        assertEquals("api.example.test", server.headers.getFirst("Host"));
    }

    @Test
    public void proxyChoiceFollowsTheSystemProperties() {
        InetSocketAddress remote = InetSocketAddress.createUnresolved("api.example.test", 80);
        assertEquals(ProxyOptions.ProxyType.none, CharonUtils.proxy(remote).getProxyType());

        // https.proxyHost alone gives an https proxy on its default port 443, since no
        // https.proxyPort is set.
        System.setProperty("https.proxyHost", "127.0.0.1");
        ProxyOptions https = CharonUtils.proxy(remote);
        assertEquals(ProxyOptions.ProxyType.https, https.getProxyType());
        assertEquals(443, https.getHost().getPort());

        // Once http.proxyHost is also set, the http proxy on port 80 takes precedence for this
        // http address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        ProxyOptions http = CharonUtils.proxy(remote);
        assertEquals(ProxyOptions.ProxyType.http, http.getProxyType());
        assertEquals(80, http.getHost().getPort());

        assertEquals(ProxyOptions.ProxyType.none, CharonUtils.proxy(InetSocketAddress.createUnresolved("localhost", 80)).getProxyType());
        assertEquals(ProxyOptions.ProxyType.none, CharonUtils.proxy(InetSocketAddress.createUnresolved("127.0.0.1", 80)).getProxyType());
        // The patterns are separated by '|'; *.example.test matches api.example.test but not
        // example.test itself, which still goes through the http proxy.
        System.setProperty("http.nonProxyHosts", "other.test|*.example.test");
        assertEquals(ProxyOptions.ProxyType.none, CharonUtils.proxy(remote).getProxyType());
        assertEquals(ProxyOptions.ProxyType.http, CharonUtils.proxy(InetSocketAddress.createUnresolved("example.test", 80)).getProxyType());
    }
}
