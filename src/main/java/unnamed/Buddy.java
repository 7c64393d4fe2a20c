package unnamed;

/**
 * A group of the contact list (item type 1).
 * 
 */
public final class Buddy extends ContactEntry {

    /** 33 for the "Not In List" group, else 15. */
    public int status;

    /**
     * Constructs a group.
     *
     * @param name The group's name.
     */
    public Buddy(String name) {
        // The group's name is kept in alias, the field every list item shows.
        alias = name;
    }

    /**
     * Sets the group id.
     *
     * @param id The id.
     */
    public void setId(int id) {
        this.id = id;
    }
}
