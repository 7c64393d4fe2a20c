package unnamed;

/**
 * A stage that sends only one packet and forgets about it.
 * 
 */
public final class FixedPacketStage extends Stage {

    /**
     * The packet to send.
     */
    private Packet packet;
    
    /**
     * Constructs a variable sent packet.
     *
     * @param packet The packet to send.
     */
    public FixedPacketStage(Packet packet) {
        this.packet = packet;
    }
    
    /**
     * Sends the packet.
     */
    public final void start() {
        // The stage is complete from construction, so it never waits for a reply and never times
        // out.
        send(packet);
    }
    
    /**
     * Ignores all packets.
     * 
     * @param packet The incoming packet.
     * @return <code>false</code> always.
     */
    public final boolean process(Packet packet) {
        return false;
    }
    
    /**
     * Whether the stage has been reached.
     * 
     * @return true always.
     */
    public final boolean isComplete() {
        return true;
    }
    
    /**
     * Check if there is anything to restart.
     * 
     * @return false always.
     */
    public final boolean isTimedOut() {
        return false;
    }
}
