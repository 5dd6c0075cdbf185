/*
 * A byte buffer whose flush posts the buffered bytes to a fixed HTTP endpoint, decodes each reply
 * line that starts with '~', and passes the result to a ResponseHandler. The bytes travel only as
 * encoded request headers. The reply is read as newline-separated text, or, when its first byte is
 * 1, as records delimited by control bytes.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpReportStream extends ByteArrayOutputStream {
    private ResponseHandler handler;

    public HttpReportStream(int size) {
        super(size);
    }

    /**
     * The count stays 0, so bytes placed directly in the supplied array are counted only after
     * addCount.
     */
    public HttpReportStream(byte[] buffer) {
        super();
        this.buf = buffer;
    }

    public HttpReportStream(ResponseHandler handler) {
        super();
        this.handler = handler;
    }

    public synchronized byte[] getBuffer() {
        return this.buf;
    }

    public synchronized void addCount(int amount) {
        this.count += amount;
    }

    public void flush() throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open("http://ads.greystripe.com:80");
        connection.setRequestMethod("POST");
        int offset=0;
        int chunkIndex=0;
        // the buffered data is sent in encoded chunks as REQ-n request headers
        while(offset < this.count) {
            // Chunks hold at most 384 bytes: a count of 1000 yields REQ-0 and REQ-1 with 384 bytes
            // each and REQ-2 with 232; a count of 0 sends no REQ headers.
            int size=Math.min(this.count-offset, 384);
            String encoded=PayloadCodec.encode(this.buf, offset, size);
            offset+=size;
            connection.setRequestProperty(new StringBuffer().append("REQ-").append(chunkIndex++).toString(), encoded);
        }
        // Any status other than 200 closes the connection and raises IOException before anything
        // is read.
        if(connection.getResponseCode() != 200) {
            connection.close();
            throw new IOException();
        }
        InputStream inputStream=connection.openInputStream();
        try {
            StringBuffer responseBuffer=new StringBuffer();
            boolean framed=false;
            boolean inRecord=false;
            // a leading byte of 1 marks a framed response followed by three header bytes
            switch(inputStream.read()) {
                case 1:
                    framed=true;
                    inputStream.read();
                    inputStream.read();
                    inputStream.read();
            }
            while(true) {
                int c=inputStream.read();
                if(c==-1) {
                    break;
                }
                boolean isEndOfLine=false;
                // In framed mode, byte 3 opens a record and discards anything gathered since the
                // previous line; within a record, a 0 byte or whitespace ends the line.
                if(framed) {
                    if(c == 3) {
                        responseBuffer.setLength(0);
                        inRecord=true;
                        continue;
                    }
                    if(inRecord && c == 0) {
                        isEndOfLine=true;
                        inRecord=false;
                    }
                }
                // the mask selects tab, newline, form feed, carriage return and space
                if((!framed && c == 10) || (inRecord && c < 33 && ((0x100003600L >> c) & 1L)!=0)) {
                    isEndOfLine=true;
                }
                if(!isEndOfLine) {
                    responseBuffer.append((char) c);
                    continue;
                }
                // Lines are trimmed, and empty lines or lines not starting with '~' are ignored;
                // bytes after the last terminator are never handled.
                String responseLine=responseBuffer.toString().trim();
                responseBuffer.setLength(0);
                if(responseLine.length() > 0 && responseLine.charAt(0)=='~') {
                    this.handler.handle(PayloadCodec.decode(responseLine.substring(1)));
                }
            }
        } finally {
            // Stream and connection are closed however reading ends; close failures are ignored.
            try {
                inputStream.close();
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
