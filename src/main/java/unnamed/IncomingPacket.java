package unnamed;

/**
 * A meta reply (SNAC 0x15/3) from the server.
 * 
 */
public final class IncomingPacket extends SnacPacket {

    /**
     * Wraps a meta reply that has arrived.
     *
     * @param data The frame's data, SNAC header included.
     */
    IncomingPacket(byte[] data) {
        super(data);
    }

    /**
     * Returns the meta command, for example 0x07da.
     *
     * @return The command.
     */
    public int getCommand() {
        // The command is 20 bytes in, little-endian; masking keeps values above 0x7fff positive.
        return new PacketReader(data, 20).readShort() & 0xffff;
    }

    /**
     * Returns a reader placed after the meta header.
     *
     * @return The reader.
     */
    public PacketReader reader() {
        // Reading starts at byte 24, past the command and the two bytes after it.
        return new PacketReader(data, 24);
    }
}
