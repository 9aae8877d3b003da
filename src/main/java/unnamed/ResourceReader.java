package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * The Browser's reader: one HTTP connection read in the background into a buffer that a
 * {@link NetInputStream} takes its bytes from; also the Browser's numbered resources (labels, tables)
 * and its record stores (settings, history).
 */
final public class ResourceReader implements Runnable {

	/** A stream waiting longer than this (ms) without a byte from its connection times out. */
	private static final int TIMEOUT = 15000;

	/** Settings: do not reopen the last page at the next start. */
	public static boolean clearOnExit = true;
	/** Settings: the history index of the page to reopen at the next start, -1 for none. */
	public static int reopenIndex = -1;
	/** Tells that the timer of the game no longer runs. */
	public static boolean timerStopped;
	/** Tells that the user stopped the loading (a stream's status bit 16). */
	public static boolean cancelled;

	/** Settings changed since they were last saved. */
	private static boolean changed;
	/** The streams that read through a reader, watched for timeouts. */
	private static Vector streams = new Vector();
	/** Labels of resource 0 by id. */
	private static Hashtable labels;
	/**
	 * Each open takes the next handle, so a command carrying the handle of an earlier open of the
	 * same reader is ignored.
	 */
	private static int lastHandle;

	/** The text of the error that ended the connection, null while none. */
	public String errorText;
	/** Tells that {@link #fill} has something to give: bytes, or the end of the data. */
	public boolean dataAvailable;
	/** The stream of the connection. */
	public NetInputStream stream;
	/** When the connection last gave bytes. */
	public long lastActivity;

	/**
	 * The handle of the current connection; command acts on this one only.
	 */
	private int handle;
	private String url;
	private HttpConnection connection;
	private InputStream input;
	/**
	 * Set once the connection ends, by its end, its failure or command 6.
	 */
	private boolean finished;
	/**
	 * The received bytes not yet given to the stream; the reading thread and fill both use it
	 * under this reader's lock.
	 */
	private final ByteArrayBuffer data = new ByteArrayBuffer(1024);

	static {
		CalraRel.classLoaded("bf");
	}

	/**
	 * Opens url in the background.
	 * @return the stream its bytes are read from.
	 */
	public final NetInputStream open(String url) {
		this.url = url;
		stream = new NetInputStream();
		stream.reader = this;
		// The handle is set before the thread starts, so a command sent at once already matches
		// it.
		stream.handle = handle = ++lastHandle;
		// The timeout clock starts at the open, so a server that never answers times out too.
		lastActivity = System.currentTimeMillis();
		new Thread(this).start();
		return stream;
	}

	/**
	 * Reads all of url.
	 * @throws IOException with the stream's error text when the connection fails or times out.
	 */
	public final ByteArrayBuffer load(String url) throws IOException {
		NetInputStream in = open(url);
		ByteArrayBuffer out = new ByteArrayBuffer(4096);
		byte[] chunk = new byte[1024];
		try {
			int n;
			while ((n = in.read(chunk, 0, chunk.length)) >= 0) {
				out.write(chunk, 0, n);
			}
		} catch (IOException e) {
			// The caught exception is replaced by one carrying the stream's error text.
			in.close(true);
			throw new IOException(in.getError());
		}
		in.close();
		return out;
	}

	/**
	 * Reads the connection on its own thread. Any response but 200 is a failure. Status bit 1
	 * marks the response accepted, bit 4 a failure.
	 */
	public final void run() {
		try {
			connection = (HttpConnection) Connector.open(url);
			int code = connection.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			stream.status |= 1;
			input = connection.openInputStream();
			byte[] chunk = new byte[1024];
			int n;
			// Stops on a read of 0 or -1, or when command 6 has set finished from another thread.
			while (!finished && (n = input.read(chunk)) > 0) {
				// Written under the reader's lock so fill never sees the buffer and dataAvailable
				// out of step.
				synchronized (this) {
					data.write(chunk, 0, n);
					dataAvailable = true;
				}
				lastActivity = System.currentTimeMillis();
				wake();
			}
		} catch (Throwable e) {
			// A failure after command 6 is the close itself, not an error: no error text and no
			// status bit 4.
			if (!finished) {
				errorText = e.getMessage() != null ? e.getMessage() : e.toString();
				stream.status |= 4;
			}
		}
		// Reached on success and on failure alike. The final finished and dataAvailable let a
		// waiting stream wake and take the end or the error.
		close(input);
		close(connection);
		synchronized (this) {
			finished = true;
			dataAvailable = true;
		}
		wake();
	}

