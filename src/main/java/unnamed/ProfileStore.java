package unnamed;

/**
 * The user's own details: 0 number, 1 nickname, 2 first name, 3 last name, 4 e-mail,
 * 5 city, 6 privacy, 7 "1"/"0" flag, 8 age range "min-max".
 * 
 */
public final class ProfileStore {

    /** The fields by index. */
    private String[] fields = new String[9];

    /** Raised by each local change. */
    private int version;

    /**
     * Returns the version.
     *
     * @return The version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns a field.
     *
     * @param index The index.
     * @return The value, or null.
     */
    public String getField(int index) {
        // index must be 0 to 8; anything else throws.
        return fields[index];
    }

    /**
     * Changes a field locally.
     *
     * @param index The index.
     * @param value The value.
     */
    public void setField(int index, String value) {
        fields[index] = value;
        // version rises even when the value does not change.
        ++version;
    }

    /**
     * Takes the record the server confirmed.
     *
     * @param info The record.
     */
    public void save(UserProfile info) {
        // Only fields 0 to 4 are taken and version stays the same, so fields 5 to 8 keep their
        // local values.
        fields[0] = info.uin;
        fields[1] = info.nickname;
        fields[2] = info.firstName;
        fields[3] = info.lastName;
        fields[4] = info.email;
    }

    /**
     * Shows the stored details.
     */
    public void commit() {
        StringBuffer text = new StringBuffer("Profile:");

        for (int ii = 0; ii < fields.length; ++ii) {
            // Unset fields print as null.
            text.append(' ').append(ii).append('=').append(fields[ii]);
        }
        System.out.println(text.toString());
    }
}
