package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Downloads files into a record store: one record a file, its name (the last part of its address)
 * then its bytes.
 */
public class Downloader {

	static {
		CalraRel.classLoaded("bd");
	}

	/**
	 * Reads url and saves it in the record store storage, over a file of the same name.
	 * @return true when saved; else the error is shown.
	 */
	public static boolean download(String url, String storage) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		RecordStore store = null;
		try {
			ByteArrayBuffer data = new ResourceReader().load(url);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.size() + 64);
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.write(data.getBuffer(), 0, data.size());
			byte[] record = bytes.toByteArray();
			store = RecordStore.openRecordStore(storage, true);
			int id = find(store, name);
			if (id > 0) {
				store.setRecord(id, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
			ResourceReader.close(store);
			Game.alert(e.getMessage() != null ? e.getMessage() : e.toString());
			return false;
		}
		ResourceReader.close(store);
		return true;
	}

	/** The files of a record store, as "NAME (SIZE)". */
	public static Vector files(String storage) {
		Vector list = new Vector();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storage, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				byte[] record = records.nextRecord();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				String name = in.readUTF();
				list.addElement(name + " (" + in.available() + ")");
			}
			records.destroy();
		} catch (Exception e) {
		}
		ResourceReader.close(store);
		return list;
	}

	/** The record id of a file's name, 0 when none. */
	private static int find(RecordStore store, String name) throws Exception {
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		int id = 0;
		while (id == 0 && records.hasNextElement()) {
			int next = records.nextRecordId();
			if (new DataInputStream(new ByteArrayInputStream(store.getRecord(next))).readUTF().equals(name)) {
				id = next;
			}
		}
		records.destroy();
		return id;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bd");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
