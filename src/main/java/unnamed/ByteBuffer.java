/*
 * A growable byte buffer that keeps a backing array in data, the offset of the first unread byte
 * in position, and the count of unread bytes in length. Writers append at data[length], which is
 * only valid because ensureCapacity first compacts unread bytes to index 0 and sets position to 0.
 * Readers consume from position, shrink length, and throw RuntimeException when too few bytes
 * remain. Encoders and decoders cover little- and big-endian integers, length-prefixed ASCII and
 * UTF-16 strings, modified UTF-8, base64, hex and frames with a six-byte header. The terminal
 * conversions toByteArray, toBase64 and toHex hand the array to Utils.recycle and leave the buffer
 * empty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class ByteBuffer {
   static {
        calrarel.CalraRel.classLoaded("e");
    }

   /**
    * Backing array, often longer than the content; it is set to Utils.emptyBuffer whenever the
    * buffer is emptied.
    */
   public byte[] data;
   /**
    * Number of unread bytes counted from position, not the array's capacity.
    */
   public int length;
   public int position;

   /**
    * Assembles four bytes little-endian, so bytes 01 02 03 04 give 0x04030201; there is no bounds
    * check against length.
    */
   private int getIntLe(int offset) {
      byte[] bytes = this.data;
      return (bytes[offset] & 255) | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 3] & 255) << 24;
   }

   /**
    * Inverse of getIntLe: stores the lowest byte first.
    */
   private void putIntLe(int value, int offset) {
      this.data[offset] = (byte)value;
      this.data[offset + 1] = (byte)(value >> 8);
      this.data[offset + 2] = (byte)(value >> 16);
      this.data[offset + 3] = (byte)(value >> 24);
   }

   // Makes room for extra bytes and moves the unread data to the start of the array.
   public void ensureCapacity(int extra) {
      byte[] current = this.data;
      int count = this.length;
      int needed = count + extra;
      boolean grow = current.length < needed;
      // Adds 32 bytes of slack so that small successive writes do not each reallocate; for
      // example, length 10, extra 4 and a 12-byte array give a new 46-byte array.
      byte[] target = grow ? Utils.allocBytes(needed + 32) : current;
      // Copying is skipped only when the array already fits and the unread bytes already start at
      // 0.
      if (grow || this.position != 0) {
         if (count != 0) {
            // When not growing, this copies within the same array; System.arraycopy handles the
            // overlap.
            System.arraycopy(current, this.position, target, 0, count);
         }

         if (grow) {
            Utils.recycle(current);
            this.data = target;
         }
      }

      // From here on, length is also the index where the next byte is appended.
      this.position = 0;
   }

   public ByteBuffer() {
      this.data = Utils.emptyBuffer;
   }

   public ByteBuffer(InputStream stream) {
      this(stream, 2048);
   }

   /**
    * Reads the stream to its end in chunkSize pieces; any exception stops reading and keeps what
    * was gathered, and closing the stream is attempted either way.
    */
   public ByteBuffer(InputStream stream, int chunkSize) {
      this();

      try {
         byte[] chunk = Utils.allocBytes(chunkSize);
         int read;
         // A zero-byte read makes writeBytes do nothing and the loop simply reads again; it stops
         // when read returns a negative count.
         while ((read = stream.read(chunk)) >= 0) {
            this.writeBytes(chunk, 0, read);
         }

         Utils.recycle(chunk);
      } catch (Throwable ignored) {
      }

      try {
         stream.close();
      } catch (Throwable ignored) {
      }
   }

   public ByteBuffer clear() {
      Utils.recycle(this.data);
      this.data = Utils.emptyBuffer;
      this.length = 0;
      this.position = 0;
      return this;
   }

   public ByteBuffer writeBytes(byte[] bytes) {
      if (null != bytes) {
         this.writeBytes(bytes, 0, bytes.length);
      }

      return this;
   }

   /**
    * A non-positive count writes nothing; otherwise ensureCapacity runs first so that length is a
    * valid append index.
    */
   public ByteBuffer writeBytes(byte[] bytes, int offset, int count) {
      if (count > 0) {
         this.ensureCapacity(count);
         System.arraycopy(bytes, offset, this.data, this.length, count);
         this.length += count;
      }

      return this;
   }

   /**
    * Adopts the given array as-is, with all of its bytes unread, and recycles the previous array.
    */
   public ByteBuffer setBuffer(byte[] bytes) {
      Utils.recycle(this.data);
      this.data = bytes;
      this.length = bytes.length;
      this.position = 0;
      return this;
   }

   /**
    * Throws if fewer than count bytes are unread; once the buffer is fully consumed, the array is
    * recycled and the buffer returns to its empty state.
    */
   public byte[] readBytes(byte[] target, int count) {
      if (this.length < count) {
         throw new RuntimeException();
      }

      System.arraycopy(this.data, this.position, target, 0, count);
      this.length -= count;
      if (this.length == 0) {
         Utils.recycle(this.data);
         this.data = Utils.emptyBuffer;
         this.position = 0;
      } else {
         this.position += count;
      }

      return target;
   }

   /**
    * Writes the low word and then the high word, each little-endian, so the eight bytes form one
    * little-endian long.
    */
   public ByteBuffer writeLong(long value) {
      this.ensureCapacity(8);
      this.putIntLe((int)value, this.length);
      this.putIntLe((int)(value >> 32), this.length + 4);
      this.length += 8;
      return this;
   }

   public long readLong() {
      // Masking the low word stops sign extension: a low word of 0xFFFFFFFF adds 4294967295, not
      // -1.
      long value = (this.getIntLe(this.position) & 4294967295L) + ((long)this.getIntLe(this.position + 4) << 32);
      this.position += 8;
      this.length -= 8;
      return value;
   }

   public ByteBuffer writeInt(int value) {
      this.ensureCapacity(4);
      this.putIntLe(value, this.length);
      this.length += 4;
      return this;
   }

   /**
    * A nonzero wide selects UTF-16; note that readString uses the opposite sense for its flag.
    */
   public ByteBuffer writeString(String text, int wide) {
      return wide != 0 ? this.writeUtf16(text) : this.writeAscii(text);
   }

   /**
    * Layout is a four-byte little-endian character count followed by the low eight bits of each
    * char; an empty string writes only a zero count.
    */
   public ByteBuffer writeAscii(String text) {
      int count;
      if ((count = text.length()) > 0) {
         // Room for the prefix and the body is reserved up front, so the direct array writes below
         // cannot overflow.
         this.ensureCapacity(count + 4);
         this.writeInt(count);

         for(int i = 0; i < count; ++i) {
            this.data[this.length++] = (byte)text.charAt(i);
         }

         return this;
      } else {
         return this.writeInt(0);
      }
   }

   /**
    * The prefix holds the byte count, two per char, and each char is written low byte first, so
    * "AB" becomes 04 00 00 00 41 00 42 00.
    */
   public ByteBuffer writeUtf16(String text) {
      int count;
      if ((count = text.length()) > 0) {
         int size = count << 1;
         this.ensureCapacity(size + 4);
         this.writeInt(size);

         for(int i = 0; i < count; ++i) {
            char ch;
            this.data[this.length++] = (byte)(ch = text.charAt(i));
            this.data[this.length++] = (byte)(ch >> 8);
         }

         return this;
      } else {
         return this.writeInt(0);
      }
   }

   public ByteBuffer writeData(int id) {
      return this.writeBytes(Utils.getData(id));
   }

   /**
    * Appends the string Utils.getString returns for the low 16 bits of value, then the bits above
    * 16 as a single byte, but only when they are nonzero.
    */
   public ByteBuffer writeIntAsShorts(int value) {
      this.writeRawAscii(Utils.getString(65535 & value));
      int high;
      if ((high = value >>> 16) != 0) {
         this.writeByte(high);
      }

      return this;
   }

   /**
    * No length prefix is written; a null or empty string writes nothing.
    */
   public ByteBuffer writeRawAscii(String text) {
      int count;
      if (null == text || (count = text.length()) <= 0) {
         return this;
      }

      this.ensureCapacity(count);
      byte[] bytes = this.data;
      for(int i = 0; i < count; ++i) {
         bytes[this.length++] = (byte)text.charAt(i);
      }

      return this;
   }

   public String toText() {
      // Decodes the unread bytes with the platform default charset through the String constructor.
      String text = new String(this.data, this.position, this.length);
      Utils.recycle(this.data);
      return text;
   }

   /**
    * Emits four output chars for each group of up to three bytes, padding with '=' when a group is
    * short.
    */
   public String toBase64() {
      StringBuffer buffer = Utils.newBuffer();
      // Compacts the unread bytes to index 0, so scanning from 0 to length covers exactly them.
      this.ensureCapacity(0);
      int index = 0;
      int end = this.length;
      boolean more = true;

      while(more) {
         int first = 0;
         int second = 0;
         int third = 0;
         int count = 0;
         if (index < end) {
            first = this.data[index++] & 255;
            ++count;
         }

         if (index < end) {
            second = this.data[index++] & 255;
            ++count;
         }

         if (index < end) {
            third = this.data[index++] & 255;
            ++count;
         } else {
            // The loop ends after the first group that lacks a third byte; when length is a
            // multiple of three, that last pass reads nothing and appends nothing.
            more = false;
         }

         if (count > 0) {
            // Example: the two bytes 4D 61 give triple 0x4D6100 and count 2, so three table chars
            // are appended, followed by one '='.
            int triple = first << 16 | second << 8 | third;
            buffer.append(base64Char(triple >> 18)).append(base64Char(triple >> 12)).append(count > 1 ? base64Char(triple >> 6) : '=').append(count > 2 ? base64Char(triple) : '=');
         }
      }

      Utils.recycle(this.data);
      this.data = Utils.emptyBuffer;
      this.length = 0;
      this.position = 0;
      return Utils.bufferToString(buffer);
   }

   private static char base64Char(int value) {
      // Looks up the low six bits of value in the byte table returned by Utils.getData(766).
      return (char)Utils.getData(766)[value & 63];
   }

   /**
    * Keeps only the low eight bits of value.
    */
   public ByteBuffer writeByte(int value) {
      this.ensureCapacity(1);
      this.data[this.length++] = (byte)value;
      return this;
   }

   public ByteBuffer writeBoolean(boolean value) {
      return this.writeByte(value ? 1 : 0);
   }

   /**
    * Produces the same eight bytes as writeLong.
    */
   public ByteBuffer writeLongAsInts(long value) {
      this.writeInt((int)value);
      return this.writeInt((int)(value >> 32));
   }

   /**
    * Moves count bytes out of source through a temporary array, so source is consumed; if source
    * holds fewer bytes, readBytes throws.
    */
   public ByteBuffer writeBuffer(ByteBuffer source, int count) {
      byte[] bytes = Utils.allocBytes(count);
      source.readBytes(bytes, count);
      this.writeBytes(bytes, 0, count);
      Utils.recycle(bytes);
      return this;
   }

   public ByteBuffer writeBuffer(ByteBuffer source) {
      if (null != source) {
         this.writeBuffer(source, source.length);
      }

      return this;
   }

   /**
    * Writes a two-byte big-endian length, of which only the low 16 bits are kept, followed by all
    * of source's unread bytes; a null source writes nothing.
    */
   public ByteBuffer writePrefixedBuffer(ByteBuffer source) {
      return null == source ? this : this.writeShortBe(source.length).writeBuffer(source, source.length);
   }

   /**
    * Little-endian; peekInt does the bounds check before the cursor moves.
    */
   public int readInt() {
      int value = this.peekInt(0);
      this.position += 4;
      this.length -= 4;
      return value;
   }

   /**
    * Throws if count exceeds the unread bytes; consuming everything recycles the array, as
    * readBytes does.
    */
   public ByteBuffer skip(int count) {
      if (this.length < count) {
         throw new RuntimeException();
      }

      this.position += count;
      this.length -= count;
      if (this.length == 0) {
         this.position = 0;
         Utils.recycle(this.data);
         this.data = Utils.emptyBuffer;
      }

      return this;
   }

   /**
    * offset is relative to position; the value is read without being consumed.
    */
   public int peekInt(int offset) {
      if (this.length < offset + 4) {
         throw new RuntimeException();
      }

      return this.getIntLe(this.position + offset);
   }

   public int peekByteAt(int offset) {
      if (this.length < offset + 1) {
         throw new RuntimeException();
      }

      return this.data[this.position + offset] & 255;
   }

   /**
    * A nonzero flag selects the byte-per-char reader.
    */
   public String readString(int ascii) {
      return ascii != 0 ? this.readAsciiString() : this.readUtf16String();
   }

   /**
    * Reads a four-byte little-endian count, then passes each signed byte through Utils.decodeChar.
    */
   public String readAsciiString() {
      StringBuffer buffer = Utils.newBuffer();

      for(int count = this.readInt(); count > 0; --count) {
         buffer.append(Utils.decodeChar(this.readByte()));
      }

      return Utils.bufferToString(buffer);
   }

   /**
    * Like readAsciiString, but each unsigned byte becomes the char with the same value, from 0 to
    * 255.
    */
   public String readAscii() {
      StringBuffer buffer = Utils.newBuffer();

      for(int count = this.readInt(); count > 0; --count) {
         buffer.append((char)this.readUnsignedByte());
      }

      return Utils.bufferToString(buffer);
   }

   /**
    * The prefix is a byte count, so it drops by two per char; an odd count reads one extra byte
    * pair. The char cast trims the sign-extended high byte, so bytes 41 00 become 'A'.
    */
   public String readUtf16String() {
      StringBuffer buffer = Utils.newBuffer();

      for(int count = this.readInt(); count > 0; count -= 2) {
         buffer.append((char)(this.readUnsignedByte() | this.readByte() << 8));
      }

      return Utils.bufferToString(buffer);
   }

   /**
    * Consumes the buffer to its end as little-endian char pairs; a single trailing byte makes
    * readByte throw.
    */
   public String readRemainingUtf16() {
      StringBuffer buffer = Utils.newBuffer();

      while(this.length > 0) {
         buffer.append((char)(this.readUnsignedByte() | this.readByte() << 8));
      }

      return Utils.bufferToString(buffer);
   }

   /**
    * Returns an exact-size copy of the unread bytes and empties the buffer.
    */
   public byte[] toByteArray() {
      byte[] bytes = new byte[this.length];
      System.arraycopy(this.data, this.position, bytes, 0, this.length);
      Utils.recycle(this.data);
      this.data = Utils.emptyBuffer;
      this.length = 0;
      this.position = 0;
      return bytes;
   }

   public boolean readBoolean() {
      return 0 != this.readByte();
   }

   public long readLongLe() {
      // Java evaluates the left operand first, so the first int read becomes the low word; unlike
      // readLong, each half is bounds-checked.
      return this.readInt() & 4294967295L | (long)this.readInt() << 32;
   }

   /**
    * Same composition as readLongLe, but read at position plus offset without consuming anything.
    */
   public long peekLong(int offset) {
      return this.peekInt(offset) & 4294967295L | (long)this.peekInt(offset + 4) << 32;
   }

   /**
    * Returns -1 instead of throwing when the buffer is empty.
    */
   public int tryReadUnsignedByte() {
      int value;
      try {
         value = this.readUnsignedByte();
      } catch (Throwable error) {
         return -1;
      }

      return value;
   }

   public byte readByte() {
      if (this.length > 0) {
         --this.length;
         return this.data[this.position++];
      } else {
         throw new RuntimeException();
      }
   }

   public int readUnsignedByte() {
      return 255 & this.readByte();
   }

   /**
    * Follows InputStream.read conventions: -1 when empty, otherwise min(target.length, length)
    * bytes copied to the start of target.
    */
   public int readInto(byte[] target) {
      if (this.length == 0) {
         return -1;
      } else {
         int count = Utils.min(target.length, this.length);
         this.readBytes(target, count);
         return count;
      }
   }

   /**
    * Decodes the unread bytes with Image.createImage; the array is recycled even when decoding
    * throws, and in that case the exception still propagates.
    */
   public Image toImage() {
      Image image = null;

      try {
         image = Image.createImage(this.data, this.position, this.length);
      } finally {
         Utils.recycle(this.data);
      }

      return image;
   }

   /**
    * A frame is a six-byte header followed by a payload: byte 0 must be 42, byte 1 a channel from
    * 1 to 5, and bytes 4 and 5 the big-endian payload size.
    */
   public ByteBuffer readFramed() {
      int available;
      int channel;
      if ((available = this.length) >= 6) {
         if (this.peekByteAt(0) != 42) {
            throw new RuntimeException();
         }

         if ((channel = this.peekByteAt(1)) < 1 || channel > 5) {
            throw new RuntimeException();
         }

         int size;
         // Returns the whole frame, header included, in a new buffer only when all of it has
         // arrived; for example, size 10 needs 16 unread bytes. Otherwise null is returned and
         // nothing is consumed.
         if ((size = this.peekShortBe(4)) + 6 <= available) {
            return new ByteBuffer().writeBuffer(this, size + 6);
         }
      }

      return null;
   }

   public int peekShortBe(int offset) {
      if (this.length < offset + 2) {
         throw new RuntimeException();
      }

      // Big-endian, so bytes 01 02 give 258.
      return ((this.data[this.position + offset] & 255) << 8) + (this.data[this.position + offset + 1] & 255);
   }

   private int peekShortLe() {
      if (this.length < 2) {
         throw new RuntimeException();
      }

      // Little-endian and always read at position itself.
      return ((this.data[this.position + 1] & 255) << 8) + (this.data[this.position] & 255);
   }

   public int readUnsignedShortBe() {
      if (this.length < 2) {
         throw new RuntimeException();
      }

      this.length -= 2;
      // Left-to-right evaluation makes the first increment read the high byte.
      return ((this.data[this.position++] & 255) << 8) + (this.data[this.position++] & 255);
   }

   public int readUnsignedShortLe() {
      if (this.length < 2) {
         throw new RuntimeException();
      }

      this.length -= 2;
      return (this.data[this.position++] & 255) + ((this.data[this.position++] & 255) << 8);
   }

   public int readIntBe() {
      if (this.length < 4) {
         throw new RuntimeException();
      }

      // Each nested shift moves the accumulated bytes up eight bits, building b0<<24 | b1<<16 |
      // b2<<8, so 00 00 01 02 ends as 258.
      int value = (((this.data[this.position] & 255) << 8) + (this.data[this.position + 1] & 255) << 8) + (this.data[this.position + 2] & 255) << 8;
      value += this.data[this.position + 3] & 255;
      this.position += 4;
      this.length -= 4;
      return value;
   }

   /**
    * Reads the big-endian int in bytes 12 to 15 after position without consuming anything, which
    * needs at least 16 unread bytes.
    */
   public int readTrailingIntBe() {
      if (this.length < 16) {
         throw new RuntimeException();
      }

      int value = (((this.data[this.position + 12] & 255) << 8) + (this.data[this.position + 13] & 255) << 8) + (this.data[this.position + 14] & 255) << 8;
      return value + (this.data[this.position + 15] & 255);
   }

   /**
    * Keeps only the low 16 bits of value, high byte first.
    */
   public ByteBuffer writeShortBe(int value) {
      this.ensureCapacity(2);
      this.data[this.length++] = (byte)(value >> 8);
      this.data[this.length++] = (byte)value;
      return this;
   }

   public ByteBuffer writeShortLe(int value) {
      this.ensureCapacity(2);
      this.data[this.length++] = (byte)value;
      this.data[this.length++] = (byte)(value >> 8);
      return this;
   }

   public ByteBuffer writeIntBe(int value) {
      this.ensureCapacity(4);
      this.data[this.length++] = (byte)(value >> 24);
      this.data[this.length++] = (byte)(value >> 16);
      this.data[this.length++] = (byte)(value >> 8);
      this.data[this.length++] = (byte)value;
      return this;
   }

   public ByteBuffer writeIntLe(int value) {
      this.ensureCapacity(4);
      this.data[this.length++] = (byte)value;
      this.data[this.length++] = (byte)(value >> 8);
      this.data[this.length++] = (byte)(value >> 16);
      this.data[this.length++] = (byte)(value >> 24);
      return this;
   }

   /**
    * Layout is a two-byte big-endian char count followed by the low byte of each char.
    */
   public ByteBuffer writePrefixedAscii(String text) {
      int count = text.length();
      this.ensureCapacity(2 + count);
      this.writeShortBe(count);

      for(int i = 0; i < count; ++i) {
         this.data[this.length++] = (byte)text.charAt(i);
      }

      return this;
   }

   // Stores the payload size (everything after the 6-byte header) big-endian at bytes 4 and 5.
   public ByteBuffer updateFrameLength() {
      // Compacting first makes indexes 4 and 5 absolute header positions; for example, length 20
      // stores size 14 as 00 0E.
      this.ensureCapacity(0);
      int size = this.length - 6;
      this.data[4] = (byte)(size >> 8);
      this.data[5] = (byte)size;
      return this;
   }

   /**
    * Reads a one-byte unsigned count, then that many bytes decoded with the default charset; the
    * cursor moves past the count byte and the text.
    */
   public String readPrefixedString() {
      int count = this.data[this.position] & 255;
      String text = new String(this.data, ++this.position, count);
      this.position += count;
      this.length -= count + 1;
      return text;
   }

   public String readModifiedUtf() {
      InputStream byteStream = null;
      DataInputStream dataStream = null;

      try {
         // The stream spans to the end of the array rather than to length; readUTF takes its
         // two-byte big-endian prefix from it.
         byteStream = new ByteArrayInputStream(this.data, this.position, this.data.length - this.position);
         dataStream = new DataInputStream(byteStream);
         String text = dataStream.readUTF();
         // The prefix is still at position because readUTF worked on a separate stream, so the
         // skip covers the prefix plus the body.
         this.skip(2 + this.peekShortBe(0));
         return text;
      } catch (Throwable error) {
         throw new RuntimeException();
      } finally {
         try {
            dataStream.close();
         } catch (Throwable ignored) {
         }

         try {
            byteStream.close();
         } catch (Throwable ignored) {
         }

      }
   }

   /**
    * Writes the decimal digits as ASCII with no prefix, so -12 becomes "-12".
    */
   public ByteBuffer writeDecimal(int value) {
      return this.writeRawAscii(Integer.toString(value));
   }

   /**
    * Zero is written as the single character '0'; any other value is written low byte first until
    * no bits remain, so 0x0102 gives 02 01. The unsigned shift makes negative values write four
    * bytes.
    */
   public ByteBuffer writeIntBytes(int value) {
      if (0 == value) {
         return this.writeByte(48);
      } else {
         for(; 0 != value; value >>>= 8) {
            this.writeByte(value);
         }

         return this;
      }
   }

   /**
    * Replaces the unread bytes with the 16-byte result of Utils.digest; compacting first means
    * they start at index 0.
    */
   public ByteBuffer digest() {
      this.ensureCapacity(0);
      byte[] digest = Utils.digest(this.data, this.length);
      Utils.recycle(this.data);
      this.data = digest;
      this.length = 16;
      return this;
   }

   /**
    * The little-endian prefix counts the text plus a one-byte terminator; it is rewritten in place
    * as a big-endian prefix one smaller, so readShortPrefixedString reads only the text and
    * readByte then drops the terminator.
    */
   public String readNullTerminated() {
      int size;
      if ((size = this.peekShortLe() - 1) > 0) {
         this.data[this.position] = (byte)(size >> 8);
         this.data[this.position + 1] = (byte)size;
         String text = this.readShortPrefixedString();
         this.readByte();
         return text;
      } else {
         // When the size is 1 or less, the prefix and one byte are skipped and the string from
         // Utils.getString(851) is returned.
         this.skip(3);
         return Utils.getString(851);
      }
   }

   private String readShortPrefixedString() {
      // Reads a two-byte big-endian count, then that many chars through Utils.decodeChar.
      return this.readCharsN(this.readUnsignedShortBe());
   }

   /**
    * Rewrites the little-endian prefix as big-endian in place so either reader can parse it; the
    * payload is decoded as modified UTF-8 when isUtf8 accepts it, and byte by byte otherwise.
    */
   public String readFlaggedString() {
      int size = this.peekShortLe();
      this.data[this.position] = (byte)(size >> 8);
      this.data[this.position + 1] = (byte)size;
      return this.isUtf8(this.position + 2, size) ? this.readModifiedUtf() : this.readShortPrefixedString();
   }

   public String readFlaggedTrimmed() {
      int size = this.peekShortLe();
      this.data[this.position] = (byte)(size >> 8);
      this.data[this.position + 1] = (byte)size;
      String text = this.isUtf8(this.position + 2, size) ? this.readModifiedUtf() : this.readShortPrefixedString();
      // Drops the final char, which the text must have; an empty result makes substring throw.
      return text.substring(0, text.length() - 1);
   }

   /**
    * count is in bytes, so each big-endian char read advances i by two.
    */
   public String readUtf16Count(int count) {
      StringBuffer buffer = Utils.newBuffer();

      for(int i = 0; i < count; i += 2) {
         buffer.append((char)this.readUnsignedShortBe());
      }

      return Utils.bufferToString(buffer);
   }

   public String readCharsN(int count) {
      StringBuffer buffer = Utils.newBuffer();

      for(int i = 0; i < count; ++i) {
         buffer.append(Utils.decodeChar(this.readUnsignedByte()));
      }

      return Utils.bufferToString(buffer);
   }

   /**
    * One byte per char from Utils.encodeChar, with no prefix.
    */
   public ByteBuffer writeEncodedAscii(String text) {
      int count = text.length();

      for(int i = 0; i < count; ++i) {
         this.writeByte(Utils.encodeChar(text.charAt(i)));
      }

      return this;
   }

   /**
    * Layout is a big-endian tag, little-endian count+3, little-endian count+1, the encoded chars
    * and a zero byte; from the second short on, this is the layout readNullTerminated parses.
    * Empty text writes nothing.
    */
   public ByteBuffer writeTagged(int tag, String text) {
      int count;
      if ((count = text.length()) > 0) {
         this.writeShortBe(tag);
         this.writeShortLe(count + 3);
         this.writeShortLe(count + 1);
         this.writeEncodedAscii(text);
         this.writeByte(0);
      }

      return this;
   }

   /**
    * A one-byte count, keeping only its low eight bits, followed by the low byte of each char.
    */
   public ByteBuffer writeCountedChars(String text) {
      int count;
      this.writeByte(count = text.length());

      for(int i = 0; i < count; ++i) {
         this.writeByte(text.charAt(i));
      }

      return this;
   }

   /**
    * Each char becomes two big-endian bytes, with no count prefix.
    */
   public ByteBuffer writeCharsAsShorts(String text) {
      int count = text.length();

      for(int i = 0; i < count; ++i) {
         this.writeShortBe(text.charAt(i));
      }

      return this;
   }

   public ByteBuffer writeUtfAsBytes(String text) {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);
         // writeUTF emits a two-byte big-endian length followed by modified UTF-8, the form
         // readModifiedUtf reads back.
         dataStream.writeUTF(text);
         return this.writeBytes(byteStream.toByteArray());
      } catch (Throwable error) {
         throw new RuntimeException();
      } finally {
         try {
            dataStream.close();
         } catch (Throwable ignored) {
         }

         try {
            byteStream.close();
         } catch (Throwable ignored) {
         }

      }
   }

   public ByteBuffer writeUtfBody(String text) {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);
         dataStream.writeUTF(text);
         byte[] bytes = byteStream.toByteArray();
         // Skips the two-byte length that writeUTF put in front, so only the encoded body is
         // appended.
         return this.writeBytes(bytes, 2, bytes.length - 2);
      } catch (Throwable error) {
         throw new RuntimeException();
      } finally {
         try {
            dataStream.close();
         } catch (Throwable ignored) {
         }

         try {
            byteStream.close();
         } catch (Throwable ignored) {
         }

      }
   }

   // Checks that the given range holds well-formed UTF-8 sequences.
   private boolean isUtf8(int offset, int count) {
      if (count <= 0) {
         return false;
      }

      byte[] bytes = this.data;

      while(count > 0) {
         byte lead = bytes[offset++];
         --count;
         int extra;
         // Lead patterns 110xxxxx through 1111110x announce one to five continuation bytes.
         if ((lead & 224) == 192) {
            extra = 1;
         } else if ((lead & 240) == 224) {
            extra = 2;
         } else if ((lead & 248) == 240) {
            extra = 3;
         } else if ((lead & 252) == 248) {
            extra = 4;
         } else if ((lead & 254) == 252) {
            extra = 5;
         } else {
            extra = 0;
         }

         if (extra == 0) {
            // A lone byte is accepted only when it is ASCII; a continuation byte in lead position,
            // or 0xFE or 0xFF, rejects the range.
            if ((lead & 128) == 128) {
               return false;
            }
            continue;
         }

         for(int i = 0; i < extra; ++i) {
            if (count <= 0) {
               return false;
            }

            // Every continuation byte must match 10xxxxxx, and a sequence cut off by the end of
            // the range fails.
            if ((bytes[offset++] & 192) != 128) {
               return false;
            }

            --count;
         }

         if (count == 0) {
            return true;
         }
      }

      return true;
   }

   public ByteBuffer copy() {
      // An independent buffer holding the unread bytes; this buffer is left unchanged.
      return new ByteBuffer().writeBytes(this.data, this.position, this.length);
   }

   public String readModifiedUtfFromStart() {
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      String text = null;

      try {
         // Reserves two bytes and compacts, so the body can be shifted right to make space for a
         // big-endian length prefix that readUTF can parse.
         this.ensureCapacity(2);
         int count = this.length;
         byte[] bytes = this.data;
         System.arraycopy(bytes, 0, bytes, 2, count);
         bytes[0] = (byte)(count >>> 8);
         bytes[1] = (byte)count;
         byteStream = new ByteArrayInputStream(bytes);
         dataStream = new DataInputStream(byteStream);
         text = dataStream.readUTF();
      } catch (Throwable error) {
         // Decode failures give null; the array is recycled in every case.
         return null;
      } finally {
         try {
            dataStream.close();
         } catch (Throwable ignored) {
         }

         try {
            byteStream.close();
         } catch (Throwable ignored) {
         }

         Utils.recycle(this.data);
      }

      return text;
   }

   /**
    * Same output as writeDecimal.
    */
   public ByteBuffer writeDecimalString(int value) {
      return this.writeRawAscii(Integer.toString(value));
   }

   public String toHex() {
      StringBuffer buffer = Utils.newBuffer();
      int start = this.position;
      int count = this.length;

      for(int i = 0; i < count; ++i) {
         int value = this.data[start + i] & 255;
         int high = value >> 4;
         int low = value & 15;
         // Adding 87 maps 10 to 'a', so 0xAF becomes "af".
         buffer.append(high < 10 ? (char)(high + 48) : (char)(high + 87)).append(low < 10 ? (char)(low + 48) : (char)(low + 87));
      }

      // The buffer is emptied after the hex digits are built.
      this.clear();
      return Utils.bufferToString(buffer);
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("e");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
