import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings, the saved game and the resource reader. Everything is kept in one record of the
 * phone's record store, which save() replaces.
 */
public final class Settings {
    static int level;
    static int reachedLevel;
    static int savedState;
    static int savedLevel;
    static boolean soundOn;
    static boolean vibrationOn;
    static String userName;
    static String userCode;
    // saved record: 8 saved flag, 9 saved level, 10 difficulty, 11 weapon, then what saveGame writes
    static byte[] data;
    static Resources resources;

    static {
        level = 1;
        reachedLevel = 1;
        savedState = 0;
        savedLevel = 0;
        soundOn = true;
        vibrationOn = true;
        userName = "";
        userCode = "";
        data = new byte[1115];
        resources = new Resources();
    }

    /**
     * With no store yet the values stay as they are.
     */
    static void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            level = in.readInt();
            reachedLevel = in.readInt();
            savedState = in.readInt();
            savedLevel = in.readInt();
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            userName = in.readUTF();
            userCode = in.readUTF();
            in.readFully(data);
        } catch (Exception ex) {}
        close(store);
    }

    /**
     * Bytes 8 and 9 of the record carry the saved flag and level, which restoreGame reads.
     */
    static void save() {
        RecordStore store = null;
        data[8] = (byte) savedState;
        data[9] = (byte) savedLevel;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(reachedLevel);
            out.writeInt(savedState);
            out.writeInt(savedLevel);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeUTF(userName);
            out.writeUTF(userCode);
            out.write(data);
            byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception ex) {}
        close(store);
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {}
    }
}
