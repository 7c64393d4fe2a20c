package unnamed;

/**
 * A login frame on FLAP channel 1: the greeting, the password login or the cookie.
 * 
 */
public final class LoginRequest extends Packet {

    /** The protocol's table that the password is XORed with. */
    private static final byte[] roastTable = {
        (byte)0xf3, 0x26, (byte)0x81, (byte)0xc4, 0x39, (byte)0x86, (byte)0xdb, (byte)0x92,
        0x71, (byte)0xa3, (byte)0xb9, (byte)0xe6, 0x53, 0x7a, (byte)0x95, 0x7c
    };

    /**
     * Constructs the greeting, version 1 alone.
     */
    public LoginRequest() {
        // The greeting holds only the 4-byte version 1.
        super(1, version().toBytes());
    }

    /**
     * Constructs a password login.
     *
     * @param screenName The number or e-mail address.
     * @param password The password.
     */
    public LoginRequest(String screenName, String password) {
        // data stays null until all TLVs are written.
        super(1, null);
        PacketWriter writer = version();
        writer.writeTlv(1, TextUtil.encode(screenName));
        // Each password byte is XORed with the table entry at its index modulo 16, so the
        // seventeenth byte reuses the first entry.
        byte[] roasted = TextUtil.encodeAscii(password);

        for (int ii = 0; ii < roasted.length; ++ii) {
            roasted[ii] ^= roastTable[ii % roastTable.length];
        }
        writer.writeTlv(2, roasted);
        // The password login sends no TLV 0x4a.
        writeFlags(writer, false);
        data = writer.toBytes();
    }

    /**
     * Constructs the login to the session server.
     *
     * @param cookie The cookie the login server gave.
     */
    public LoginRequest(byte[] cookie) {
        super(1, null);
        PacketWriter writer = version();
        // The cookie is sent back unchanged in TLV 6.
        writer.writeTlv(6, cookie);
        data = writer.toBytes();
    }

    /**
     * Starts a frame with version 1.
     *
     * @return The writer.
     */
    private static PacketWriter version() {
        PacketWriter writer = new PacketWriter();
        writer.writeLong(1);
        return writer;
    }

    /**
     * Returns the leading version: 1 in the server's greeting.
     *
     * @return The version.
     */
    public int getStatus() {
        // Reads the first four bytes big-endian; shorter data throws.
        return (int)new PacketReader(data, 0).readUInt();
    }

    /**
     * Writes the TLVs that identify the client.
     *
     * @param writer The packet being built.
     * @param challenge true for the challenge login.
     */
    public static void writeFlags(PacketWriter writer, boolean challenge) {
        // These client TLVs follow the login TLVs; TLV 0x4a comes last, and only for the challenge
        // login.
        writer.writeTlv(0x16, 0x010a);
        writer.writeTlv(0x17, 5);
        writer.writeTlv(0x18, 0);
        writer.writeTlv(0x1a, 1);
        writer.writeTlv(0x0f, TextUtil.encode("en"));
        writer.writeTlv(0x0e, TextUtil.encode("us"));

        if (challenge) {
            writer.writeTlv(0x4a, new byte[] {1});
        }
    }
}
