package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The socket to the server: FLAP frames both ways, and the stages run in turn.
 * 
 */
public final class Connection implements Runnable {

    /** The fixed login address, which the system property login.server replaces. */
    private static final String loginAddress = "login.icq.com:5190";

    /** Milliseconds between two keep-alive frames. */
    private static final int heartbeatInterval = 60 * 1000;

    /** The session the stages work for. */
    private Session session;

    /** The socket, or null. */
    private Socket socket;

    /** The socket's input, or null when there is nothing to read. */
    private DataInputStream in;

    /** The socket's output. */
    private OutputStream out;

    /** The sequence number of the last frame sent. */
    private int sequence;

    /** The stages waiting for their turn. */
    private Vector stages = new Vector();

    /** The stage that gets the incoming packets, or null. */
    private Stage current;

    /** Queues the keep-alive frames, once started. */
    private Timer heartbeat;

    /** Set when the connection is closed for good. */
    private volatile boolean closed;

    /**
     * Constructs a connection for a session.
     *
     * @param session The session.
     */
    public Connection(Session session) {
        this.session = session;
    }

    /**
     * Returns the session.
     *
     * @return The session.
     */
    public Session session() {
        return session;
    }

    /**
     * Queues a stage to run after those before it.
     *
     * @param stage The stage.
     */
    public void addStage(Stage stage) {
        stage.connection = this;
        stages.addElement(stage);
    }

    /**
     * Connects to a server, closing the socket before.
     *
     * @param address The server's host:port.
     */
    public void connect(String address) {
        // Only the fixed login address can be replaced by login.server; any other address is used
        // as given.
        if (loginAddress.equals(address)) {
            address = System.getProperty("login.server", address);
        }
        // The old socket goes first, so a failed connect leaves in null and the run loop sleeps
        // instead of reading.
        closeSocket();
        // The address must hold a colon; host and port are split at the last one.
        int colon = address.lastIndexOf(':');

        try {
            Socket next = new Socket(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
            // A one-second read timeout makes receive return null, so the run loop can start
            // queued stages and notice closed.
            next.setSoTimeout(1000);
            out = next.getOutputStream();
            in = new DataInputStream(next.getInputStream());
            // socket is set only after both streams are open.
            socket = next;
        } catch (IOException exception) {
            System.out.println("Cannot connect to " + address + ": " + exception.getMessage());
        }
    }

    /**
     * Sends a packet in a FLAP frame.
     *
     * @param packet The packet.
     */
    public synchronized void send(Packet packet) {
        // synchronized keeps sequence numbers unique and frames whole when several threads send.
        PacketWriter writer = new PacketWriter();
        // FLAP header: 0x2a, channel, 16-bit sequence, 16-bit length. The sequence is raised
        // before use, so the first frame carries 1.
        writer.writeByte(0x2a);
        writer.writeByte(packet.channel);
        writer.writeShort(++sequence);
        // The length field holds 16 bits, so data must stay under 65536 bytes.
        writer.writeShort(packet.data.length);
        writer.writeBytes(packet.data);

        try {
            out.write(writer.toBytes());
            out.flush();
        } catch (IOException exception) {
            System.out.println("Cannot send: " + exception.getMessage());
        }
    }

    /**
     * Keeps the error in the session and shows it.
     *
     * @param exception The error.
     */
    public void reportError(ProtocolException exception) {
        session.pendingError = exception;
        System.out.println(exception.getMessage());
    }

    /**
     * Marks the session logged in and shows the contact list.
     */
    public void beginSession() {
        session.loggedIn = true;
        session.showContacts();
    }

    /**
     * Queues a keep-alive frame now and then at a fixed interval.
     */
    public void startHeartbeat() {
        // A daemon timer does not keep the JVM running after main ends.
        heartbeat = new Timer(true);
        heartbeat.schedule(new TimerTask() {
            public void run() {
                // The timer thread only queues a stage; the keep-alive goes out from the run loop
                // once earlier stages finish.
                addStage(new FixedPacketStage(new Packet(5, new byte[0])));
            }
        }, 0, heartbeatInterval);
    }

    /**
     * Runs the stages in turn and hands them the incoming packets until closed.
     */
    public void run() {
        while (!closed) {
            Packet packet = null;

            try {
                // A stage starts only when none is current, and it gets every incoming packet
                // until it completes or times out.
                if (null == current && !stages.isEmpty()) {
                    current = (Stage)stages.elementAt(0);
                    stages.removeElementAt(0);
                    current.start();
                } else if (null != (packet = receive()) && null != current) {
                    current.process(packet);
                }
            } catch (ProtocolException exception) {
                reportError(exception);
            } catch (RuntimeException exception) {
                // A packet the stage cannot read is dropped.
            }
            // Checked after every pass, including reads that timed out, so a timed-out stage is
            // dropped even when nothing arrives.
            if (null != current && (current.isComplete() || current.isTimedOut())) {
                current = null;
            }
        }
    }

    /**
     * Reads one frame, waiting a second at the most.
     *
     * @return The packet, or null when none came.
     */
    private Packet receive() {
        DataInputStream input = in;

        try {
            if (null == input) {
                Thread.sleep(1000);
                return null;
            }
            // The header's first byte is skipped; end of stream closes the socket.
            if (-1 == input.read()) {
                closeSocket();
                return null;
            }
            int channel = input.readUnsignedByte();
            // The sequence number is skipped.
            input.readUnsignedShort();
            byte[] data = new byte[input.readUnsignedShort()];
            input.readFully(data);

            // The meta reply test must come before the plain channel 2 case, or meta replies would
            // become plain SNAC packets.
            if (1 == channel) {
                Packet greeting = new LoginRequest();
                greeting.data = data;
                return greeting;
            } else if (4 == channel) {
                return new ServerReply(data);
            } else if (2 == channel && 0x15 == PacketWriter.decodeShort(data, 0)
                       && 3 == PacketWriter.decodeShort(data, 2)) {
                return new IncomingPacket(data);
            } else if (2 == channel) {
                return new SnacPacket(data);
            }
            return new Packet(channel, data);
        } catch (InterruptedIOException exception) {
            // A second of silence: no packet, and the socket stays open.
            return null;
        } catch (IOException exception) {
            closeSocket();
            return null;
        } catch (InterruptedException exception) {
            return null;
        }
    }

    /**
     * Closes the socket, if any.
     */
    private void closeSocket() {
        in = null;

        // in is cleared first, so later receive calls sleep instead of reading a closed stream.
        try {
            if (null != socket) {
                socket.close();
            }
        } catch (IOException exception) {
            // Closed already.
        }
    }

    /**
     * Stops the stages, the keep-alive frames and the socket.
     */
    public void close() {
        // closed is volatile, so the run thread sees it at its next pass.
        closed = true;

        if (null != heartbeat) {
            heartbeat.cancel();
        }
        closeSocket();
    }
}
