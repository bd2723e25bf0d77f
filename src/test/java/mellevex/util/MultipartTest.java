/*
 * Feeds multipart bodies to MultipartRequest and MultipartParser through a faked servlet request
 * whose input stream returns at most 1000 bytes per read, so a boundary or a multibyte character
 * can fall across two reads. The helpers build a part from a disposition and a value, a body in
 * ISO-8859-1 so that each char is one byte, and repeatable random file content ending in a line
 * that starts like the boundary. The tests check that fields, repeated fields and files come back
 * intact, that temporary files go away on cleanup or on failure, and that a body written by
 * MultipartRequest parses back.
 */
package mellevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.imsession.IMSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The multipart parsers (MultipartRequest, the older MultipartParser) on requests whose body
 * arrives in small reads, and MultipartRequest's body builder.
 */
public class MultipartTest
{
    /**
     * Bodies use the boundary with "--" in front, and with "--" after it as well on the closing
     * line.
     */
    static final String B = "----b7";

    /** A session of a request with the content type and body; the body is read 1000 bytes at a time. */
    static IMSession session(final String contentType, byte[] body, final Map<String, String[]> params)
    {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final ServletInputStream sis = new ServletInputStream() {
            public int read() { return in.read(); }
            // Caps each bulk read at 1000 bytes, whatever length the caller asks for.
            public int read(byte[] b, int off, int len) { return in.read(b, off, Math.min(len, 1000)); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        final HttpSession http = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (p, m, a) -> "getId".equals(m.getName()) ? "s1" : null);
        HttpServletRequest r = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        // Only the exact lowercase "content-type" header is answered; every other
                        // header is null.
                        case "getHeader": return "content-type".equals(a[0]) ? contentType : null;
                        case "getInputStream": return sis;
                        case "getSession": return http;
                        case "getServerPort": return 80;
                        case "getParameterMap": return params;
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getParameterValues": return params.get(a[0]);
                        case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                        default: return null;
                    }
                });
        return new IMSession(r, null, null);
    }

    static IMSession multipart(String body) throws Exception
    {
        return session("multipart/form-data; boundary=" + B, body.getBytes("ISO-8859-1"), Collections.<String, String[]>emptyMap());
    }

    static String part(String disposition, String value)
    {
        // Each part ends with CRLF, which the tests expect to be dropped from the value, so
        // "two\r\nlines" and "" come back without it.
        return "--" + B + "\r\nContent-Disposition: form-data; " + disposition + "\r\nContent-Type: text/plain\r\n\r\n" + value + "\r\n";
    }

    static String tmp() throws IOException
    {
        return Files.createTempDirectory("multi").toString();
    }

    /** Bytes of every value, CR, LF and '-' among them, and a line that starts like the boundary. */
    static String content(int length)
    {
        byte[] b = new byte[length];
        // Seeded with the length, so the same length gives the same bytes; the tail adds CRLF and
        // "------x", a line the parser must not take for the boundary.
        new Random(length).nextBytes(b);
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1) + "\r\n--" + B.substring(0, 4) + "x\r\n";
    }

    @Test
    public void textFieldsAndTwoFilesOfOneRequest() throws Exception
    {
        // "Grüße " is 6 chars but 8 UTF-8 bytes, so the text is 12000 bytes; it is sent as those
        // UTF-8 bytes and expected back decoded.
        String big = content(20000), text = String.join("", Collections.nCopies(1500, "Grüße "));
        // The note field comes twice, once with an embedded CRLF and once empty, and both values
        // must come back in order.
        String body = part("name=\"type\"", "order") + part("name=\"note\"", "two\r\nlines") + part("name=\"note\"", "")
                + part("name=\"text\"", new String(text.getBytes("UTF-8"), "ISO-8859-1"))
                + part("name=\"cFile1\"; filename=\"C:\\scans\\a.png\"", big) + part("name=\"cFile2\"; filename=\"b.pdf\"", "%PDF") + "--" + B + "--\r\n";
        String dir = tmp();
        MultipartRequest mr = new MultipartRequest(multipart(body), dir);
        assertTrue(mr.isMultiPart());
        assertEquals("order", mr.getParameter("type"));
        assertArrayEquals(new String[] {"two\r\nlines", ""}, mr.getParameterValues("note"));
        assertEquals(text, mr.getParameter("text"));
        // The file name is returned as sent, Windows path included.
        assertEquals("C:\\scans\\a.png", mr.getFileNameFor("cFile1"));
        assertEquals("b.pdf", mr.getFileNameFor("cFile2"));
        assertNull(mr.getFileNameFor("type"));
        // A file parameter's value is the path of its temporary copy, whose bytes must equal the
        // sent content.
        assertEquals(big, new String(Files.readAllBytes(new File(mr.getParameter("cFile1")).toPath()), "ISO-8859-1"));
        assertEquals("%PDF", new String(Files.readAllBytes(new File(mr.getParameter("cFile2")).toPath())));
        // Only the two files land in the directory; text fields create none.
        assertEquals(2, new File(dir).list().length);
        mr.cleanup();
        assertEquals(0, new File(dir).list().length);
    }

    @Test
    public void theBuiltBodyParsesBack() throws Exception
    {
        File f = File.createTempFile("page", ".png");
        Files.write(f.toPath(), content(9000).getBytes("ISO-8859-1"));
        MultipartRequest out = new MultipartRequest();
        out.addParam("name", "Waiver Form", MultipartRequest.MP_STRING_PARAM);
        out.addParam("cName", "Verzichtserklärung", MultipartRequest.MP_STRING_PARAM);
        out.addParam("cFile1", f.getPath(), MultipartRequest.MP_FILE_PARAM);
        // Points at a file that does not exist; the parsed body has no such parameter.
        out.addParam("cFile2", f.getPath() + ".missing", MultipartRequest.MP_FILE_PARAM);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        out.writeMultipartBodyTo(body);
        // The reported length and the buffered body must both match the streamed bytes.
        assertEquals(out.getBodyLength(), body.size());
        assertArrayEquals(body.toByteArray(), out.getMultipartBody());

        // The content type from the builder carries the boundary the parser needs.
        MultipartRequest in = new MultipartRequest(session(out.getContentType(), body.toByteArray(), Collections.<String, String[]>emptyMap()), tmp());
        assertEquals("Waiver Form", in.getParameter("name"));
        assertEquals("Verzichtserklärung", in.getParameter("cName"));
        // Only the file's name is sent, not its directory.
        assertEquals(f.getName(), in.getFileNameFor("cFile1"));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(in.getParameter("cFile1")).toPath()));
        assertNull("a missing file is left out", in.getParameter("cFile2"));
        in.cleanup();
    }

    @Test
    public void boundaryErrorsAndOtherRequests() throws Exception
    {
        try {
            // A multipart content type without a boundary fails with this message.
            new MultipartRequest(session("multipart/form-data", new byte[0], Collections.<String, String[]>emptyMap()), tmp());
            fail("no boundary");
        } catch (IOException e) {
            assertEquals("Missing multipart boundary", e.getMessage());
        }
        try {
            new MultipartRequest(multipart("--other\r\n\r\nx\r\n--other--\r\n"), tmp());
            fail("no starting boundary");
        } catch (IOException e) {
        }
        try {
            new MultipartRequest(multipart(part("name=\"a\"", "cut off")), tmp());
            fail("no closing boundary");
        } catch (IOException e) {
        }
        String dir = tmp();
        try {
            // The first file is written before the second part runs out, and the failure must
            // still leave the directory empty.
            new MultipartRequest(multipart(part("name=\"f1\"; filename=\"a\"", "done") + part("name=\"f2\"; filename=\"b\"", "cut off")), dir);
            fail("no closing boundary after files");
        } catch (IOException e) {
            assertEquals("no temporary file is left", 0, new File(dir).list().length);
        }
        try {
            // A disposition with a filename but no name is rejected.
            new MultipartRequest(multipart(part("filename=\"x\"", "no name") + "--" + B + "--\r\n"), tmp());
            fail("no name");
        } catch (IOException e) {
            assertEquals("Malformed content-disposition header", e.getMessage());
        }
        // A request that is not multipart falls back to the request's own parameters and has no
        // file names.
        MultipartRequest plain = new MultipartRequest(session("application/x-www-form-urlencoded", new byte[0],
                Collections.singletonMap("type", new String[] {"order"})), tmp());
        assertFalse(plain.isMultiPart());
        assertEquals("order", plain.getParameter("type"));
        assertNull(plain.getFileNameFor("type"));
    }

    @Test
    public void theOlderParserReadsTheSameRequest() throws Exception
    {
        String big = content(5000);
        String body = part("name=\"type\"", "order") + part("name=\"cFile1\"; filename=\"a.png\"", big) + "--" + B + "--\r\n";
        // The older parser must read the same layout, with 5000 random bytes spread over several
        // reads.
        MultipartParser mp = new MultipartParser(multipart(body), tmp());
        assertTrue(mp.isMultiPart());
        assertEquals("order", mp.getParameter("type"));
        assertEquals(big, new String(Files.readAllBytes(new File(mp.getParameter("cFile1")).toPath()), "ISO-8859-1"));
    }
}
