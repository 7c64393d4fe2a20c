/*
 * Stand-in for the ICQ login and session servers, which can't be had here. One TCP port on
 * this machine serves both parts, over the FLAP/SNAC layout the client speaks, from a plain
 * data file of accounts (accounts.properties beside this file). Start it with
 * java stubs/IcqServer.java PORT DATAFILE
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Serves one client connection: the login part, then the session part after a cookie.
 */
public class IcqServer implements Runnable {

    /** The table the client XORs the password with. */
    static final byte[] roastTable = {
        (byte)0xf3, 0x26, (byte)0x81, (byte)0xc4, 0x39, (byte)0x86, (byte)0xdb, (byte)0x92,
        0x71, (byte)0xa3, (byte)0xb9, (byte)0xe6, 0x53, 0x7a, (byte)0x95, 0x7c
    };

    /** The bytes the client appends to the password hash in the challenge login. */
    static final byte[] clientIdentity = {
        65, 79, 76, 32, 73, 110, 115, 116, 97, 110, 116, 32, 77, 101, 115, 115, 101, 110, 103, 101,
        114, 32, 40, 83, 77, 41
    };

    /** The most list items sent in one 0x13/6 packet. */
    static final int listLimit = 10;

    /** The accounts, as the data file gives them; updates change them in memory. */
    static Properties accounts = new Properties();

    /** The number each unused cookie logs in, by the cookie's text. */
    static Hashtable cookies = new Hashtable();

    /** Makes nonces and cookies. */
    static SecureRandom random = new SecureRandom();

    /** The client's socket. */
    Socket socket;

    /** The socket's output. */
    OutputStream out;

    /** The sequence number of the last frame sent. */
    int sequence;

    /** The nonce of the challenge login. */
    byte[] nonce = new byte[0];

    /** The account of the session part, once the cookie is taken. */
    String number;

    /**
     * Starts the server.
     *
     * @param args The port and the data file.
     * @throws IOException When the port or file can't be had.
     */
    public static void main(String[] args) throws IOException {
        accounts.load(new FileInputStream(args[1]));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
            InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());

