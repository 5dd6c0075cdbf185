/*
 * Declares operations on records keyed by int id: reading, naming, setting and adding records,
 * writing raw bytes, checksumming and committing.
 */
package app.net;

public interface RemoteStore {
    void reset();

    void release();

    long computeChecksum(short id, short i, long l, boolean bl);

    Record getRecord(int id);

    String getName(int id);

    void setRecord(int id, Record record, int j);

    void addRecord(Record record);

    void writeBytes(short id, int offset, int length, byte[] data);

    void commit();
}
