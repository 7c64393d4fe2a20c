package unnamed;

/**
 * A step of the protocol that sends packets and handles the replies until
 * it is complete.
 * 
 */
public abstract class Stage {
    
    /** The connection that will receive packets with the generic interface. */
    public Connection connection;
    
    /**
     * Starts the stage by sending any initialization data necessary for it
     * to perform its function.
     */
    public abstract void start();

    /**
     * Processes an incoming packet.
     *
     * @param packet The packet that has arrived for our perusal.
     * @return true if the packet has been actioned.
     * @throws ProtocolException Any protocol exceptions that occur.
     */
    public abstract boolean process(Packet packet) throws ProtocolException;
    
    /**
     * Whether the stage has finished its process yet.
     *
     * @return true if the stage is complete and the normal protocol can resume.
     */
    public abstract boolean isComplete();
    
    /**
     * Returns whether the stage has failed or timed out.
     *
     * @return true if the stage should be given up.
     */
    public abstract boolean isTimedOut();
    
    /**
     * Sends a packet directly to the outbound queue.
     * 
     * @param packet The packet to send.
     */
    protected final void send(Packet packet) {
        // connection must be set before start or process sends anything.
        connection.send(packet);
    }
}
