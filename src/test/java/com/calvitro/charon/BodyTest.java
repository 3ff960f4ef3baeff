/*
 * Checks that a method's single unannotated argument becomes the request body, whatever its type:
 * a JSON-encoded Item, a String, a byte array, a File or Path, an InputStream, or a URL whose
 * content is fetched and forwarded. Each test builds a client against its own TestServer, and the
 * assertions read the method, headers, URI and body that the server recorded for the last call.
 * The /echo answers are expected to return what was sent. Two unannotated arguments are refused
 * with an IllegalArgumentException.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.charon.CallTest.Item;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.annotations.PATCH;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.junit.After;
import org.junit.Test;

import rx.Observable;

public class BodyTest {

    @Http
    public interface Api {
        @POST
        @Path("/echo")
        @Consumes("application/json")
        Item json(Item item);

        @POST
        @Path("/echo")
        @Consumes("application/json")
        @Produces("text/plain")
        Item jsonForText(Item item);

        @PUT
        @Path("/echo")
        String text(String body);

        @PATCH
        @Path("/echo")
        byte[] bytes(byte[] body);

        @POST
        @Path("/echo")
        String file(File file);

        @POST
        @Path("/echo")
        String path(java.nio.file.Path path);

        @POST
        @Path("/echo")
        Observable<String> stream(InputStream stream);

        @POST
        @Path("/echo")
        String url(URL url);

        @POST
        @Path("/echo")
        String two(String first, String second);
    }

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh server, which
     * stop closes again.
     */
    private final TestServer server = new TestServer();

    public BodyTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void sendsBodiesWithPostPutAndPatch() throws Exception {
        Api api = Charon.from(Api.class).url(server.url()).build();
        Item item = new Item();
        item.name = "pen";
        item.count = 2;

        // Fields are written in declaration order, name then count, and the echoed JSON is decoded
        // back into an Item.
        Item back = api.json(item);
        assertEquals("POST", server.method);
        assertEquals("application/json", server.headers.getFirst("Content-Type"));
        assertEquals("{\"name\":\"pen\",\"count\":2}", server.bodyText());
        assertEquals("pen", back.name);
        // @Produces names the answer's type and leaves the body to @Consumes.
        assertEquals(2, api.jsonForText(item).count);
        assertEquals("application/json", server.headers.getFirst("Content-Type"));

        assertEquals("plain", api.text("plain"));
        assertEquals("PUT", server.method);

        assertArrayEquals(new byte[]{1, 2, 3}, api.bytes(new byte[]{1, 2, 3}));
        assertEquals("PATCH", server.method);

        File file = File.createTempFile("body", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "from file".getBytes());
        assertEquals("from file", api.file(file));
        assertEquals("from file", api.path(file.toPath()));
        // 9 is the byte length of "from file"; the header is read after the Path call, which is
        // the last request sent.
        assertEquals("9", server.headers.getFirst("Content-Length"));

        // The timeout bounds the blocking wait on the Observable result to 30 seconds instead of
        // letting it wait forever.
        assertEquals("streamed", api.stream(new ByteArrayInputStream("streamed".getBytes()))
                .timeout(30, TimeUnit.SECONDS).toBlocking().single());

        // The client first GETs /source and then POSTs its content to /echo, so the server's last
        // recorded request is the POST, as the next two lines check.
        server.answer("/source", 200, "text/plain", "fetched");
        assertEquals("fetched", api.url(new URL(server.url() + "/source")));
        assertEquals("/echo", server.uri.getPath());
        assertEquals("fetched", server.bodyText());
    }

    @Test
    public void onlyOneUnannotatedArgumentMakesTheBody() {
        try {
            Charon.from(Api.class).url(server.url()).build().two("a", "b");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("contains 2 arguments"));
        }
    }
}
