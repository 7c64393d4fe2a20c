package unnamed;

/**
 * Reads packet data: big-endian for FLAP and SNAC, little-endian for meta data.
 * 
 */
public final class PacketReader {

    /** The bytes being read. */
    private byte[] data;

    /** The index of the next byte to read. */
    public int position;

    /**
     * Constructs a reader.
     *
     * @param data The bytes to read.
     * @param position Where to start.
     */
    public PacketReader(byte[] data, int position) {
        this.data = data;
        this.position = position;
    }

    /**
     * Whether bytes are left.
     *
     * @return true if there is more to read.
     */
    public boolean hasRemaining() {
        return position < data.length;
    }

    /**
     * Skips bytes.
     *
     * @param count How many.
     */
    public void skip(int count) {
        // skip may move past the end; hasRemaining then returns false and the next read throws.
        position += count;
    }

    /**
     * Reads bytes.
     *
     * @param count How many.
     * @return The bytes.
     */
    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        // Fewer than count bytes left throws IndexOutOfBoundsException, and position stays where
        // it was.
        System.arraycopy(data, position, bytes, 0, count);
        position += count;
        return bytes;
    }

    /**
     * Reads one unsigned byte.
     *
     * @return The byte, 0 to 255.
     */
    public int readByte() {
        // Masking gives 0 to 255 instead of a negative byte.
        return data[position++] & 0xff;
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     *
     * @return The value.
     */
    public int readUShort() {
        // Operands are evaluated left to right, so the first byte is the high one: 01 02 gives
        // 0x0102.
        return (readByte() << 8) | readByte();
    }

    /**
     * Reads a TLV's tag.
     *
     * @return The tag.
     */
    public int readTag() {
        return readUShort();
    }

    /**
     * Reads a TLV's length and value.
     *
     * @return The value.
     */
    public byte[] readTlvValue() {
        return readBytes(readUShort());
    }

    /**
     * Skips a TLV's length and value.
     */
    public void skipValue() {
        skip(readUShort());
    }

    /**
     * Reads a big-endian unsigned 32-bit value.
     *
     * @return The value.
     */
    public long readUInt() {
        // The long cast keeps values from 0x80000000 up positive.
        return ((long)readUShort() << 16) | readUShort();
    }

    /**
     * Reads a little-endian signed 16-bit value.
     *
     * @return The value.
     */
    public int readShort() {
        // da 07 gives 0x07da; the short cast turns ff ff into -1.
        return (short)(readByte() | (readByte() << 8));
    }

    /**
     * Reads a little-endian 32-bit value.
     *
     * @return The value.
     */
    public int readInt() {
        // The low half is masked to 16 bits, so only the high half's sign sets the result's sign.
        return (readShort() & 0xffff) | (readShort() << 16);
    }
}
