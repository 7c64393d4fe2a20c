package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The state of one login: the account, its contact list and the profiles read.
 * 
 */
public final class Session {

    /** The account's number once the server has named it, else what the user typed. */
    public String screenName;

    /** The last error reported, or null. */
    public ProtocolException pendingError;

    /** The contacts (ContactGroup) of the list. */
    public Vector contacts = new Vector();

    /** The groups (Buddy) of the list. */
    public Vector buddies = new Vector();

    /** The ignore list (ListEntry). */
    public Vector ignoreList = new Vector();

    /** The invisible list (ListEntry). */
    public Vector invisibleList = new Vector();

    /** The visible list (ListEntry). */
    public Vector visibleList = new Vector();

    /** The idle timeout the list gave (type-4 item with TLV 0xca). */
    public int idleTimeout;

    /** The login settings the session was made with. */
    public LoginConfig loginProfile;

    /** The profiles read, by number. */
    public Hashtable profiles = new Hashtable();

    /** The login progress, 0 to 100. */
    public int progress;

    /** The list timestamp, or -1 when there is none. */
    private int listTimestamp = -1;

    /** The number of list items the timestamp covers. */
    private int contactCount;

    /** Set by Connection.beginSession once the login is through. */
    boolean loggedIn;

    /** Counts the logins that reached the contact list. */
    private byte sessionNumber;

    /**
     * Constructs a session.
     *
     * @param config The login settings.
     */
    public Session(LoginConfig config) {
        // Until setScreenName runs, this holds the name as typed, which emailLogin in ClientTest
        // shows can be an e-mail address rather than a number.
        loginProfile = config;
        screenName = config.screenName;
    }

    /**
     * Sets the account's number.
     *
     * @param screenName The number.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Shows the login progress when it changes.
     *
     * @param progress The progress, 0 to 100.
     */
    public void setProgress(int progress) {
        // Prints only on a change, so a step reported twice prints once; the field is set either
        // way.
        if (progress != this.progress) {
            System.out.println("Login progress: " + progress + "%");
        }
        this.progress = progress;
    }

    /**
     * Replaces the old contacts with the new ones.
     *
     * @param old The contacts to remove.
     * @param groups The contacts to add.
     */
    public void setGroups(Vector old, Vector groups) {
        // Removal runs first, so a contact found in both old and groups is put back. removeElement
        // and contains go by equals, so ContactGroup decides what counts as the same contact.
        for (int ii = 0; ii < old.size(); ++ii) {
            contacts.removeElement(old.elementAt(ii));
        }
        for (int ii = 0; ii < groups.size(); ++ii) {
            // The contains check keeps the same contact from being added twice.
            if (!contacts.contains(groups.elementAt(ii))) {
                contacts.addElement(groups.elementAt(ii));
            }
        }
    }

    /**
     * Stores the three lists.
     *
     * @param ignore The ignore list.
     * @param invisible The invisible list.
     * @param visible The visible list.
     */
    public void setLists(Vector ignore, Vector invisible, Vector visible) {
        // The given Vectors are kept as they are, not copied, so later changes by the caller show
        // here.
        ignoreList = ignore;
        invisibleList = invisible;
        visibleList = visible;
    }

    /**
     * Stores the list timestamp and item count.
     *
     * @param timestamp The timestamp, or -1.
     * @param count The item count.
     */
    public void setTimestamps(int timestamp, int count) {
        // unchangedListKept hands these two values to a new session, and the server then answers
        // 0x13/0x0f and the stored contacts stay as they are.
        listTimestamp = timestamp;
        contactCount = count;
    }

    /**
     * Returns the list timestamp.
     *
     * @return The timestamp, or -1.
     */
    public int getListTimestamp() {
        return listTimestamp;
    }

    /**
     * Returns the item count of the list.
     *
     * @return The count.
     */
    public int getContactCount() {
        return contactCount;
    }

    /**
     * Notes that the server took the login and the list is being read.
     */
    public void finishLogin() {
        // A byte wraps: after 127 logins the next number is -128.
        ++sessionNumber;
        System.out.println("Login accepted for " + screenName + ", reading the contact list");
    }

    /**
     * Whether the login is through.
     *
     * @return true once logged in.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Returns the number of this login.
     *
     * @return The session number.
     */
    public byte getSessionNumber() {
        return sessionNumber;
    }

    /**
     * Makes the request that sets the status to online.
     *
     * @param sessionNumber The session number.
     * @return The SNAC 1/0x1e.
     */
    public Packet createStatusRequest(byte sessionNumber) {
        PacketWriter writer = new PacketWriter();
        // TLV 6 is four zero bytes; TLV 8 carries the number passed in, not the field.
        writer.writeTlv(6, new byte[4]);
        writer.writeTlv(8, sessionNumber);
        return new SnacPacket(1, 0x1e, writer.toBytes());
    }

    /**
     * Makes the request that tells the server the idle timeout.
     *
     * @return The SNAC 1/0x11.
     */
    public Packet createSettingsRequest() {
        PacketWriter writer = new PacketWriter();
        // Stays 0 when the list held no type-4 item with TLV 0xca.
        writer.writeLong(idleTimeout);
        return new SnacPacket(1, 0x11, writer.toBytes());
    }

    /**
     * Makes the request for the privacy limits.
     *
     * @return The SNAC 9/2.
     */
    public Packet createPrivacyRequest() {
        // No data and request id 0, as the two-argument SnacPacket constructor gives.
        return new SnacPacket(9, 2);
    }

    /**
     * Shows the contact list.
     */
    public void showContacts() {
        System.out.println("Logged in as " + screenName + ", idle timeout " + idleTimeout);

        for (int ii = 0; ii < contacts.size(); ++ii) {
            ContactGroup contact = (ContactGroup)contacts.elementAt(ii);
            // Stays "" when no Buddy id matches groupId; when several match, the last one wins.
            String group = "";

            for (int jj = 0; jj < buddies.size(); ++jj) {
                if (contact.groupId == ((Buddy)buddies.elementAt(jj)).id) {
                    group = ((Buddy)buddies.elementAt(jj)).alias;
                }
            }
            // Bits 16, 32 and 64 of flags mark the visible, invisible and ignore lists;
            // numberLogin expects 16 for 10002 and 64 for 10006.
            System.out.println("  " + contact.getName() + " \"" + contact.getAlias() + "\" in "
                + group + (0 != (contact.flags & 16)? " visible": "")
                + (0 != (contact.flags & 32)? " invisible": "")
                + (0 != (contact.flags & 64)? " ignored": "")
                + (contact.awaitingAuth? " awaiting authorisation": ""));
        }
    }
}
