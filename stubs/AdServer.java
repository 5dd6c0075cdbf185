/*
 * Stand-in for the ad server that HttpReportStream posts reports to; the real service is not
 * rebuilt. Run: java stubs/AdServer.java <port>. It listens on that loopback port, reads each POST
 * from a plain socket (a proxied request line has an empty path), decodes its REQ-0, REQ-1, ...
 * headers in order and answers 200 with a plain reply: a newline (the type byte), then the line
 * "~" + Base64 of the bytes it received.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.TreeMap;

public class AdServer {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ad server stand-in on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String requestLine = in.readLine();
                TreeMap<Integer, String> chunks = new TreeMap<>();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    int colon = line.indexOf(':');
                    if (line.regionMatches(true, 0, "REQ-", 0, 4) && colon > 4) {
                        chunks.put(Integer.valueOf(line.substring(4, colon).trim()), line.substring(colon + 1).trim());
                    }
                }
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                for (String chunk : chunks.values()) {
                    received.write(Base64.getDecoder().decode(chunk));
                }
                System.out.println(requestLine + ": " + chunks.size() + " REQ headers, " + received.size() + " bytes");
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n\n~"
                        + Base64.getEncoder().encodeToString(received.toByteArray()) + "\n").getBytes("ISO-8859-1"));
                out.flush();
            }
        }
    }
}
