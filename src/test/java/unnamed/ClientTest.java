package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs end to end against the stand-in server, joined as the start joins them.
 */
public class ClientTest {

    /** The stand-in server. */
    private static Process server;

    /** The stand-in's port. */
    private static int port;

    /** The lines the stand-in printed. */
    private static Vector output = new Vector();

    /** Starts the stand-in on a free local port. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port. It is closed at once so the server
        // process can bind the same number.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // This launches the single source file with the running JDK's java. The relative stubs/
        // paths need the project root as the working directory.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/IcqServer.java", String.valueOf(port), "stubs/accounts.properties")
            .redirectErrorStream(true).start();
        // A separate thread drains the output so the process never blocks on a full pipe. The
        // lines it keeps are what keepAlive searches.
        final BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    for (String line; null != (line = lines.readLine()); ) {
                        output.addElement(line);
                    }
                } catch (Exception exception) {
                    // The stand-in ended.
                }
            }
        }.start();
        // Waits at most 300 x 100 ms = 30 s for the server's first line, and goes on even if that
        // line never comes.
        for (int ii = 0; ii < 300 && !output.contains("listening on " + port); ++ii) {
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in. */
    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Logs in as the start does, and waits for the login to end.
     *
     * @param session The session to log in with.
     * @param address The login server's host:port.
     * @return The connection, still running.
     */
    static Connection login(Session session, String address) throws Exception {
        // The address is set as a system property before the Connection is made.
        System.setProperty("login.server", address);
        Connection connection = new Connection(session);
        connection.addStage(new LoginStage(session.loginProfile));
        new Thread(connection).start();
        // Waits at most 30 s and stops early on a login or an error. It returns either way, so
        // each test asserts the outcome itself.
        for (int ii = 0; ii < 300 && !session.isLoggedIn() && null == session.pendingError; ++ii) {
            Thread.sleep(100);
        }
        return connection;
    }

    /**
     * Logs in to the stand-in.
     *
     * @param name The number or e-mail address.
     * @param password The password.
     * @return The connection, still running.
     */
    static Connection login(String name, String password) throws Exception {
        return login(new Session(new LoginConfig(name, password)), "127.0.0.1:" + port);
    }

