package unnamed;

/**
 * A SNAC on FLAP channel 2: family, subtype, flags, request id and data.
 * 
 */
public class SnacPacket extends Packet {

    /**
     * Constructs a SNAC without data.
     *
     * @param family The family.
     * @param subtype The subtype.
     */
    public SnacPacket(int family, int subtype) {
        // Request id 0 and an empty body.
        this(family, subtype, 0, new byte[0]);
    }

    /**
     * Constructs a SNAC without data.
     *
     * @param family The family.
     * @param subtype The subtype.
     * @param requestId The request id.
     */
    public SnacPacket(int family, int subtype, int requestId) {
        this(family, subtype, requestId, new byte[0]);
    }

    /**
     * Constructs a SNAC.
     *
     * @param family The family.
     * @param subtype The subtype.
     * @param data The data after the header.
     */
    public SnacPacket(int family, int subtype, byte[] data) {
        this(family, subtype, 0, data);
    }

    /**
     * Constructs a SNAC.
     *
     * @param family The family.
     * @param subtype The subtype.
     * @param requestId The request id.
     * @param data The data after the header.
     */
    public SnacPacket(int family, int subtype, int requestId, byte[] data) {
        // Channel 2 for every SNAC; the null data is replaced below once the header is built.
        super(2, null);
        PacketWriter writer = new PacketWriter();
        writer.writeShort(family);
        writer.writeShort(subtype);
        // The flags are always 0 on an outgoing SNAC. reader() starts at 10, so the header is
        // family 2, subtype 2, flags 2, then 4 bytes of request id.
        writer.writeShort(0);
        writer.writeLong(requestId);
        writer.writeBytes(data);
        this.data = writer.toBytes();
    }

    /**
     * Wraps a SNAC that has arrived.
     *
     * @param data The frame's data, header included.
     */
    SnacPacket(byte[] data) {
        super(2, data);
    }

    /**
     * Returns the family.
     *
     * @return The family.
     */
    public int getFamily() {
        return PacketWriter.decodeShort(data, 0);
    }

    /**
     * Returns the subtype.
     *
     * @return The subtype.
     */
    public int getSubtype() {
        return PacketWriter.decodeShort(data, 2);
    }

    /**
     * Returns the flags: 1 when more packets of the reply follow.
     *
     * @return The flags.
     */
    public int getFlags() {
        // numberLogin relies on this flag, because the server sends that list in two packets.
        return PacketWriter.decodeShort(data, 4);
    }

    /**
     * Returns a reader placed after the header.
     *
     * @return The reader.
     */
    public PacketReader reader() {
        // 10 skips the header: family, subtype, flags and request id.
        return new PacketReader(data, 10);
    }
}
