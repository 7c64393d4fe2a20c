package unnamed;

/**
 * A meta request (SNAC 0x15/2) to the server.
 * 
 */
public final class SnacRequest extends SnacPacket {

    /** The sequence number of the last request. */
    private static int sequence;

    /**
     * Constructs a meta request.
     *
     * @param screenName The own number.
     * @param command The meta command, for example 0x3c.
     * @param extra Bytes written before the data.
     * @param data The command's data.
     */
    public SnacRequest(String screenName, int command, byte[] extra, byte[] data) {
        super(0x15, 2, metaData(screenName, command, extra, data));
    }

    /**
     * Constructs a meta request of command 0x07d0.
     *
     * @param screenName The own number.
     * @param extra Bytes written before the data.
     * @param data The request's data.
     */
    public SnacRequest(String screenName, byte[] extra, byte[] data) {
        this(screenName, 0x07d0, extra, data);
    }

    /**
     * Builds TLV 1 of a meta request.
     *
     * @param screenName The own number.
     * @param command The meta command.
     * @param extra Bytes written before the data.
     * @param data The command's data.
     * @return The TLV.
     */
    private static byte[] metaData(String screenName, int command, byte[] extra, byte[] data) {
        PacketWriter writer = new PacketWriter();
        // 8 counts the 4-byte number, the command and the sequence. With 2 bytes of extra and 4 of
        // data, this writes 14.
        writer.writeWord(8 + extra.length + data.length);
        // Throws NumberFormatException when screenName is not all digits, for example an e-mail
        // address the server has not yet replaced.
        writer.writeDword(Long.parseLong(screenName));
        writer.writeWord(command);
        // The counter is static and shared by every request of every session; the first request
        // gets 1.
        writer.writeWord(++sequence);
        writer.writeBytes(extra);
        writer.writeBytes(data);
        PacketWriter tlv = new PacketWriter();
        tlv.writeTlv(1, writer.toBytes());
        return tlv.toBytes();
    }
}
