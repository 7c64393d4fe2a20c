package unnamed;

/**
 * A user's details as the server sends them.
 * 
 */
public final class UserProfile {

    /** The session that keeps the profile. */
    private Session session;

    /** The names of the details, in the order flush shows them. */
    private static final String[] labels = {"nickname", "first name", "last name", "e-mail",
        "phone", "address", "city", "state", "zip", "country", "company", "department", "title",
        "work address", "work city", "work state", "work zip", "work country", "homepage",
        "version", "notes", "interests"};

    /** The details already shown, in the order of labels. */
    private String[] shown = new String[labels.length];

    /** The user's number. */
    public String uin;

    /** Home details. */
    public String nickname, firstName, lastName, email, homePhone, homeAddress, city, state,
        zip, country;

    /** Work details. */
    public String company, department, title, companyAddress, companyCity, companyState,
        companyZip, companyCountry;

    /** More details. */
    public String homepage, buildVersion, notes, interests, lastUpdated;

    /** The gender code. */
    public int gender;

    /** The language code. */
    public byte language;

    /** Whether the user is listed in the directory. */
    public boolean listed;

    /**
     * Constructs an empty profile.
     *
     * @param session The session that will keep it.
     */
    public UserProfile(Session session) {
        this.session = session;
    }

    /**
     * Stores the profile in the session under its number.
     */
    public void commit() {
        // Profiles are keyed by uin, so a later profile with the same uin replaces this one. A
        // null uin makes Hashtable throw NullPointerException.
        session.profiles.put(uin, this);
    }

    /**
     * Shows the details that are set and not shown yet.
     */
    public void flush() {
        // This order must match labels and shown index for index; a new detail goes into all three
        // at the same place.
        String[] values = {nickname, firstName, lastName, email, homePhone, homeAddress, city,
            state, zip, country, company, department, title, companyAddress, companyCity,
            companyState, companyZip, companyCountry, homepage, buildVersion, notes, interests};

        for (int ii = 0; ii < values.length; ++ii) {
            // shown keeps each printed value, so flush can run after every reply and print only
            // what is new or changed. A value that turns blank is skipped and leaves its old
            // entry.
            if (!TextUtil.isBlank(values[ii]) && !values[ii].equals(shown[ii])) {
                shown[ii] = values[ii];
                System.out.println(uin + " " + labels[ii] + ": " + values[ii]);
            }
        }
    }
}