    /**
     * Starts a server that greets and then sends the given frames and nothing more.
     *
     * @param frames The frames after the greeting.
     * @return The server's host:port.
     */
    static String silentServer(final byte[] frames) throws Exception {
        final ServerSocket listener = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket socket = listener.accept();
                    OutputStream out = socket.getOutputStream();
                    // Greeting frame: 0x2a, channel 1, sequence 1, length 4, data 0 0 0 1, the
                    // same greeting IcqServer.run sends.
                    out.write(new byte[] {0x2a, 1, 0, 1, 0, 4, 0, 0, 0, 1});
                    out.write(frames);
                    // Holds the socket open with nothing more to send, so the client can only end
                    // the login by its own timeout.
                    Thread.sleep(30 * 1000);
                    socket.close();
                } catch (Exception exception) {
                    // The test is over.
                }
            }
        }.start();
        // The listener accepts a single connection, so each call serves one login.
        return "127.0.0.1:" + listener.getLocalPort();
    }

    /**
     * Finds a contact of the session's list.
     *
     * @param session The session.
     * @param number The contact's number.
     * @return The contact, or null.
     */
    static ContactGroup contact(Session session, String number) {
        for (int ii = 0; ii < session.contacts.size(); ++ii) {
            if (number.equals(((ContactGroup)session.contacts.elementAt(ii)).getName())) {
                return (ContactGroup)session.contacts.elementAt(ii);
            }
        }
        return null;
    }

    /** A number login reads the whole list, sent in two packets, into the session. */
    @Test
    public void numberLogin() throws Exception {
        Connection connection = login("10001", "alpha123");
        Session session = connection.session();
        assertTrue(session.isLoggedIn());
        assertEquals(100, session.progress);
        assertEquals(6, session.contacts.size());
        assertEquals("Bob", contact(session, "10002").getAlias());
        assertEquals(16, contact(session, "10002").flags);
        assertEquals(32, contact(session, "10004").flags);
        assertTrue(contact(session, "10004").awaitingAuth);
        assertEquals(64, contact(session, "10006").flags);
        // The second packet of the list holds Erin.
        assertEquals("Erin", contact(session, "10007").getAlias());
        assertEquals(2, session.buddies.size());
        assertEquals("Work", ((Buddy)session.buddies.elementAt(1)).alias);
        assertEquals(2, contact(session, "10007").groupId);
        assertEquals(300, session.idleTimeout);
        connection.close();
    }

    /** An e-mail login takes the account's number from the server. */
    @Test
    public void emailLogin() throws Exception {
        Connection connection = login("bob@example.org", "bravo");
        assertTrue(connection.session().isLoggedIn());
        assertEquals("10002", connection.session().screenName);
        assertEquals(3, connection.session().contacts.size());
        connection.close();
    }

    /** A wrong password and an unknown account are refused with their error types. */
    @Test
    public void refusedLogins() throws Exception {
        Connection connection = login("10002", "wrong");
        assertEquals(111, connection.session().pendingError.type);
        assertFalse(connection.session().isLoggedIn());
        connection.close();
        connection = login("nobody@example.org", "bravo");
        assertEquals(112, connection.session().pendingError.type);
        connection.close();
    }

    /** Each error code of the server maps to its type. */
    @Test
    public void errorCodeMapping() throws Exception {
        // Pairs of server code and expected error type; 0x99 is a code with no mapping and gives
        // 100.
        int[] codes = {1, 110, 4, 111, 5, 111, 7, 112, 8, 112, 0x15, 113, 0x16, 113, 0x18, 114,
            0x1d, 114, 0x99, 100};
        for (int ii = 0; ii < codes.length; ii += 2) {
            // A channel-4 frame with sequence 2 and length 6, holding TLV 8 of length 2 with the
            // value 0 and then the code.
            byte[] reply = {0x2a, 4, 0, 2, 0, 6, 0, 8, 0, 2, 0, (byte)codes[ii]};
            Session session = new Session(new LoginConfig("a@example.org", "x"));
            login(session, silentServer(reply)).close();
            assertEquals(codes[ii + 1], session.pendingError.type);
        }
    }

    /** A login that hears nothing for 20 s reports error 118. */
    @Test
    public void silentLoginTimesOut() throws Exception {
        // The 20 s the client waits fits inside the 30 s that login polls for.
        Connection connection = login(new Session(new LoginConfig("10001", "alpha123")),
            silentServer(new byte[0]));
        assertEquals(118, connection.session().pendingError.type);
        connection.close();
    }

    /** After the login a keep-alive frame reaches the server. */
    @Test
    public void keepAlive() throws Exception {
        Connection connection = login("10001", "alpha123");
        // The server prints "keep-alive " and the session's number for each channel-5 frame; this
        // waits at most 5 s for one.
        for (int ii = 0; ii < 50 && !output.contains("keep-alive 10001"); ++ii) {
            Thread.sleep(100);
        }
        assertTrue(output.contains("keep-alive 10001"));
        connection.close();
    }

    /** A list reply 0x13/0x0f leaves the stored list as it was. */
    @Test
    public void unchangedListKept() throws Exception {
        Session first = login("10002", "bravo").session();
        // The new session starts with a one-contact list and the first login's timestamp and
        // count, so the server should answer 0x13/0x0f. Contact 10008 would only appear if the
        // full list were sent again.
        Session session = new Session(new LoginConfig("10002", "bravo"));
        Vector stored = new Vector();
        stored.addElement(contact(first, "10001"));
        session.setGroups(new Vector(), stored);
        session.setTimestamps(first.getListTimestamp(), first.getContactCount());
        Connection connection = login(session, "127.0.0.1:" + port);
        assertTrue(session.isLoggedIn());
        assertEquals(stored, session.contacts);
        assertNull(contact(session, "10008"));
        connection.close();
    }

    /**
     * Waits until a profile has its last part, the interests.
     *
     * @param profile The profile being filled.
     */
    static void waitForInterests(UserProfile profile) throws Exception {
        // Waits at most 100 x 100 ms = 10 s. The server sends the interests in the last of its
        // info replies, so the earlier fields are set by then.
        for (int ii = 0; ii < 100 && null == profile.interests; ++ii) {
            Thread.sleep(100);
        }
    }

    /** The five info replies land in the profile, which the session keeps. */
    @Test
    public void contactDetails() throws Exception {
        Connection connection = login("10002", "bravo");
        UserProfile profile = new UserProfile(connection.session());
        connection.addStage(new UserInfoStage(profile, contact(connection.session(), "10001")));
        waitForInterests(profile);
        assertEquals("Alice", profile.nickname);
        assertEquals("IL", profile.companyState);
        assertEquals("2.05.1234", profile.buildVersion);
        assertEquals("Likes chess", profile.notes);
        assertEquals("Chess, Hiking", profile.interests);
        assertEquals(profile, connection.session().profiles.get("10001"));
        connection.close();
    }

    /** An update of the own details changes what a later info request returns. */
    @Test
    public void profileUpdate() throws Exception {
        Connection connection = login("10002", "bravo");
        ProfileStore store = new ProfileStore();
        store.setField(0, "10002");
        store.setField(1, "Bobby");
        store.setField(5, "Berlin");
        connection.addStage(new ProfileUpdateStage(store));
        UserProfile profile = new UserProfile(connection.session());
        connection.addStage(new UserInfoStage(profile, new ContactGroup("10002")));
        waitForInterests(profile);
        assertEquals("Bobby", profile.nickname);
        assertEquals("Berlin", profile.city);
        assertEquals("Robert", store.getField(2));
        connection.close();
    }

    /** A status other than 10 fails the update; a local change during the update ends it. */
    @Test
    public void updateReplyRules() throws Exception {
        // A 27-byte reply built by hand: bytes 0-3 give family 0x15 and subtype 3 big-endian, and
        // bytes 24-26 hold 0xae, 1 and status 20.
        byte[] reply = new byte[27];
        reply[1] = 0x15;
        reply[3] = 3;
        reply[24] = (byte)0xae;
        reply[25] = 1;
        reply[26] = 20;
        ProfileStore store = new ProfileStore();
        ProfileUpdateStage stage = new ProfileUpdateStage(store);
        // The stage gets a connection that is never started, so process runs with no server.
        stage.connection = new Connection(new Session(new LoginConfig("10002", "bravo")));
        assertTrue(stage.process(new IncomingPacket(reply)));
        assertFalse(stage.isComplete());
        assertTrue(stage.isTimedOut());
        stage = new ProfileUpdateStage(store);
        // Changing the store after the stage is made must complete the stage, after which process
        // refuses the same reply.
        store.setField(1, "Local");
        assertTrue(stage.isComplete());
        assertFalse(stage.process(new IncomingPacket(reply)));
    }
}
