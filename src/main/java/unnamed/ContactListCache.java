package unnamed;

import java.util.Vector;

/**
 * The contact list while it is read from the server.
 * 
 */
public final class ContactListCache {

    /** The contacts read so far. */
    public Vector groups = new Vector();

    /** The contacts the session held before, replaced by groups. */
    public Vector oldGroups;

    /** The groups: the session's own vector. */
    public Vector buddies;

    /** The groups held before. */
    public Vector oldBuddies = new Vector();

    /** The entries of the list being read. */
    public ContactEntry[] entries = new ContactEntry[0];

    /**
     * Starts reading with the session's stored list.
     *
     * @param session The session.
     */
    public ContactListCache(Session session) {
        // The contacts are copied, but buddies is the session's own vector, so saveBuddy changes
        // the session's groups at once.
        oldGroups = (Vector)session.contacts.clone();
        buddies = session.buddies;
    }

    /**
     * Finds a contact among those read, then those stored, else makes one.
     *
     * @param name The number.
     * @return The contact.
     */
    public ContactGroup findGroup(String name) {
        // Contacts read in this pass come first, then stored ones. With 2 read and 3 stored,
        // indices 0-1 are read and 2-4 are stored.
        for (int ii = 0; ii < groups.size() + oldGroups.size(); ++ii) {
            ContactGroup group = (ContactGroup)((ii < groups.size())? groups.elementAt(ii):
                oldGroups.elementAt(ii - groups.size()));

            if (name.equals(group.getName())) {
                return group;
            }
        }
        // An unknown number gets a new contact, kept only once saveGroup is called.
        return new ContactGroup(name);
    }

    /**
     * Keeps a contact that has been read.
     *
     * @param group The contact.
     */
    public void saveGroup(ContactGroup group) {
        // Neither class overrides equals, so contains compares objects and the same contact is
        // added only once.
        if (!groups.contains(group)) {
            groups.addElement(group);
        }
    }

    /**
     * Returns the contacts read.
     *
     * @return The contacts.
     */
    public Vector getGroups() {
        return groups;
    }

    /**
     * Finds a group by id.
     *
     * @param id The group id.
     * @return The group, or null.
     */
    public Buddy findBuddy(int id) {
        for (int ii = 0; ii < buddies.size(); ++ii) {
            // The first group with the id wins.
            if (id == ((Buddy)buddies.elementAt(ii)).id) {
                return (Buddy)buddies.elementAt(ii);
            }
        }
        return null;
    }

    /**
     * Makes a group.
     *
     * @param name The group's name.
     * @return The group.
     */
    public Buddy newBuddy(String name) {
        return new Buddy(name);
    }

    /**
     * Keeps a group.
     *
     * @param buddy The group.
     */
    public void saveBuddy(Buddy buddy) {
        if (!buddies.contains(buddy)) {
            buddies.addElement(buddy);
        }
    }
}
