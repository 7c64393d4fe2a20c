package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Builds packet data: big-endian for FLAP and SNAC, little-endian for meta data.
 * 
 */
public final class PacketWriter {

    /** The bytes written so far. */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Writes one byte.
     *
     * @param value The byte.
     */
    public void writeByte(int value) {
        // Only the low 8 bits are written.
        out.write(value);
    }

    /**
     * Writes a big-endian 16-bit value.
     *
     * @param value The value.
     */
    public void writeShort(int value) {
        // Only the low 16 bits are written, so 65536 gives 00 00 and -1 gives ff ff.
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Writes a big-endian 32-bit value.
     *
     * @param value The value.
     */
    public void writeLong(long value) {
        // 1 becomes 00 00 00 01.
        writeShort((int)(value >> 16));
        writeShort((int)value);
    }

    /**
     * Writes a little-endian 16-bit value.
     *
     * @param value The value.
     */
    public void writeWord(int value) {
        // 0x07da becomes da 07.
        out.write(value);
        out.write(value >> 8);
    }

    /**
     * Writes a little-endian 32-bit value.
     *
     * @param value The value.
     */
    public void writeDword(long value) {
        // 0x01020304 becomes 04 03 02 01.
        writeWord((int)value);
        writeWord((int)(value >> 16));
    }

    /**
     * Writes bytes as they are.
     *
     * @param bytes The bytes.
     */
    public void writeBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Writes a string after its 16-bit length.
     *
     * @param text The string.
     */
    public void writeString(String text) {
        byte[] bytes = TextUtil.encode(text);
        // The length counts encoded bytes, not characters.
        writeShort(bytes.length);
        writeBytes(bytes);
    }

    /**
     * Writes a TLV.
     *
     * @param tag The tag.
     * @param value The value.
     */
    public void writeTlv(int tag, byte[] value) {
        writeShort(tag);
        // A value over 65535 bytes would wrap the 16-bit length.
        writeShort(value.length);
        writeBytes(value);
    }

    /**
     * Writes a TLV with a 16-bit value.
     *
     * @param tag The tag.
     * @param value The value.
     */
    public void writeTlv(int tag, int value) {
        writeShort(tag);
        // The length is always 2.
        writeShort(2);
        writeShort(value);
    }

    /**
     * Writes a little-endian TLV holding a meta string.
     *
     * @param tag The tag.
     * @param value The string.
     */
    public void writeTlv(int tag, String value) {
        // Little-endian tag, size of the rest (string + 3), then string length + 1 for the
        // trailing zero. "ab" gives tag, 5, 3, 'a', 'b', 0.
        byte[] bytes = TextUtil.encode(value);
        writeWord(tag);
        writeWord(bytes.length + 3);
        writeWord(bytes.length + 1);
        writeBytes(bytes);
        writeByte(0);
    }

    /**
     * Returns what has been written.
     *
     * @return The bytes.
     */
    public byte[] toBytes() {
        return out.toByteArray();
    }

    /**
     * Reads a big-endian 16-bit value.
     *
     * @param bytes The bytes.
     * @param offset Where the value starts.
     * @return The value.
     */
    public static int decodeShort(byte[] bytes, int offset) {
        // Needs two bytes at offset; ff fe gives 65534, never a negative value.
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * Parses a number, or gives the default.
     *
     * @param text The text to parse.
     * @param otherwise The value when the text is no number.
     * @return The number.
     */
    public static int parseIntOr(String text, int otherwise) {
        try {
            // Spaces around the number are ignored; null or a non-number gives the default, since
            // the catch also takes NullPointerException.
            return Integer.parseInt(text.trim());
        } catch (Exception exception) {
            return otherwise;
        }
    }

    /**
     * Splits text at each separator.
     *
     * @param text The text, or null for no parts.
     * @param separator The separator.
     * @return The parts.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();

        // null gives an empty array.
        if (null != text) {
            int start = 0;
            // Every separator ends a part, so "a  b" gives a, "", b; "a " ends with an empty part;
            // "" gives one empty part.
            for (int end; -1 != (end = text.indexOf(separator, start)); start = end + 1) {
                parts.addElement(text.substring(start, end));
            }
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
