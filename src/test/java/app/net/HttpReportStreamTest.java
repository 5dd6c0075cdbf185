/*
 * Each test flushes data through HttpReportStream against a one-shot loopback server, reached by
 * pointing the http.proxyHost and http.proxyPort properties at it. The server thread records the
 * request header lines in requestHeaders and replies with the chosen status and body. handled
 * collects each array passed to the handler, so tests can check which reply lines were decoded and
 * handed on.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** flush against a loopback server that the proxy settings point the connection at. */
public class HttpReportStreamTest {
    private final List<String> requestHeaders = new ArrayList<>();
    private final List<byte[]> handled = new ArrayList<>();

    /** Flushes data while one request is served with the given status line and body. */
    private void flush(byte[] data, String status, byte[] body) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 suits the single request.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                // Reads up to the blank line that ends the headers; the request body is not read.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    requestHeaders.add(line);
                }
                // The reply has no headers, and closing the socket at the end of the try ends the
                // body.
                socket.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes("ISO-8859-1"));
                socket.getOutputStream().write(body);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        serve.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        try {
            HttpReportStream stream = new HttpReportStream(handled::add);
            stream.write(data);
            stream.flush();
        } finally {
            // The join timeout keeps a stuck server thread from hanging the test, and close also
            // ends a pending accept.
            serve.join(5000);
            server.close();
        }
    }

    private static byte[] bytes(Object... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Strings become their ISO-8859-1 bytes and Integers single raw bytes, so replies can
            // hold control bytes.
            out.write(part instanceof String ? ((String) part).getBytes("ISO-8859-1") : new byte[] {((Integer) part).byteValue()});
        }
        return out.toByteArray();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    public void sendsChunksOfAtMost384BytesAsRequestHeaders() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) (i * 7);
        }
        flush(data, "200 OK", new byte[0]);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // 1000 bytes split as 384 + 384 + 232.
        int[] sizes = {384, 384, 232};
        for (int n = 0; n < 3; ++n) {
            String prefix = "REQ-" + n + ": ";
            String header = requestHeaders.stream().filter(h -> h.startsWith(prefix)).findFirst().get();
            byte[] chunk = Base64.getDecoder().decode(header.substring(prefix.length()));
            assertEquals(sizes[n], chunk.length);
            received.write(chunk);
        }
        assertArrayEquals(data, received.toByteArray());
        assertTrue(requestHeaders.get(0).startsWith("POST "));
    }

    @Test
    public void emptyBufferSendsNoRequestHeader() throws Exception {
        // An empty buffer still posts a request.
        flush(new byte[0], "200 OK", new byte[0]);
        assertTrue(requestHeaders.get(0).startsWith("POST "));
        assertTrue(requestHeaders.stream().noneMatch(h -> h.startsWith("REQ-")));
    }

    @Test
    public void otherStatusThrowsWithoutHandling() throws Exception {
        try {
            // A non-200 status must raise IOException before any reply line is handed on.
            flush(new byte[] {1}, "500 Server Error", bytes("\n~" + base64("no") + "\n"));
            fail("no IOException");
        } catch (IOException expected) {
        }
        assertTrue(handled.isEmpty());
    }

    @Test
    public void plainReplyHandsOnlyTildeLines() throws Exception {
        // A reply that starts with a newline is read as lines. Only lines starting with '~', even
        // with spaces around them, are handed on, and the final "~x" without a newline is not.
        flush(new byte[] {1}, "200 OK", bytes("\nignored\n~" + base64("first") + "\n  ~" + base64("second") + "  \n~", "x"));
        assertEquals(2, handled.size());
        assertEquals("first", new String(handled.get(0)));
        assertEquals("second", new String(handled.get(1)));
    }

    @Test
    public void framedReplyHandsTildeRecords() throws Exception {
        // A reply starting with byte 1 is read as records that begin with byte 3 and end with a 0
        // byte or a tab. Bytes before the first 3, a record without '~' and the unended last
        // record are not handed on.
        flush(new byte[] {1}, "200 OK", bytes(1, "abc", "dropped", 3, "~" + base64("first"), 0,
                3, "other", 0, 3, "~" + base64("second"), "\t", 3, "~" + base64("unended")));
        assertEquals(2, handled.size());
        assertEquals("first", new String(handled.get(0)));
        assertEquals("second", new String(handled.get(1)));
    }
}
