package unnamed;

/**
 * A FLAP frame's channel and data, the base of every packet.
 * 
 */
public class Packet {

    /** The FLAP channel: 1 login, 2 SNAC, 4 close, 5 keep-alive. */
    public int channel;

    /** The frame's data, without the FLAP header. */
    public byte[] data;

    /**
     * Constructs a packet.
     *
     * @param channel The FLAP channel.
     * @param data The frame's data.
     */
    public Packet(int channel, byte[] data) {
        this.channel = channel;
        // The array is kept as given; LoginRequest passes null and sets data later.
        this.data = data;
    }
}
