/*
 * Extends ByteArrayOutputStream so callers can reach the internal array and move the write count
 * directly, reading or truncating the written bytes in place.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

final public class ByteArrayBuffer extends ByteArrayOutputStream {
	static {
		CalraRel.classLoaded("ba");
	}

	public ByteArrayBuffer(int size) {
		super(size);
	}

	public ByteArrayBuffer() {
		super();
	}

    /**
     * Returns the live array, so later writes change its contents, and the stream may switch to a
     * new array when it grows.
     */
    public final byte[] getBuffer() {
		return buf;
	}

    public final void setCount(int count) {
		this.count = count;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ba");
	}

	public static void staticSuperCleaningRoutine() { }

}
