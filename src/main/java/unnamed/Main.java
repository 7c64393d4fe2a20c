/*
 * Logs in from the two arguments, then turns typed lines into stages queued on the connection. The
 * connection runs on its own thread, beginning with the queued login stage, while this thread
 * reads standard input. "info" looks the number up in the session's contacts, and "profile" fills
 * a ProfileStore. Quit or end of input cancels an unfinished login and closes the connection.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The start: logs in, then takes typed commands.
 * 
 */
public final class Main {

    /**
     * Logs in with a screen name and password, then runs the typed commands
     * info &lt;number&gt;, profile &lt;index&gt;=&lt;value&gt; ... and quit.
     *
     * @param args The screen name (number or e-mail address) and the password.
     * @throws IOException When standard input fails.
     */
    public static void main(String[] args) throws IOException {
        if (2 != args.length) {
            System.out.println("Usage: Main <number or e-mail> <password>");
            return;
        }
        LoginConfig config = new LoginConfig(args[0], args[1]);
        Session session = new Session(config);
        Connection connection = new Connection(session);
        LoginStage login = new LoginStage(config);
        connection.addStage(login);
        new Thread(connection).start();
        ProfileStore profile = new ProfileStore();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;

        while (null != (line = input.readLine()) && !"quit".equals(line.trim())) {
            String[] words = PacketWriter.split(line.trim(), ' ');

            if ("info".equals(words[0]) && 2 == words.length) {
                ContactGroup contact = new ContactGroup(words[1]);

                // Every match overwrites the previous one, so the last matching contact wins; with
                // no match, a new contact carrying just the typed number is used.
                for (int ii = 0; ii < session.contacts.size(); ++ii) {
                    if (words[1].equals(((ContactGroup)session.contacts.elementAt(ii)).getName())) {
                        contact = (ContactGroup)session.contacts.elementAt(ii);
                    }
                }
                connection.addStage(new UserInfoStage(new UserProfile(session), contact));
            } else if ("profile".equals(words[0]) && 1 < words.length) {
                profile.setField(0, session.screenName);

                for (int ii = 1; ii < words.length; ++ii) {
                    int equals = words[ii].indexOf('=');
                    // "2=Ann" gives equals 1 and index 2, which is stored; "x" or "=Ann" give
                    // index 0, and "9=y" fails the range, so each prints "No field", because slot
                    // 0 holds the number.
                    int index = (0 < equals)? PacketWriter.parseIntOr(words[ii].substring(0, equals), 0): 0;

                    if (0 < index && 9 > index) {
                        profile.setField(index, words[ii].substring(equals + 1));
                    } else {
                        System.out.println("No field: " + words[ii]);
                    }
                }
                connection.addStage(new ProfileUpdateStage(profile));
            } else {
                System.out.println("Commands: info <number>, profile <index>=<value> ..., quit");
            }
        }
        // Login is cancelled only while still pending.
        if (!session.isLoggedIn()) {
            login.cancel();
        }
        connection.close();
    }
}
