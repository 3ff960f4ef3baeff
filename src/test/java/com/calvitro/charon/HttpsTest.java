/*
 * Checks that a Charon client built for an https URL completes TLS with a local HttpsServer and
 * reads its answer. The constructor loads the same PKCS12 file twice: into the JVM trust store
 * properties for the client, and into the server's key managers. Each test registers an answer,
 * builds the client from the server's URL and checks what the server saw, and the After hook stops
 * the server.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;

import com.calvitro.charon.annotations.Http;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;

public class HttpsTest {

    @Http
    public interface Api {
        @GET
        @Path("/secure")
        String call();
    }

    private static final String keystore = "src/test/resources/localhost.p12";
    private final TestServer server;

    /**
     * The server's self-signed certificate (CN=localhost, IP 127.0.0.1) is also the JVM's trust
     * store, set before the first TLS use.
     */
    public HttpsTest() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are supplied; the null trust managers and random source fall back to
        // the platform defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, and TestServer.url reports it with an https
        // scheme because this is an HttpsServer.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server = new TestServer(https);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void talksTlsToATrustedServer() {
        server.answer("/secure", 200, "text/plain", "private");
        Api api = Charon.from(Api.class).url(server.url()).build();
        assertEquals("private", api.call());
        // The server records the last request it handled, so this checks the path the client
        // actually sent.
        assertEquals("/secure", server.uri.getPath());
    }
}
