/*
 * Exercises multipart/form-data uploads built from @Disposition parameters of type File, Path, URL
 * and a plain object, plus the ways such an upload fails. Every upload goes to /echo, which
 * TestServer answers with the request body and its Content-Type. The string a method returns is
 * therefore exactly the bytes the client sent, and the test rebuilds the expected body part by
 * part. URL parts are fetched from the same test server, so answers registered there become part
 * bodies or errors.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.charon.CallTest.Item;
import com.calvitro.charon.annotations.Disposition;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.exp.NotFoundException;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;

public class MultipartTest {

    @Http
    public interface Api {
        /**
         * Each parameter becomes one part named by its Disposition; meta sets its own file name
         * and content type, while the expected body shows the others take theirs from the file,
         * path or fetched URL.
         */
        @POST
        @Path("/echo")
        @Consumes("multipart/form-data")
        String upload(@Disposition(name = "doc") File doc,
                      @Disposition(name = "sheet") java.nio.file.Path sheet,
                      @Disposition(name = "page") URL page,
                      @Disposition(name = "meta", fileName = "meta.json", contentType = "application/json") Item meta);

        @POST
        @Path("/echo")
        @Consumes("multipart/form-data")
        String page(@Disposition(name = "page") URL page);

        @POST
        @Path("/echo")
        @Consumes("multipart/form-data")
        String text(@Disposition(name = "note") String note);

        @POST
        @Path("/echo")
        @Consumes("multipart/form-data")
        String typed(@Disposition(name = "note", contentType = "application/x-unknown") String note);
    }

    private final TestServer server = new TestServer();

    public MultipartTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void uploadsDispositionParts() throws Exception {
        File doc = File.createTempFile("doc", ".txt");
        doc.deleteOnExit();
        Files.write(doc.toPath(), "doc text".getBytes());
        File sheet = File.createTempFile("sheet", ".csv");
        sheet.deleteOnExit();
        Files.write(sheet.toPath(), "a,b".getBytes());
        server.answer("/files/page.html", 200, "text/html", "<p>page</p>");
        Item meta = new Item();
        meta.name = "m";
        Api api = Charon.from(Api.class).url(server.url()).build();

        // The page part is fetched from the test server itself, so its body and text/html type
        // come from the answer registered just above.
        String sent = api.upload(doc, sheet.toPath(), new URL(server.url() + "/files/page.html"), meta);

        String type = server.headers.getFirst("Content-Type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the header: 'multipart/form-data;
        // boundary=xyz' gives 'xyz'.
        String boundary = type.substring(type.indexOf('=') + 1);
        // The client must send a Content-Length equal to the number of body bytes the server
        // actually read.
        assertEquals(String.valueOf(server.body.length), server.headers.getFirst("Content-Length"));
        assertEquals(server.bodyText(), sent);
        // Every part starts with CRLF, the delimiter and its two headers; after the last part the
        // body ends with the delimiter followed by '--'.
        String part = "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                + "Content-Type: %s\r\n\r\n%s";
        // The sheet's type is whatever Files.probeContentType returns on this platform, so the
        // expectation asks the same probe instead of fixing a value; meta is sent as JSON with
        // count at its default 0.
        assertEquals(String.format(part, "doc", doc.getName(), "text/plain", "doc text")
                        + String.format(part, "sheet", sheet.getName(), Files.probeContentType(sheet.toPath()), "a,b")
                        + String.format(part, "page", "page.html", "text/html", "<p>page</p>")
                        + String.format(part, "meta", "meta.json", "application/json", "{\"name\":\"m\",\"count\":0}")
                        + "\r\n--" + boundary + "--",
                sent);
    }

    @Test
    public void partsThatCannotBeEncodedFail() throws Exception {
        Api api = Charon.from(Api.class).url(server.url()).build();
        // The URL part is fetched before the upload, so a fetch the client cannot size fails the
        // whole call with the client's content-length message.
        server.answer("/chunked", 200, "text/plain", "");
        try {
            api.page(new URL(server.url() + "/chunked"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("content-length is not present"));
        }
        // /missing has no context on the server, and the 404 from fetching the part surfaces as
        // the same NotFoundException a call would raise.
        try {
            api.page(new URL(server.url() + "/missing"));
            fail();
        } catch (NotFoundException e) {
            assertEquals(404, e.getCode());
        }
        // A String part with no content type has no way to be serialised and is refused.
        try {
            api.text("plain");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not serializable in multipart"));
        }
        // Naming a content type that no encoder handles is refused with a different message.
        try {
            api.typed("plain");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no encoding for content-type"));
        }
    }
}
