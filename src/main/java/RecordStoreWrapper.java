/*
 * Wraps one RMS record store that holds one string per record, each encoded with writeUTF. Callers
 * use zero-based indices, which map to record IDs by adding one. This matches the store while
 * records have only been added, since RMS numbers them from 1. Failures are printed and swallowed:
 * reads fall back to an empty string and the count to zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreWrapper {
    private RecordStore store = null;

    public RecordStoreWrapper(String recordName){
        try {
            // Passing true creates the store if it does not exist; on failure store stays null.
            store = RecordStore.openRecordStore(recordName, true);
        } catch (RecordStoreException e) {
            // 处理异常
            System.out.println("[RMS] " + e);
            e.printStackTrace();
        }
    }

    public void addRecord(String text) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(text);
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        byte[] data = bos.toByteArray();
        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }

    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // 处理异常
            System.out.println("[RMS] " + e);
            e.printStackTrace();
        }
    }

    public int getRecordCount() {
        int recordCount = 0;
        try {
            recordCount = store.getNumRecords();
        } catch (Exception e) {
        }
        return recordCount;
    }

    public String readRecord(int index) {
        byte[] data = new byte[0];
        try {
            // Index 0 reads record ID 1. If the read fails, data stays empty, readUTF then throws,
            // and the empty string is returned.
            data = store.getRecord(index + 1);
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        String text = "";
        try {
            text = dis.readUTF();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return text;
    }

    public void updateRecord(String text, int index) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(text);
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        byte[] data = bos.toByteArray();
        try {
            // Overwrites in place, so the record count is unchanged.
            store.setRecord(index + 1, data, 0, data.length);
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }
}
