/*
 * Checks that @FormParam arguments form an application/x-www-form-urlencoded POST body while
 * @QueryParam stays in the URL. It also checks that @FormParam paired with another @Consumes type
 * is refused when the client is built.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.charon.annotations.Http;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.junit.After;
import org.junit.Test;

public class FormTest {

    @Http
    public interface Api {
        @POST
        @Path("/echo")
        String form(@FormParam("name") String name, @QueryParam("page") int page, @FormParam("note") String note);
    }

    @Http
    public interface JsonForm {
        @POST
        @Path("/echo")
        @Consumes("application/json")
        String form(@FormParam("name") String name);
    }

    private final TestServer server = new TestServer();

    public FormTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void postsFormUrlEncoded() {
        Api api = Charon.from(Api.class).url(server.url()).build();

        // Fields follow argument order. The space becomes "+", and "&", "=" and "é" are
        // percent-encoded, é as its two UTF-8 bytes.
        assertEquals("name=a+b&note=x%26y%3D%C3%A9", api.form("a b", 2, "x&y=é"));
        assertEquals("POST", server.method);
        assertEquals("page=2", server.uri.getQuery());
        assertEquals("application/x-www-form-urlencoded", server.headers.getFirst("Content-Type"));
        // A null form value is left out entirely, not sent as empty.
        assertEquals("note=n", api.form(null, 1, "n"));
    }

    @Test
    public void formParamsRefuseAnotherMediaType() {
        try {
            // The build alone throws; no method is called.
            Charon.from(JsonForm.class).url(server.url()).build();
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("@FormParam"));
        }
    }
}
