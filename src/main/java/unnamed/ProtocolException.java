package unnamed;

/**
 * An error reported by the protocol, with its type and the server's code.
 * 
 */
public class ProtocolException extends Exception {

    /** The error type shown to the user, for example 111 for a wrong password. */
    public final int type;

    /** The code the server sent, or 0. */
    public final int code;

    /**
     * Constructs a protocol error.
     *
     * @param type The error type.
     * @param code The server's error code.
     */
    public ProtocolException(int type, int code) {
        // The message shows both numbers, for example "Error 111 (code 0)".
        super("Error " + type + " (code " + code + ")");
        this.type = type;
        this.code = code;
    }

    /**
     * Whether the error ends the stage: login errors (types 100 and up) do.
     *
     * @return true if the stage cannot go on.
     */
    public boolean isFatal() {
        // 99 lets the stage go on; 100 ends it.
        return 100 <= type;
    }
}