	/**
	 * Serves the stream's pending read from the bytes received: copies them and clears the stream's
	 * buffer, gives the end of the data as length -1, or closes the stream when the connection failed.
	 */
	public final synchronized void fill(NetInputStream in) {
		// Only a stream with a read pending (its buffer set) is served.
		if (in.buffer == null) {
			return;
		}
		int size = data.size();
		if (size > 0) {
			// A read takes at most its length. For example, 3000 bytes held and a 1024-byte read:
			// 1024 are copied, 1976 shift to the front, and dataAvailable stays true.
			int n = Math.min(size, in.length);
			byte[] bytes = data.getBuffer();
			System.arraycopy(bytes, 0, in.buffer, in.offset, n);
			System.arraycopy(bytes, n, bytes, 0, size - n);
			data.setCount(size - n);
			// Still true while bytes remain, or once finished, so the end or the error is given on
			// the next fill.
			dataAvailable = finished || size > n;
			in.length = n;
			in.count += n;
			in.buffer = null;
		} else if (finished) {
			// A failed connection never gives end-of-data: the stream is closed instead. Bytes
			// received before the failure are still given first, since the branch above runs while
			// any remain.
			if (errorText != null) {
				in.closed = true;
			} else {
				in.length = -1;
				in.status |= 2;
				in.buffer = null;
			}
		}
	}

	/**
	 * Runs a command on the connection of a handle: 6 closes it (the stream then reads the end).
	 */
	public final void command(int handle, int command) {
		// Commands other than 6, or for another handle, are ignored.
		if (handle != this.handle || command != 6) {
			return;
		}
		streams.removeElement(stream);
		// finished is set before the closes, so when run's read fails on the closed stream it
		// takes the failure as this close rather than as an error.
		finished = true;
		close(input);
		close(connection);
		synchronized (this) {
			dataAvailable = true;
		}
		wake();
	}

	/** Wakes the stream waiting for this reader. */
	public final void wake() {
		if (stream != null) {
			synchronized (stream) {
				stream.notifyAll();
			}
		}
	}

	/** Adds a stream to the ones watched for timeouts. */
	public static void register(NetInputStream in) {
		synchronized (streams) {
			if (!streams.contains(in)) {
				streams.addElement(in);
			}
		}
	}

	/**
	 * Times out the streams that waited too long for their connection (called by the timer).
	 */
	public static void checkTimeouts() {
		long now = System.currentTimeMillis();
		NetInputStream[] list;
		synchronized (streams) {
			// Copied under the lock and walked outside it, because command removes streams from
			// the list.
			list = new NetInputStream[streams.size()];
			streams.copyInto(list);
		}
		for (int i = 0; i < list.length; i++) {
			NetInputStream in = list[i];
			// Only a stream blocked in a read (buffer set), with nothing to take and no byte from
			// its reader for over TIMEOUT ms, times out.
			if (in.buffer != null && !in.hasData() && now - in.reader.lastActivity > TIMEOUT) {
				in.timedOut = true;
				in.closed = true;
				in.reader.command(in.handle, 6);
			}
		}
	}

