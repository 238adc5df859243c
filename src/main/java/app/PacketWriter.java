/*
 * Serialises values into a fixed-capacity heap ByteBuffer in little-endian order, and toBytes
 * returns the bytes written. The buffer never grows, so writing past the capacity (9000 bytes by
 * default) throws BufferOverflowException. Strings use several layouts: a one-byte or two-byte
 * length prefix followed by UTF-8 bytes, or a one-byte prefix followed by ISO-8859-1 bytes.
 */
package app;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PacketWriter {
    private ByteBuffer buffer;

    public PacketWriter() {
        this(9000);
    }

    public PacketWriter(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * After the flip and get, position equals limit, so later writes overflow; call this once,
     * after the last write.
     */
    public byte[] toBytes() {
        byte[] out = new byte[this.buffer.position()];
        this.buffer.flip();
        this.buffer.get(out);
        return out;
    }

    public final void writeByte(int value) {
        buffer.put((byte) value);
    }

    public final void writeDouble(double value) {
        buffer.putDouble(value);
    }

    public final void writeFloat(float value) {
        buffer.putFloat(value);
    }

    /**
     * Keeps the low 16 bits, low byte first: 0x1234 is written as 34 12.
     */
    public final void writeShort(int value) {
        buffer.putShort((short) value);
    }

    public final void writeInt(int value) {
        buffer.putInt(value);
    }

    public final void writeLong(long value) {
        buffer.putLong(value);
    }

    public void writeByteArray(byte[] values) {
        if (values != null && values.length > 0) {
            buffer.put(values);
        }
    }

    /**
     * Keeps only the low 8 bits of each int, so 300 is written as 44.
     */
    public final void writeIntsAsBytes(int[] values) {
        if (values != null) {
            for (int item : values) {
                buffer.put((byte) item);
            }
        }
    }

    public final void writeIntsAsShorts(int[] values) {
        if (values != null) {
            for (int item : values) {
                buffer.putShort((short) item);
            }
        }
    }

    /**
     * The prefix keeps only the low 8 bits of the UTF-8 byte length, so a 300-byte string gets
     * prefix 44 but all 300 bytes are written.
     */
    public final void writeUtf8Prefixed(String value) {
        if (value == null) {
            buffer.put((byte) 0);
        } else {
            try {
                byte[] utf8 = value.getBytes("UTF-8");
                int length = utf8.length;
                buffer.put((byte) length);
                if (length > 0) {
                    buffer.put(utf8);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                buffer.put((byte) 0);
            }
        }
    }

    /**
     * The prefix is the char count, not the byte count: "é" gets prefix 1 but 2 bytes. A null or
     * empty value writes two zero bytes.
     */
    public final void writeString(String value) {
        int length = value != null ? value.length() : 0;
        buffer.put((byte) length);
        if (length > 0) {
            buffer.put(value.getBytes(StandardCharsets.UTF_8));
        } else {
            buffer.put((byte) 0);
        }
    }

    /**
     * Uses a two-byte little-endian length prefix; a null value writes 00 00.
     */
    public final void writeUtf8ShortPrefixed(String value) {
        if (value == null) {
            buffer.putShort((short) 0);
        } else {
            try {
                byte[] utf8 = value.getBytes("UTF-8");
                buffer.putShort((short) utf8.length);
                if (utf8.length > 0) {
                    buffer.put(utf8);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                buffer.putShort((short) 0);
            }
        }
    }

    /**
     * ISO-8859-1 uses one byte per char, so the count matches the bytes written, with unmappable
     * chars replaced.
     */
    public final void writeLatin1String(String str) {
        int strLen = (str != null) ? str.length() : 0;
        if (strLen == 0) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) strLen);
            try {
                buffer.put(str.getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                buffer.put((byte) 0);
            }
        }
    }

    /**
     * Writes the first entry, plus the second when there are two or more; any further entries are
     * ignored.
     */
    public final void writeLeadingBytes(int[] bytes) {
        if (bytes == null) {
            return;
        }
        if (bytes.length == 1) {
            buffer.put((byte) bytes[0]);
        } else {
            buffer.put((byte) bytes[0]);
            buffer.put((byte) bytes[1]);
        }
    }

    /**
     * If the top byte is zero, the low three bytes are written high first: 0x00123456 gives 12 34
     * 56. Otherwise, including every negative value, bits 8 to 31 are written low first and the
     * lowest byte is dropped: 0x12345678 gives 56 34 12.
     */
    public final void write24Bit(int value) {
        if ((value & 0xFF000000) != 0) {
            byte b0 = (byte) ((value >> 24) & 0xFF);
            byte b1 = (byte) ((value >> 16) & 0xFF);
            byte b2 = (byte) ((value >> 8) & 0xFF);
            writeByte(b2);
            writeByte(b1);
            writeByte(b0);
        } else {
            byte b0 = (byte) ((value >> 16) & 0xFF);
            byte b1 = (byte) ((value >> 8) & 0xFF);
            byte b2 = (byte) (value & 0xFF);
            writeByte(b0);
            writeByte(b1);
            writeByte(b2);
        }
    }
}
