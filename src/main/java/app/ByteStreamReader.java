/*
 * Reads little-endian numbers, length-prefixed strings and single bits from a byte array, starting
 * at a given offset. Every read advances one shared ByteBuffer position, so values must be read in
 * the order they were written, and the bit reader takes whole bytes from that same position. The
 * string reads check the remaining length before copying. The fixed-size reads leave it to
 * ByteBuffer to throw BufferUnderflowException when too few bytes remain.
 */
package app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ByteStreamReader {
    private final ByteBuffer buffer;
    /**
     * Holds the byte last loaded by readBit. bitPosition is the index of its next bit, and the
     * value 8 means the cache is used up, so the first readBit loads a fresh byte.
     */
    private int bitCache;
    private int bitPosition;

    public ByteStreamReader(byte[] data, int offset) {
        // wrap does not slice the array, so position() and backingArray() stay in whole-array
        // terms: with offset 4, position() starts at 4.
        buffer = ByteBuffer.wrap(data, offset, data.length - offset);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        bitPosition = 8;
    }

    public int readUnsignedByte() {
        return buffer.get() & 0xFF;
    }

    public int readUnsignedShort() {
        return buffer.getShort() & 0xFFFF;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public double readDouble() {
        return buffer.getDouble();
    }

    /**
     * Builds the same value as readUnsignedShort, one byte at a time: bytes 0x34 then 0x12 give
     * 0x1234.
     */
    public int readLittleEndianShort() {
        return readUnsignedByte() | (readUnsignedByte() << 8);
    }

    public String readLatin1String() {
        int len = readUnsignedByte();
        if (len == 0) return "";
        // 0xFF marks a 16-bit length that follows
        if (len == 0xFF) {
            len = readLittleEndianShort();
            if (len == 0) return "";
        }
        if (buffer.remaining() < len) {
            throw new IllegalStateException(
                    "String underflow: len=" + len
                            + " remaining=" + buffer.remaining()
                            + " pos=" + buffer.position()
                            + " limit=" + buffer.limit());
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public String readUtf8String() {
        int len = readUnsignedByte();
        if (len == 0) return "";
        if (len == 0xFF) {
            len = readLittleEndianShort();
            if (len == 0) return "";
        }
        if (buffer.remaining() < len) {
            throw new IllegalStateException(
                    "String Unicode underflow: len=" + len
                            + " remaining=" + buffer.remaining()
                            + " pos=" + buffer.position());
        }

        byte[] raw = new byte[len];
        buffer.get(raw);

        String utf8Text = new String(raw, StandardCharsets.UTF_8);

        // Any U+FFFD in the decoded text is taken to mean the bytes were not valid UTF-8.
        int errorCount = 0;
        for (int i = 0; i < utf8Text.length(); i++) {
            if (utf8Text.charAt(i) == '\uFFFD') errorCount++;
        }

        // Not valid UTF-8: fall back to Latin-1
        if (errorCount > 0) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }

        // Expand private-use chars U+E000..U+E0FF into the three-char icon marker form
        StringBuilder fixed = new StringBuilder(utf8Text.length() + 8);
        for (int i = 0; i < utf8Text.length(); i++) {
            char c = utf8Text.charAt(i);
            if (c >= 0xE000 && c <= 0xE0FF) {
                // The char's own UTF-8 bytes: U+E005 becomes 0xEE, 0x80, 0x85 and U+E041 becomes
                // 0xEE, 0x81, 0x81.
                fixed.append((char) 0xEE);
                // Each appended char is below 0x100, so the result matches a Latin-1 decode of
                // those same three bytes. PopupManager can then look for one marker form from
                // either path.
                fixed.append((char) (0x80 + ((c - 0xE000) >> 6)));
                fixed.append((char) (0x80 + ((c - 0xE000) & 0x3F)));
            } else {
                fixed.append(c);
            }
        }

        return fixed.toString();
    }

    public byte[] readBytes(int count) {
        byte[] data = new byte[count];
        buffer.get(data);
        return data;
    }

    public int remainingCount() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public int bytesRemaining() {
        return buffer.remaining();
    }

    public boolean canRead(int count) {
        return buffer.remaining() >= count;
    }

    public int position() {
        return buffer.position();
    }

    public byte[] backingArray() {
        return buffer.array();
    }

    /**
     * Returns bits least significant first: a byte 0x05 yields 1, 0, 1, then five zeros. Byte
     * reads made between bit reads continue after the cached byte, and the cache's remaining bits
     * still come out of later readBit calls.
     */
    public int readBit() {
        if (bitPosition == 8) {
            if (!hasRemaining()) {
                throw new RuntimeException("Tentou ler bit além do tamanho do buffer!");
            }
            bitCache = readUnsignedByte();
            bitPosition = 0;
        }

        int bit = (bitCache >> bitPosition) & 1;
        bitPosition++;
        return bit;
    }

    /**
     * Reads most significant byte first, unlike the little-endian reads: bytes 0x01, 0x02, 0x03
     * give 0x010203.
     */
    public int readBigEndian24() {
        return ((readUnsignedByte() & 0xFF) << 16)
                | ((readUnsignedByte() & 0xFF) << 8)
                | (readUnsignedByte() & 0xFF);
    }

    /**
     * In wide mode the second byte counts whole multiples of max: with max 200, bytes 10 then 2
     * give 10 + 2 * 200 = 410. Otherwise the result is one unsigned byte, 0 to 255.
     */
    public int readScaledIndex(int max, boolean wide) {
        if (!wide) return readUnsignedByte() & 0xFF;
        int lo = readUnsignedByte();
        int hi = readUnsignedByte();
        return lo + hi * max;
    }
}
