package unnamed;

/**
 * Notes changes of the session's state.
 * 
 */
public final class Diagnostics {

    /**
     * Notes that the session went online.
     */
    public static void logStateChange() {
        // Date prints in the JVM's default time zone.
        System.out.println("Online at " + new java.util.Date());
    }
}
