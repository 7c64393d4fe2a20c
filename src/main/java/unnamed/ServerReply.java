package unnamed;

/**
 * The login server's answer on FLAP channel 4.
 * 
 */
public final class ServerReply extends Packet {

    /** The account's number (TLV 1). */
    public String screenName;

    /** The session server's host:port (TLV 5). */
    public String redirect;

    /** The cookie for the session server (TLV 6). */
    public byte[] cookieData;

    /** The error code (TLV 8), or -1. */
    private int errorCode = -1;

    /**
     * Reads the TLVs of a reply that has arrived.
     *
     * @param data The frame's data.
     */
    ServerReply(byte[] data) {
        super(4, data);
        PacketReader reader = new PacketReader(data, 0);

        // Each TLV is a big-endian 16-bit tag and length. A truncated TLV throws, and the run loop
        // drops the frame.
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            byte[] value = reader.readTlvValue();

            // Unknown tags are skipped; a repeated tag keeps its last value.
            switch (tag) {
                case 1: screenName = TextUtil.decodeText(value); break;
                case 5: redirect = TextUtil.decodeText(value); break;
                case 6: cookieData = value; break;
                // Only the first two bytes of TLV 8 are read.
                case 8: errorCode = PacketWriter.decodeShort(value, 0); break;
            }
        }
    }

    /**
     * Tells what the reply carries.
     *
     * @return 1 for a cookie, 2 for an error code, else 0.
     */
    public int getStatus() {
        // A cookie wins over an error code when both are present.
        return (null != cookieData)? 1: (-1 != errorCode)? 2: 0;
    }

    /**
     * Returns the error code.
     *
     * @return The code, or -1.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
