package app.net;

/**
 * A record kept by a RemoteStore.
 */
public class Record {
}
