package unnamed;

/**
 * An item of the contact list: a contact or a group.
 * 
 */
public class ContactEntry {

    /** The name shown for the item. */
    public String alias;

    /** The item's id on the server list. */
    public int id;
}