        while (true) {
            IcqServer client = new IcqServer();
            client.socket = server.accept();
            new Thread(client).start();
        }
    }

    /**
     * Greets the client and answers its frames until it leaves.
     */
    public void run() {
        try {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            send(1, new byte[] {0, 0, 0, 1});

            while (0x2a == in.read()) {
                int channel = in.readUnsignedByte();
                in.readUnsignedShort();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);

                if (1 == channel) {
                    login(tlvs(data, 4));
                } else if (2 == channel) {
                    snac(data);
                } else if (5 == channel) {
                    System.out.println("keep-alive " + number);
                }
            }
        } catch (IOException exception) {
            // The client left.
        }
        close();
    }

    /**
     * Answers a channel-1 frame: a cookie, a password login, or the bare greeting.
     *
     * @param tlvs The frame's TLVs.
     * @throws IOException When the client is gone.
     */
    void login(Hashtable tlvs) throws IOException {
        byte[] cookie = (byte[])tlvs.get(Integer.valueOf(6));

        if (null != cookie) {
            number = (String)cookies.remove(hex(cookie));
            if (null == number) {
                close();
                return;
            }
            Buffer families = new Buffer();
            families.word(1);
            families.word(0x13);
            families.word(0x15);
            snac(1, 3, 0, 0, families.toByteArray());
        } else if (tlvs.containsKey(Integer.valueOf(2))) {
            String name = new String((byte[])tlvs.get(Integer.valueOf(1)), "UTF-8");
            byte[] roasted = (byte[])tlvs.get(Integer.valueOf(2));
            for (int ii = 0; ii < roasted.length; ++ii) {
                roasted[ii] ^= roastTable[ii % roastTable.length];
            }
            String account = find(name);
            int error = (null == account)? 7:
                password(account).equals(new String(roasted, "ISO-8859-1"))? 0: 5;
            send(4, result(account, error));
            close();
        }
    }

    /**
     * Answers a SNAC.
     *
     * @param data The SNAC, header included.
     * @throws IOException When the client is gone.
     */
    void snac(byte[] data) throws IOException {
        int key = word(data, 0) << 16 | word(data, 2);
        int id = word(data, 6) << 16 | word(data, 8);
        Hashtable tlvs = tlvs(data, 10);

        if (0x170006 == key) {
            nonce = new byte[8];
            random.nextBytes(nonce);
            Buffer body = new Buffer();
            body.word(nonce.length);
            body.write(nonce, 0, nonce.length);
            snac(0x17, 7, 0, id, body.toByteArray());
        } else if (0x170002 == key) {
            String account = find(new String((byte[])tlvs.get(Integer.valueOf(1)), "UTF-8"));
            int error = 7;
            if (null != account) {
                MessageDigest md5 = md5();
                md5.update(nonce);
                md5.update(md5().digest(password(account).getBytes("ISO-8859-1")));
                md5.update(clientIdentity);
                byte[] hash = (byte[])tlvs.get(Integer.valueOf(0x25));
                error = MessageDigest.isEqual(md5.digest(), hash)? 0: 5;
            }
            snac(0x17, 3, 0, id, result(account, error));
            if (0 == error) {
                send(4, new byte[0]);
            }
            close();
        } else if (null == number) {
            return;
        } else if (0x10017 == key) {
            snac(1, 0x18, 0, id, new byte[0]);
            snac(1, 0x13, 0, id, new byte[0]);
        } else if (0x10006 == key) {
            snac(1, 7, 0, id, new byte[0]);
        } else if (0x1000e == key || 0x1001e == key) {
            snac(1, 0xf, 0, id, new byte[0]);
        } else if (0x130002 == key) {
            snac(0x13, 3, 0, id, new byte[0]);
        } else if (0x130005 == key && (word(data, 10) << 16 | word(data, 12)) == timestamp()
                   && word(data, 14) == items().size()) {
            snac(0x13, 0x0f, 0, id, new byte[0]);
        } else if (0x130004 == key || 0x130005 == key) {
            sendList(id);
        } else if (0x150002 == key) {
            meta(data, id);
        }
    }

    /**
     * Sends the account's list as 0x13/6 packets of listLimit items at the most, flags 1 on all
     * but the last.
     *
     * @param id The request id.
     * @throws IOException When the client is gone.
     */
    void sendList(int id) throws IOException {
        Vector items = items();
        int start = 0;

        do {
            int end = Math.min(start + listLimit, items.size());
            Buffer body = new Buffer();
            body.write(0);
            body.word(end - start);

            for (int ii = start; ii < end; ++ii) {
                String[] parts = (((String)items.elementAt(ii)) + "|||||").split("\\|", -1);
                Buffer tlvs = new Buffer();
                if (0 < parts[4].length()) {
                    tlvs.tlv(0x131, parts[4].getBytes("UTF-8"));
                }
                if (-1 != parts[5].indexOf("auth")) {
                    tlvs.tlv(0x66, new byte[0]);
                }
                if (-1 != parts[5].indexOf("idle")) {
                    tlvs.tlv(0xca, new byte[] {1});
                }
                byte[] name = parts[3].getBytes("UTF-8");
                body.word(name.length);
                body.write(name, 0, name.length);
                body.word(Integer.parseInt(parts[1]));
                body.word(Integer.parseInt(parts[2]));
                body.word(Integer.parseInt(parts[0]));
                body.word(tlvs.size());
                body.write(tlvs.toByteArray(), 0, tlvs.size());
            }
            body.word(timestamp() >> 16);
            body.word(timestamp());
            snac(0x13, 6, (end < items.size())? 1: 0, id, body.toByteArray());
            start = end;
        } while (start < items.size());
    }

    /**
     * Answers a meta request: offline messages, an info request or an update.
     *
     * @param data The SNAC 0x15/2.
     * @param id The request id.
     * @throws IOException When the client is gone.
     */
    void meta(byte[] data, int id) throws IOException {
        int command = le16(data, 20);
        int sequence = le16(data, 22);
        int subtype = (26 <= data.length)? le16(data, 24): 0;

        if (0x3c == command) {
            metaReply(0x42, sequence, id, new byte[] {0});
        } else if (0x07d0 == command && 0x04b2 == subtype) {
            String uin = String.valueOf(le16(data, 26) | le16(data, 28) << 16);
            if (null == accounts.getProperty(uin + ".password")) {
                return;
            }
            metaReply(0x07da, sequence, id, info(200, uin, new String[] {"nickname", "firstName",
                "lastName", "email", "homePhone", "homeAddress", "city", "state", "zip", "country"}));
            Buffer body = new Buffer();
            body.write(info(210, uin, new String[] {"company", "department", "title",
                "companyAddress", "companyCity"}));
            body.text("");
            body.le16(0);
            body.write(info(-1, uin, new String[] {"companyState", "companyZip", "companyCountry"}));
            metaReply(0x07da, sequence, id, body.toByteArray());
            body = new Buffer();
            body.write(info(220, uin, new String[0]));
            body.le16(number(field(uin, "gender")));
            body.write(number(field(uin, "language")));
            body.text(field(uin, "homepage"));
            String[] version = (field(uin, "version") + "..").split("\\.", -1);
            body.le16(number(version[2]));
            body.write(number(version[1]));
            body.write(number(version[0]));
            metaReply(0x07da, sequence, id, body.toByteArray());
            metaReply(0x07da, sequence, id, info(230, uin, new String[] {"notes"}));
            body = new Buffer();
            body.write(info(240, uin, new String[0]));
            String[] interests = field(uin, "interests").split(",");
            body.write(interests.length);
            for (int ii = 0; ii < interests.length; ++ii) {
                body.le16(100 + ii);
                body.text(interests[ii]);
            }
            metaReply(0x07da, sequence, id, body.toByteArray());
        } else if (0x07d0 == command && 0x055f == subtype) {
            String[] keys = {"nickname", "firstName", "lastName", "email", "city"};
            int[] tags = {0x154, 0x140, 0x14a, 0x15e, 0x190};
            for (int at = 26; at + 4 <= data.length; at += 4 + le16(data, at + 2)) {
                for (int ii = 0; ii < tags.length; ++ii) {
                    if (tags[ii] == le16(data, at)) {
                        accounts.setProperty(number + "." + keys[ii],
                            new String(data, at + 6, le16(data, at + 4) - 1, "UTF-8"));
                    }
                }
            }
            Buffer body = new Buffer();
            body.write(0xae);
            body.write(1);
            body.write(10);
            body.le16(0);
            body.le16(Integer.parseInt(number));
            body.le16(Integer.parseInt(number) >> 16);
            for (int ii = 0; ii < 4; ++ii) {
                body.text(field(number, keys[ii]));
            }
            body.write(0);
            body.le16(0);
            body.write(number(field(number, "language")));
            body.le16(number(field(number, "gender")));
            body.le16(0);
            body.le16(0);
            metaReply(0x07da, sequence, id, body.toByteArray());
        }
    }

    /**
     * Builds an info reply: its type and status 10, then details as meta strings.
     *
     * @param type The reply type, or -1 for the details alone.
     * @param uin The account.
     * @param keys The details' names.
     * @return The bytes.
     * @throws IOException Never.
     */
    static byte[] info(int type, String uin, String[] keys) throws IOException {
        Buffer body = new Buffer();
        if (-1 != type) {
            body.le16(type);
            body.write(10);
        }
        for (int ii = 0; ii < keys.length; ++ii) {
            body.text(field(uin, keys[ii]));
        }
        return body.toByteArray();
    }

    /**
     * Sends a meta reply (SNAC 0x15/3) to the session's account.
     *
     * @param command The reply's command.
     * @param sequence The request's sequence number.
     * @param id The request id.
     * @param data The reply's data.
     * @throws IOException When the client is gone.
     */
    void metaReply(int command, int sequence, int id, byte[] data) throws IOException {
        Buffer meta = new Buffer();
        meta.le16(8 + data.length);
        meta.le16(Integer.parseInt(number));
        meta.le16(Integer.parseInt(number) >> 16);
        meta.le16(command);
        meta.le16(sequence);
        meta.write(data, 0, data.length);
        Buffer tlv = new Buffer();
        tlv.tlv(1, meta.toByteArray());
        snac(0x15, 3, 0, id, tlv.toByteArray());
    }

    /**
     * Builds the TLVs of a login result.
     *
     * @param account The account's number, or null.
     * @param error 0, or the error code.
     * @return The TLVs.
     * @throws IOException Never.
     */
    byte[] result(String account, int error) throws IOException {
        Buffer body = new Buffer();
        if (0 != error) {
            body.tlv(8, new byte[] {0, (byte)error});
            return body.toByteArray();
        }
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        cookies.put(hex(cookie), account);
        body.tlv(1, account.getBytes("UTF-8"));
        body.tlv(5, (socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort())
            .getBytes("UTF-8"));
        body.tlv(6, cookie);
        return body.toByteArray();
    }

    /**
     * Sends a SNAC.
     *
     * @param family The family.
     * @param subtype The subtype.
     * @param flags 1 when more packets follow.
     * @param id The request id.
     * @param data The data after the header.
     * @throws IOException When the client is gone.
     */
    void snac(int family, int subtype, int flags, int id, byte[] data) throws IOException {
        Buffer snac = new Buffer();
        snac.word(family);
        snac.word(subtype);
        snac.word(flags);
        snac.word(id >> 16);
        snac.word(id);
        snac.write(data, 0, data.length);
        send(2, snac.toByteArray());
    }

    /**
     * Sends a FLAP frame.
     *
     * @param channel The channel.
     * @param data The data.
     * @throws IOException When the client is gone.
     */
    synchronized void send(int channel, byte[] data) throws IOException {
        Buffer frame = new Buffer();
        frame.write(0x2a);
        frame.write(channel);
        frame.word(++sequence);
        frame.word(data.length);
        frame.write(data, 0, data.length);
        out.write(frame.toByteArray());
        out.flush();
    }

    /**
     * Closes the client's socket.
     */
    void close() {
        try {
            socket.close();
        } catch (IOException exception) {
            // Closed already.
        }
    }

    /**
     * Reads big-endian TLVs.
     *
     * @param data The bytes.
     * @param at Where the TLVs start.
     * @return The values by tag.
     */
    static Hashtable tlvs(byte[] data, int at) {
        Hashtable tlvs = new Hashtable();
        for (; at + 4 <= data.length; at += 4 + word(data, at + 2)) {
            byte[] value = new byte[Math.min(word(data, at + 2), data.length - at - 4)];
            System.arraycopy(data, at + 4, value, 0, value.length);
            tlvs.put(Integer.valueOf(word(data, at)), value);
        }
        return tlvs;
    }

    /**
     * Finds an account by number or e-mail address.
     *
     * @param name The number or address.
     * @return The number, or null.
     */
    static String find(String name) {
        if (null != accounts.getProperty(name + ".password")) {
            return name;
        }
        String[] numbers = accounts.getProperty("accounts", "").split(",");
        for (int ii = 0; ii < numbers.length; ++ii) {
            if (name.equalsIgnoreCase(accounts.getProperty(numbers[ii] + ".email"))) {
                return numbers[ii];
            }
        }
        return null;
    }

    /**
     * Returns an account's password as the protocol uses it: its first eight characters.
     *
     * @param account The number.
     * @return The password.
     */
    static String password(String account) {
        String password = accounts.getProperty(account + ".password");
        return (8 < password.length())? password.substring(0, 8): password;
    }

    /**
     * Returns a detail of an account.
     *
     * @param account The number.
     * @param key The detail's name.
     * @return The value, or "".
     */
    static String field(String account, String key) {
        return accounts.getProperty(account + "." + key, "");
    }

    /**
     * Returns the session account's list items.
     *
     * @return The items, as the data file writes them.
     */
    Vector items() {
        Vector items = new Vector();
        for (int ii = 1; null != accounts.getProperty(number + ".item." + ii); ++ii) {
            items.addElement(accounts.getProperty(number + ".item." + ii));
        }
        return items;
    }

    /**
     * Returns the session account's list timestamp.
     *
     * @return The timestamp.
     */
    int timestamp() {
        return number(field(number, "timestamp"));
    }

    /**
     * Parses a number.
     *
     * @param text The text.
     * @return The number, 0 when there is none.
     */
    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Reads a big-endian 16-bit value.
     *
     * @param data The bytes.
     * @param at Where it starts.
     * @return The value.
     */
    static int word(byte[] data, int at) {
        return (data[at] & 0xff) << 8 | (data[at + 1] & 0xff);
    }

    /**
     * Reads a little-endian 16-bit value.
     *
     * @param data The bytes.
     * @param at Where it starts.
     * @return The value.
     */
    static int le16(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    /**
     * Writes bytes as hexadecimal text.
     *
     * @param bytes The bytes.
     * @return The text.
     */
    static String hex(byte[] bytes) {
        StringBuffer text = new StringBuffer();
        for (int ii = 0; ii < bytes.length; ++ii) {
            text.append(Integer.toHexString(bytes[ii] & 0xff | 0x100).substring(1));
        }
        return text.toString();
    }

    /**
     * Returns an MD5 digest.
     *
     * @return The digest.
     */
    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (java.security.NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Bytes being built: big-endian for FLAP and SNAC, little-endian for meta data.
     */
    static class Buffer extends ByteArrayOutputStream {

        /**
         * Writes a big-endian 16-bit value.
         *
         * @param value The value.
         */
        void word(int value) {
            write(value >> 8);
            write(value);
        }

        /**
         * Writes a little-endian 16-bit value.
         *
         * @param value The value.
         */
        void le16(int value) {
            write(value);
            write(value >> 8);
        }

        /**
         * Writes a big-endian TLV.
         *
         * @param tag The tag.
         * @param value The value.
         */
        void tlv(int tag, byte[] value) {
            word(tag);
            word(value.length);
            write(value, 0, value.length);
        }

        /**
         * Writes a meta string: little-endian length counting a trailing 0, the bytes, 0.
         *
         * @param text The string.
         * @throws IOException Never.
         */
        void text(String text) throws IOException {
            byte[] bytes = text.getBytes("UTF-8");
            le16(bytes.length + 1);
            write(bytes, 0, bytes.length);
            write(0);
        }
    }
}
