import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persistent longs, kept as one record of SIZE values in the record store "times". Keys: 1 and 2
 * start and end of the rent or subscription period, 3 the kind of licence a paid answer gave (2
 * rent, 3 bought, 4 subscription), 7 run count, 8 play time. An unset value reads as -1.
 */
public class TimeStore {
	private static final int SIZE = 16;

	public static final long getValue(int key) {
		// key must be 0 to 15; any other key throws here, outside any catch.
		return load()[key];
	}

	public static final void setValue(int key, long value) {
		// Read, change and rewrite the whole record. Every set reopens the store.
		long[] values = load();
		values[key] = value;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int i = 0; i < SIZE; i++)
				out.writeLong(values[i]);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("times", true);
			// The first write adds the record; later writes overwrite record 1.
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch(Exception e) {}
	}

	private static final long[] load() {
		long[] values = new long[SIZE];
		for(int i = 0; i < SIZE; i++)
			values[i] = -1;
		try {
			RecordStore rs = RecordStore.openRecordStore("times", true);
			if(rs.getNumRecords() > 0) {
				// If the record runs short, the read throws. Values already read stay, and the
				// rest stay -1.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for(int i = 0; i < SIZE; i++)
					values[i] = in.readLong();
			}
			rs.closeRecordStore();
		} catch(Exception e) {}
		return values;
	}
}
