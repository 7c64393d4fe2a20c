package unnamed;

/**
 * Numeric settings, read from the system properties feature.&lt;id&gt;.
 * 
 */
public final class FeatureFlags {

    /**
     * Returns a setting.
     *
     * @param id The setting's id.
     * @return Its value, 0 when unset.
     */
    public static int getValue(int id) {
        // Integer.getInteger also reads hex such as 0x10; a missing or unparsable value gives 0.
        return Integer.getInteger("feature." + id, 0).intValue();
    }
}
