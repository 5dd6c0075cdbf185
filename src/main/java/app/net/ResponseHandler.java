package app.net;

/**
 * Receives each decoded "~" line of a report reply.
 */
public interface ResponseHandler {
    /**
     * data is the text after the '~', Base64-decoded.
     */
    void handle(byte[] data);
}
