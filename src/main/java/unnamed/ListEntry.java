package unnamed;

/**
 * An item of the visible, invisible or ignore list.
 * 
 */
public final class ListEntry {

    /** The number on the list. */
    public String name;

    /** The item id. */
    public int id;

    /**
     * Constructs a list item.
     *
     * @param name The number.
     * @param id The item id.
     */
    public ListEntry(String name, int id) {
        // Nothing is checked; a null name or any id is kept as given.
        this.name = name;
        this.id = id;
    }
}
