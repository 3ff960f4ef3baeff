/*
 * Checks that @PathParam, @QueryParam and @HeaderParam values land in the request, and that
 * repeated @Header annotations each add a header. Also checks that JSON answers decode into the
 * declared return type: an object, a List, a Map, or an Observable of a List. RawResponse exposes
 * the status, content type, length and body instead of only the decoded value.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;

import com.calvitro.charon.annotations.Header;
import com.calvitro.charon.annotations.Http;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.junit.After;
import org.junit.Test;

import rx.Observable;

public class CallTest {

    /**
     * A class with public fields and no setters, which the JSON calls read and write; BodyTest
     * reuses it.
     */
    public static class Item {
        public String name;
        public int count;
    }

    @Http
    public interface Api {
        @GET
        @Path("/items/{id}")
        Item item(@PathParam("id") int id, @QueryParam("q") String q, @HeaderParam("X-Trace") String trace);

        @GET
        @Path("/list")
        List<Item> list();

        @GET
        @Path("/list")
        Observable<List<Item>> listLater();

        @GET
        @Path("/map")
        Map<String, Item> map();

        @GET
        @Path("/text")
        @Header(name = "X-One", val = "1")
        @Header(name = "X-Two", val = "2")
        String text();

        @GET
        @Path("/text")
        RawResponse<String> raw();
    }

    private final TestServer server = new TestServer();

    public CallTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void callsAnnotatedInterfaceAndDecodesResults() {
        // Item has no "extra" field, so decoding must ignore unknown fields.
        server.answer("/items", 200, "application/json", "{\"name\":\"pen\",\"count\":3,\"extra\":true}");
        server.answer("/list", 200, "application/json", "[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]");
        server.answer("/map", 200, "application/json", "{\"k\":{\"name\":\"c\",\"count\":5}}");
        server.answer("/text", 200, "text/plain", "hello");
        Api api = Charon.from(Api.class).url(server.url()).build();

        Item item = api.item(7, "a b", "t-1");
        assertEquals("pen", item.name);
        assertEquals(3, item.count);
        assertEquals("GET", server.method);
        // The space in "a b" goes out as "+", and the int id fills the {id} template.
        assertEquals("/items/7?q=a+b", server.uri.toString());
        assertEquals("t-1", server.headers.getFirst("X-Trace"));

        List<Item> list = api.list();
        assertEquals(2, list.size());
        assertEquals("b", list.get(1).name);
        // The element type is taken from inside the Observable's type argument, so the second
        // entry still decodes with count 2.
        assertEquals(2, api.listLater().toBlocking().single().get(1).count);
        assertEquals(5, api.map().get("k").count);

        assertEquals("hello", api.text());
        assertEquals("1", server.headers.getFirst("X-One"));
        assertEquals("2", server.headers.getFirst("X-Two"));

        RawResponse<String> raw = api.raw();
        assertEquals(200, raw.getStatusCode());
        assertEquals("text/plain", raw.contentType().get());
        // 5 is the byte length of "hello".
        assertEquals(5, (int) raw.contentLength().get());
        assertEquals("hello", raw.content().toBlocking().single());
    }
}
