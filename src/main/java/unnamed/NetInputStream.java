/*
 * Adapts a ResourceReader connection to a blocking InputStream. read publishes the caller's
 * buffer, offset and length in public fields, registers the stream with ResourceReader, and waits
 * until the reader clears buffer. handle names the connection in reader commands, and getStatus
 * combines status with the shared cancelled flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

final public class NetInputStream extends InputStream {

	public int status;
	public int offset;

	public boolean closed;
	public boolean timedOut;
	public ResourceReader reader;
	public int handle;
	private byte[] singleByte = new byte[1];
	public byte[] buffer;
	public int length;
	public int count;
	public boolean interrupted;

	static {
		CalraRel.classLoaded("bc");
	}

	public final int getStatus() {
		int result = status;
		if (ResourceReader.cancelled) {
			result |= 16;
		}
		return result;
	}

	/**
	 * A negative result means end of stream; the mask turns the signed byte into 0 to 255.
	 */
	public final int read() throws IOException {
		return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 255;
	}

	/**
	 * Returns the value left in length once the request is served, which starts as the requested
	 * count.
	 */
	public final int read(byte[] targetBuffer, int start, int requested) throws IOException {
		offset = start;
		length = requested;
		buffer = targetBuffer;

		ResourceReader.register(this);

		// the reader clears buffer once the request has been served
		while (true) {
			// Closing the stream while a request is still pending ends the read with an
			// IOException.
			if (closed && buffer != null) {
				throw new IOException();
			} else if (buffer == null) {
				break;
			}

			// Each pass asks the reader to fill the request, then waits with a limit of 1000
			// before checking again.
			reader.fill(this);
			ResourceReader.waitOn(this, 1000);
		}

		return length;
	}

	public final void close() throws IOException {
			reader.command(handle, 6);
	}

	/**
	 * Marks the stream closed so that a pending read fails; command 6 is sent to the reader only
	 * when abort is true.
	 */
	public final void close(boolean abort) throws IOException {
		closed = true;

		if (abort) {
			close();
		}
	}

	/**
	 * Afterwards getStatus reports 48 (32 with bit 16) because the shared cancelled flag is now
	 * true, unless status is changed again.
	 */
	public final void abort() throws IOException {
		close();
		status = 32;
		ResourceReader.setCancelled(true);
	}

	public final void wakeUp() {
		reader.wake();
	}

	public final String getError() {
		return timedOut ? "Timeout" : reader.errorText;
	}

	public final boolean hasData() {
		return reader.dataAvailable;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bc");
	}

	public static void staticSuperCleaningRoutine() { }

}
