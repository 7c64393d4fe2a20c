package unnamed;

/**
 * A contact on the list (item type 0), named by its number.
 * 
 */
public final class ContactGroup extends ContactEntry {

    /** The contact's number. */
    private String name;

    /** The id of the group the contact sits in. */
    public int groupId;

    /** Set by TLV 0x66: the contact has not yet authorised us. */
    public boolean awaitingAuth;

    /** The list flags: 16 visible, 32 invisible, 64 ignore. */
    public byte flags;

    /**
     * Constructs a contact.
     *
     * @param name The contact's number.
     */
    public ContactGroup(String name) {
        // The number is fixed here; alias, ids and flags change through update and setFlag.
        this.name = name;
    }

    /**
     * Returns the contact's number.
     *
     * @return The number.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the alias.
     *
     * @return The alias, or null.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Takes the values of a list item.
     *
     * @param itemId The item id.
     * @param groupId The group id.
     * @param alias The alias.
     * @param awaitingAuth Whether TLV 0x66 was there.
     */
    public void update(int itemId, int groupId, String alias, boolean awaitingAuth) {
        // All four values are replaced, so a null alias clears the shown name.
        this.id = itemId;
        this.groupId = groupId;
        this.alias = alias;
        this.awaitingAuth = awaitingAuth;
    }

    /**
     * Sets or clears a list flag.
     *
     * @param flag The flag.
     * @param on Whether to set it.
     */
    public void setFlag(byte flag, boolean on) {
        // Setting 16 on flags 32 gives 48; clearing 32 from 48 gives 16.
        flags = (byte)(on? (flags | flag): (flags & ~flag));
    }
}
