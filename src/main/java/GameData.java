/*
 * Keeps one int, the plays left in the trial, in record 1 of the "trial" record store. The static
 * block loads it once, when the class is first used, and save writes it back. Any failure on
 * either side is swallowed, and playsLeft keeps its value in memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The trial counter: plays left before the trial ends, kept in its own record store so a restart
 * finds it again.
 */
public final class GameData {
    public static int playsLeft = 3;

    static {
        RecordStore store = null;
        try {
            // Passing false means the store is not created here, so on a first run the open throws
            // and playsLeft stays at its default of 3.
            store = RecordStore.openRecordStore("trial", false);
            // The record holds one big-endian int written by save, so readInt takes exactly its
            // four bytes.
            playsLeft = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public static final void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            new DataOutputStream(buffer).writeInt(playsLeft);
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore("trial", true);
            // A new store has no records, and its first addRecord becomes record 1, which the
            // static block reads. Later saves overwrite that same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /**
     * Ignores a null store (the open failed) and any close error, so it never throws from a
     * finally block.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