	/**
	 * Waits on an object until it is notified or ms pass; a stream does not wait while its reader has
	 * something to give.
	 */
	public static void waitOn(Object lock, int ms) {
		synchronized (lock) {
			// Checked under the same lock that wake notifies on, so a notify cannot fall between
			// this check and the wait and be lost; the wait is also bounded by ms.
			if (lock instanceof NetInputStream && (((NetInputStream) lock).hasData() || ((NetInputStream) lock).closed)) {
				return;
			}
			try {
				lock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Sets whether the user stopped the loading; stopping ends every watched connection. */
	public static void setCancelled(boolean cancelled) {
		ResourceReader.cancelled = cancelled;
		if (cancelled) {
			NetInputStream[] list;
			synchronized (streams) {
				list = new NetInputStream[streams.size()];
				streams.copyInto(list);
			}
			for (int i = 0; i < list.length; i++) {
				list[i].reader.command(list[i].handle, 6);
			}
		}
	}

	/** The label of an id, from resource 0 (lines "ID TEXT"). */
	public static synchronized String label(int id) {
		// Resource 0 is read only at the first call. A failure keeps the labels read so far, and
		// later calls do not retry.
		if (labels == null) {
			labels = new Hashtable();
			DataInputStream in = null;
			try {
				in = openStream(0);
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				StringBuffer line = new StringBuffer();
				int c;
				do {
					c = reader.read();
					if (c == '\n' || c == -1) {
						String text = line.toString();
						int space = text.indexOf(' ');
						// Lines with no space after a first character are skipped. A non-numeric
						// id ends the reading, keeping the labels read before it.
						if (space > 0) {
							labels.put(new Integer(Integer.parseInt(text.substring(0, space))), text.substring(space + 1));
						}
						line.setLength(0);
					} else if (c != '\r') {
						line.append((char) c);
					}
				} while (c != -1);
			} catch (Exception e) {
			}
			close(in);
		}
		String text = (String) labels.get(new Integer(id));
		// An unknown id gives "", never null.
		return text != null ? text : "";
	}

	/** Opens the numbered resource of the Browser. */
	public static DataInputStream openStream(int id) throws IOException {
		// Resources are named by their number at the root of the class path: resource 0 is "/0".
		InputStream in = ResourceReader.class.getResourceAsStream("/" + id);
		if (in == null) {
			throw new IOException("/" + id);
		}
		return new DataInputStream(in);
	}

	/** Closes a stream, connection or record store, ignoring errors and null. */
	public static void close(Object o) {
		try {
			if (o instanceof InputStream) {
				((InputStream) o).close();
			} else if (o instanceof OutputStream) {
				((OutputStream) o).close();
			} else if (o instanceof Connection) {
				((Connection) o).close();
			} else if (o instanceof RecordStore) {
				((RecordStore) o).closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** Reads the settings saved by {@link #save}. */
	public static void loadSettings() {
		byte[] bytes = getRecord("s1");
		if (bytes != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				// Read in the order save writes them. A short record leaves the fields it lacks at
				// their current values.
				reopenIndex = in.readInt();
				clearOnExit = in.readBoolean();
			} catch (IOException e) {
			}
		}
		// The values just read count as saved.
		changed = false;
	}

	/** Marks the settings changed, for the next {@link #save}. */
	public static void changed() {
		changed = true;
	}

	/**
	 * Saves the settings: always when forced, else only when they changed.
	 */
	public static void save(boolean force) {
		if (!force && !changed) {
			return;
		}
		// Cleared before writing, so a failed save is not tried again until the next change.
		changed = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(reopenIndex);
			out.writeBoolean(clearOnExit);
			putRecord("s1", bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * Saves a value as the record store of a name: a byte[] as it is, a Vector of texts as their
	 * count and texts.
	 */
	public static void putRecord(String name, Object value) {
		byte[] bytes;
		if (value instanceof Vector) {
			Vector list = (Vector) value;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			try {
				// The layout getList reads back: the count as an int, then each text as writeUTF
				// gives it.
				out.writeInt(list.size());
				for (int i = 0; i < list.size(); i++) {
					out.writeUTF((String) list.elementAt(i));
				}
			} catch (IOException e) {
			}
			bytes = buffer.toByteArray();
		} else {
			bytes = (byte[]) value;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// The value is always record 1: added to a new store, overwritten in an existing one.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		}
		close(store);
	}

	/** The bytes saved under a name, null when none. */
	public static byte[] getRecord(String name) {
		RecordStore store = null;
		byte[] bytes = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// A missing store or record gives null.
			bytes = store.getRecord(1);
		} catch (Exception e) {
		}
		close(store);
		return bytes;
	}

	/** The texts saved under a name as a Vector by {@link #putRecord}; empty when none. */
	public static Vector getList(String name) {
		Vector list = new Vector();
		byte[] bytes = getRecord(name);
		if (bytes != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				// A count of zero or less gives an empty list. A cut-short record keeps the texts
				// read before the cut.
				for (int n = in.readInt(); n > 0; n--) {
					list.addElement(in.readUTF());
				}
			} catch (IOException e) {
			}
		}
		return list;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bf");
	}

	/**
	 * Puts every static field back to its starting value.
	 */
	public static void staticSuperCleaningRoutine() {
		clearOnExit = true;
		reopenIndex = -1;
		timerStopped = false;
		cancelled = false;
		changed = false;
		streams = new Vector();
		labels = null;
	}
}
