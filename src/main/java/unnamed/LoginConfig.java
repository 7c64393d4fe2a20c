package unnamed;

/**
 * What the user logs in with.
 * 
 */
public final class LoginConfig {

    /** The ICQ number or e-mail address. */
    public String screenName;

    /** The password. */
    private String password;

    /** The byte sent with the display name in the info request. */
    public byte uin;

    /** The user's first name, or null. */
    public String firstName;

    /** The user's last name, or null. */
    public String lastName;

    /**
     * Constructs login settings.
     *
     * @param screenName The ICQ number or e-mail address.
     * @param password The password.
     */
    public LoginConfig(String screenName, String password) {
        this.screenName = screenName;
        this.password = password;
    }

    /**
     * Returns the password.
     *
     * @return The password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Makes the request that sets the user's location info (SNAC 2/4).
     *
     * @param uin The byte sent with the name.
     * @param displayName The name to show to others.
     * @return The request.
     */
    public static Packet createInfoRequest(byte uin, String displayName) {
        PacketWriter writer = new PacketWriter();
        // The byte is sign-extended into a 16-bit TLV, so 5 is sent as 00 05 and -1 as ff ff.
        writer.writeTlv(1, uin);
        // The name is written as its encoded bytes, with no length besides the TLV's own.
        writer.writeTlv(2, TextUtil.encode(displayName));
        return new SnacPacket(2, 4, writer.toBytes());
    }
}
