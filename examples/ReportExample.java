import app.net.HttpReportStream;
import app.net.ResponseHandler;

/**
 * Writes its arguments, joined by spaces, into one report, flushes it to the ad server and prints
 * what the handler gets back.
 */
public class ReportExample {
    public static void main(String[] args) throws Exception {
        HttpReportStream stream = new HttpReportStream(new ResponseHandler() {
            public void handle(byte[] data) {
                System.out.println("handler got " + data.length + " bytes: " + new String(data));
            }
        });
        // With no arguments the report is empty; flush still posts, just with no REQ header.
        stream.write(String.join(" ", args).getBytes());
        stream.flush();
    }
}
