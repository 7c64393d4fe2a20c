package unnamed;

import java.util.Vector;

/**
 * Runs the login handshake.
 * 
 */
public final class LoginStage extends Stage {

    /** Family / version pairs sent to the server. */
    private static final short[] serviceFamilies = {
        0x22, 1, 1, 4, 0x13, 4, 2, 1,
        0x25, 1, 3, 1, 0x15, 1, 4, 1,
        6, 1, 9, 1, 0xa, 1, 0xb, 1
    };
    
    /** Entries of item type 14 read from the contact list. */
    private Vector ignoreList = new Vector();

    /** Entries of item type 3 read from the contact list. */
    private Vector invisibleList = new Vector();

    /** Entries of item type 2 read from the contact list. */
    private Vector visibleList = new Vector();

    /** The contact list timestamp. */
    private int listTimestamp;

    /** The number of contact list items. */
    private int contactCount;

    /** Cache of the contact list being read. */
    private ContactListCache contactCache;

    /** Sent as the last packet of the login. */
    private static final byte []clientRequestPayload = {0, 34, 0, 1, 1, 16, 23, -14, 0, 1, 0, 4, 1, 16, 23, -14, 0, 19, 0, 4, 1, 16, 23, -14, 0, 2, 0, 1, 1, 16, 23, -14, 0, 37, 0, 1, 1, 16, 23, -14, 0, 3, 0, 1, 1, 16, 23, -14, 0, 21, 0, 1, 1, 16, 23, -14, 0, 4, 0, 1, 1, 16, 23, -14, 0, 6, 0, 1, 1, 16, 23, -14, 0, 9, 0, 1, 1, 16, 23, -14, 0, 10, 0, 1, 1, 16, 23, -14, 0, 11, 0, 1, 1, 16, 23, -14};

    /** Appended to the password hash before the final hash. */
    private final static byte[] clientIdentity = { 
        65, 79, 76, 32, 73, 110, 115, 116, 97, 110, 116, 32, 77, 101, 115, 115, 101, 110, 103, 101, 
        114, 32, 40, 83, 77, 41
    };

    /** Our stored copy of the screen name. */
    private String screenName;
    
    /** The password we presented. */
    private String password;
    
    /** The login state so far. */
    private int loginState;
    
    /** The time in milliseconds when we last sent a packet or third-party event. */
    private long lastActivityTime = 0;
    
    /** Whether a step is being processed. */
    private volatile boolean busy;
    
    /** The reported address of the server in host:port format. */
    private String serverAddress;
    
    /** The reported cookie. */
    private byte[] cookie;
    
    /** True if logging in with ICQ number instead of email address. */
    private boolean usesIcqNumber;

    /**
     * Constructs a protocol-specific login handler.
     * 
     * @param config The screen name and password to log in with.
     */
    public LoginStage(LoginConfig config) {
        this.screenName = config.screenName;
        this.password = config.getPassword();
        // Every login starts at this fixed host:port. State 3 replaces it with the address the
        // server reports.
        serverAddress = "login.icq.com:5190";
        // Set here so the 20-second timeout in isTimedOut counts from construction, even before
        // start runs.
        lastActivityTime = System.currentTimeMillis();
        // Only the first eight characters of the password are used.
        if (8 < password.length()) {
            password = password.substring(0, 8);
        }
        // A screen name without '@' is taken as an ICQ number.
        usesIcqNumber = (-1 == screenName.indexOf('@'));
    }
    
    /**
     * Reports the current progress to the interface.
     * 
     * @param progress The value, between 0 and 100, that progress is at.
     */
    private void reportProgress(int progress) {
        super.connection.session().setProgress(progress);
    }
    
    /**
     * Initiates the connection to the ICQ server.
     */
    public final void start() {
        // busy stays true across connect so isTimedOut cannot end the login while the connect call
        // is still running.
        busy = true;
        loginState = 0;
        lastActivityTime = System.currentTimeMillis();
        super.connection.connect(serverAddress);
        // State 1 waits in process for the server's first LoginRequest with status 1.
        loginState = 1;
        busy = false;
        lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Handles packets while logging in.
     * 
     * @param response The read message from the server.
     * @return true if the processing should freeze to give the server a
     *         chance to respond.
     * @throws ProtocolException If the login fails.
     */
    public final boolean process(Packet response) throws ProtocolException {
        // -1 means no error code was reported. Any other value ends the login in state 3 with a
        // ProtocolException.
        int loginError = -1;
        
        // Nothing to do once the session is gone.
        if (null == super.connection.session()) {
            return false;
        }
        
        // While busy, isTimedOut does not expire the login. The flag is cleared on both the normal
        // path and the ProtocolException path.
        busy = true;
        lastActivityTime = System.currentTimeMillis();
        
        try {
            boolean freeze = false;
            
            // States run from 1 to 10 in order. -1 matches no branch, so packets after a fatal
            // error are ignored until start sets the state again.
            if (1 == loginState) {
                if (response instanceof LoginRequest && 
                    1 == ((LoginRequest)response).getStatus()) 
                {
                    // A number login takes the challenge path through state 2. An email login
                    // sends the password in the LoginRequest and goes straight to state 3.
                    if (usesIcqNumber) {
                        send(new LoginRequest());
                        PacketWriter writer = new PacketWriter();
                        writer.writeShort(1);
                        writer.writeString(screenName);
                        writer.writeTlv(0x4b, new byte[0]);
                        // Asks for the challenge. State 2 accepts only a reply of family 0x17,
                        // subtype 7.
                        send(new SnacPacket(0x17, 6, -1, writer.toBytes()));
                        loginState = 2;
                    } else {
                        send(new LoginRequest(this.screenName, this.password));
                        loginState = 3;
                    }
                    freeze = true;
                }
                
            } else if (2 == loginState) {
                if (response instanceof SnacPacket) {
                    SnacPacket reply = (SnacPacket)response;
                    
                    // Any other SNAC in this state is fatal, with error type 100.
                    if (0x17 != reply.getFamily() || 7 != reply.getSubtype()) {
                        throw new ProtocolException(100, 0);
                    }
                    
                    PacketWriter writer = new PacketWriter();
                    writer.writeTlv(1, screenName.getBytes());
                    PacketReader reader = reply.reader();
                    // The nonce is prefixed by its length as an unsigned short.
                    byte[] nonce = reader.readBytes(reader.readUShort());
                    
                    // The final hash covers nonce, password hash and clientIdentity, concatenated
                    // in that order. With a 4-byte nonce the buffer is 4 + hash length + 26 bytes.
                    byte[] hash = new Md5Digester().hash(
                        TextUtil.encodeAscii(password));
                    byte[] request = new byte[
                        nonce.length + hash.length + clientIdentity.length];
                    int index = 0;
                    System.arraycopy(nonce, 0, request, index, nonce.length);
                    index += nonce.length;
                    System.arraycopy(hash, 0, request, index, hash.length);
                    index += hash.length;
                    System.arraycopy(clientIdentity, 0, request, index, clientIdentity.length);
                    
                    // Let's send our chance at authentication.
                    hash = new Md5Digester().hash(request);
                    writer.writeTlv(0x25, hash);
                    LoginRequest.writeFlags(writer, true);
                    send(new SnacPacket(0x17, 2, -1, writer.toBytes()));
                    loginState = 3;
                }
                // freeze is set even when the packet was not a SNAC, so the state waits for the
                // challenge.
                freeze = true;
                
            } else if (3 == loginState) {
                // A number login reads the result as a 0x17/0x03 SNAC of TLVs. Tags not in the
                // switch are still consumed by readTlvValue.
                if (usesIcqNumber) {
                    if (response instanceof SnacPacket) {
                        SnacPacket reply = (SnacPacket)response;

                        if (0x17 == reply.getFamily() && 0x03 == reply.getSubtype()) {
                            PacketReader reader = reply.reader();
                        
                            while (reader.hasRemaining()) {
                                int tag = reader.readTag();
                                byte[] value = reader.readTlvValue();
                    
                                switch (tag) {
                                    case 0x01: super.connection.session().setScreenName(TextUtil.decodeText(value));
                                               screenName = super.connection.session().screenName;
                                               break;
                                    case 0x05: serverAddress = TextUtil.decodeText(value); break;
                                    case 0x06: cookie = value; break;
                                    // The error code is read as a 16-bit value from offset 0 of
                                    // the TLV value.
                                    case 0x08: loginError = PacketWriter.decodeShort(value, 0); break;
                                }
                            }
                        }
                    } else if (response instanceof ServerReply) {
                        // The SNAC branch never sets freeze. The address and cookie it stores are
                        // acted on only when a ServerReply arrives afterwards.
                        freeze = true;
                    }
                } else if (response instanceof ServerReply) {
                    ServerReply reply = (ServerReply)response;
                
                    // Let's figure out what happened.
                    if (1 == reply.getStatus()) {
                        // Status 1 is success and carries the cookie and redirect. Status 2
                        // carries an error code.
                        super.connection.session().setScreenName(reply.screenName);
                        screenName = super.connection.session().screenName;
                        byte[] cookie = null;
    
                        if (1 == reply.getStatus()) {
                            // The cookie bytes are copied, so the stored cookie does not share the
                            // reply's array.
                            cookie = new byte[reply.cookieData.length];
                            System.arraycopy(reply.cookieData, 0, cookie, 0,
                                reply.cookieData.length);
                        }
                        this.cookie = cookie;
                        // Always the redirect here, because this branch runs only for status 1.
                        serverAddress = (reply.getStatus() == 1)? reply.redirect: null;
                    } else if (2 == reply.getStatus()) {
                        loginError = reply.getErrorCode();
                    }
                    freeze = true;
                }
                
                // Handle the error case.
                if (-1 != loginError) {
                    // Codes not listed map to the generic type 100. Each case pair maps two server
                    // codes to one type, for example 0x04 and 0x05 both to 111.
                    int errorType = 100;
                    
                    switch (loginError) {
                        case 0x01: errorType = 110; break;

                        case 0x05: case 0x04: errorType = 111; break;

                        case 0x08: case 0x07: errorType = 112; break;

                        case 0x16: case 0x15: errorType = 113; break;

                        case 0x1d: case 0x18: errorType = 114; break;
                    }
                    if (111 == errorType) {
                        // Only type 111 clears the session's pending error before throwing.
                        super.connection.session().pendingError = null;
                    }
                    throw new ProtocolException(errorType, loginError);
                }

                // Connect to the new address.
                if (freeze & (serverAddress != null) & (cookie != null)) {
                    super.connection.connect(serverAddress);
                    // State 4 waits for the greeting from the new server, then sends the cookie.
                    loginState = 4;
                }
                
            } else if (4 == loginState) {
                if (response instanceof LoginRequest && ((LoginRequest)response).getStatus() == 1) {
                    send(new LoginRequest(cookie));
                    loginState = 5;
                    freeze = true;
                }
                
            } else if (5 == loginState) {
                // Tell the server which families we support.
                PacketWriter writer = new PacketWriter();
                
                // 24 shorts are written, that is 12 family/version pairs.
                for (int ii = 0; ii < serviceFamilies.length; ++ii) {
                    writer.writeShort(serviceFamilies[ii]);
                }
                // State 5 runs on whatever packet arrives next and does not freeze.
                send(new SnacPacket(1, 0x17, 0x17, writer.toBytes()));
                loginState = 6;
                
            } else if (6 == loginState) {
                if (response instanceof SnacPacket) {
                    SnacPacket reply = (SnacPacket)response;
                    
                    // Only a 1/0x13 reply moves the login on. Other packets leave state 6 as it
                    // is.
                    if (1 == reply.getFamily() && 0x13 == reply.getSubtype()) {
                        send(new SnacPacket(1, 6));
                        loginState = 7;
                    }
                }
                
            } else if (7 == loginState) {
                // State 7 sends its whole batch on the next incoming packet, whatever it is.
                PacketWriter writer = new PacketWriter();
                writer.writeShort(1);
                writer.writeShort(0x02);
                writer.writeShort(0x03);
                writer.writeShort(0x04);
                writer.writeShort(0x05);
                send(new SnacPacket(1, 8, 0x6f4e0000, writer.toBytes()));
                
                send(new SnacPacket(1, 0xe, 0x2bdd0000));
                writer = new PacketWriter();
                writer.writeTlv(0xb, 0xff);
                send(new SnacPacket(0x13, 2, 2, writer.toBytes()));
                
                // Request the contact list, with the stored timestamp when there is one.
                SnacPacket cmd;
                listTimestamp = super.connection.session().getListTimestamp();
                contactCount = super.connection.session().getContactCount();
                // Asks for the full list when no timestamp is stored (-1), the stored count is 0
                // or there are no stored contacts. Otherwise it sends the stored timestamp and
                // count to ask only for changes.
                if (-1 == listTimestamp || 0 == contactCount ||
                    0 == super.connection.session().contacts.size()) 
                {
                    cmd = new SnacPacket(0x13, 4, 0x07630000);
                } else {
                    PacketWriter bodyWriter = new PacketWriter();
                    bodyWriter.writeLong(listTimestamp);
                    bodyWriter.writeShort(contactCount);
                    cmd = new SnacPacket(0x13, 5, bodyWriter.toBytes());
                }
                
                send(cmd);
                contactCache = new ContactListCache(super.connection.session());
                // The stored timestamp and count are cleared to -1 and 0 until a list reply has
                // been read. handleListReply stores them again.
                super.connection.session().setTimestamps(-1, 0);
                super.connection.session().finishLogin();
                loginState = 8;
                
            } else if (8 == loginState) {
                if (response instanceof SnacPacket) {
                    freeze = handleListReply((SnacPacket)response);
                }
                
            } else if (9 == loginState) {
                // State 9 is set only by handleListReply once the list is finished.
                send(new SnacRequest(this.screenName, 0x3c, new byte[0], new byte[0]));
                super.connection.beginSession();
                super.connection.startHeartbeat();
                loginState = 10;
                
                Diagnostics.logStateChange();
            }
            
            lastActivityTime = System.currentTimeMillis();
            busy = false;
            // Progress rises with the state, from 1 to 100. -1 or any other value shows 2.
            reportProgress((10 == loginState)? 100:
                (0 == loginState)? 1:
                (1 == loginState)? 12:
                (2 == loginState)? 25:
                (3 == loginState)? 37:
                (4 == loginState)? 50:
                (5 == loginState)? 62:
                (6 == loginState)? 68:
                (7 == loginState)? 69:
                (8 == loginState)? 75:
                (9 == loginState)? 90: 2);
            return freeze;
        } catch (ProtocolException exception) {
            busy = false;
            
            // It ended, so don't move forward until it's restarted.
            if (exception.isFatal()) {
                // A non-fatal error keeps the state, so the same step handles the next packet.
                loginState = -1;
            }
            throw exception;
        }
    }
    
    /**
     * Updates the stored contact list as changes arrive from the server.
     *
     * @param snac A packet from the server.
     * @return true if the packet was a contact list reply that was handled.
     */
    private boolean handleListReply(SnacPacket snac) {
        // Returns false for any family other than 0x13. Both list subtypes return true.
        boolean freeze = false;
        
        if (0x13 != snac.getFamily()) {
            return false;
        }
        boolean finished = false;
        boolean modified = false;
        
        // Subtype 0x0f carries no items. The current lists become the old ones, the cache starts
        // empty and the timestamp and count read at state 7 are stored again.
        if (0x0f == snac.getSubtype()) {
            finished = true;
            freeze = true;
            // Keep the current list as the old one and start empty.
            this.contactCache.oldGroups = this.contactCache.groups;
            this.contactCache.oldBuddies = this.contactCache.buddies;
            this.contactCache.groups = new Vector();
            this.contactCache.buddies = new Vector();
            this.contactCache.entries = new ContactEntry[0];
            super.connection.session().setGroups(
                        this.contactCache.oldGroups, this.contactCache.getGroups());
            super.connection.session().setTimestamps(
                        listTimestamp, contactCount);
            
        } else if (0x06 == snac.getSubtype()) {
            // With flags 1 more list packets follow. Items are read into the cache but applied
            // only when a packet with other flags arrives.
            if (1 != snac.getFlags()) {
                finished = true;
                modified = true;
            }
            PacketReader reader = snac.reader();
            // Skip one byte, then read the item count.
            reader.skip(1);
            // Overwritten by each packet, so after several packets this holds the last packet's
            // item count.
            contactCount = reader.readUShort();
            
            for (int ii = 0; ii < contactCount; ++ii) {
                // Read in the data from the packet.
                int nameLength = reader.readUShort();
                String itemName = TextUtil.decodeSlice(
                    reader.readBytes(nameLength), 0, nameLength);
                int groupId = reader.readUShort();
                int itemId = reader.readUShort();
                int type = reader.readUShort();
                int dataLength = reader.readUShort();

                // Group items: TLV 0x0131 gives the alias, and TLV 0x66 marks the item as a
                // contact. Every other value is skipped.
                if (0 == type) {
                    String alias = itemName;
                    boolean isContact = false;
                    
                    for (int endTLV = reader.position + dataLength;
                            reader.position < endTLV; ) 
                    {
                        int tag = reader.readTag();
                        
                        if (0x0131 == tag) {
                            byte[] valueBytes = reader.readTlvValue();
                            alias = TextUtil.decodeSlice(valueBytes,
                                                         0, valueBytes.length);
                            continue;
                        }
                        if (0x66 == tag) {
                            isContact = true;
                        }
                        reader.skipValue();
                    }
                    // Any exception for this item is dropped, and the loop goes on with the next
                    // item.
                    try {
                        ContactGroup group = this.contactCache.findGroup(itemName);

                        // When the packet gave no alias of its own, a non-blank alias already
                        // stored on the group wins.
                        if ((alias.equals(itemName)) && !TextUtil.isBlank(group.getAlias())) {
                            alias = group.getAlias();
                        }
                        group.update(itemId, groupId, alias, isContact);
                        this.contactCache.saveGroup(group);
                    } catch (Exception exception) {}
                } else if (1 == type) {
                    // The item data is skipped. groupId is used as the buddy id, and 0 is never
                    // stored.
                    reader.skip(dataLength);
                    
                    // Items with id 0 are skipped.
                    if (0 != groupId) {
                        Buddy buddy;

                        if (null == (buddy = this.contactCache.findBuddy(groupId))) {
                            buddy = this.contactCache.newBuddy(itemName);
                            buddy.setId(groupId);
                        } else {
                            buddy.alias = itemName;
                        }
                        
                        // Only the exact name "Not In List" gets status 33. All other names get
                        // 15.
                        if ("Not In List".equals(itemName)) {
                            buddy.status = 33;
                        } else {
                            buddy.status = 15;
                        }
                        this.contactCache.saveBuddy(buddy);
                    }
                } else if (2 == type) {
                    reader.skip(dataLength);
                    visibleList.addElement(new ListEntry(itemName, itemId));
                } else if (3 == type) {
                    reader.skip(dataLength);
                    invisibleList.addElement(new ListEntry(itemName, itemId));
                } else if (14 == type) {
                    reader.skip(dataLength);
                    ignoreList.addElement(new ListEntry(itemName, itemId));
                        
                } else if (4 == type) {
                    // Among these TLVs only tag 0xca matters. It takes the item id as the
                    // session's idle timeout.
                    for (int endTLV = reader.position + dataLength;
                                reader.position < endTLV; )
                    {
                        int tag = reader.readTag();
                        reader.skipValue();
                        
                        if (0xca == tag) {
                            super.connection.session().idleTimeout = itemId;
                        }
                    }
                } else {
                    reader.skip(dataLength);
                }
            }
            // Get the list timestamp for the next time.
            listTimestamp = (int)reader.readUInt();
            freeze = true;
        }
                
        // If we just got an update, let's set the contact list.
        if (modified) {
            Vector groups = this.contactCache.getGroups();
            lastActivityTime = System.currentTimeMillis();

            // Apply the lists to each group on the contact list.
            for (int ii = 0; ii < groups.size(); ++ii) {
                ContactGroup group = (ContactGroup)groups.elementAt(ii);
                String groupName = group.getName();
            
                group.setFlag((byte) 64,
                    containsName(ignoreList, groupName));
                group.setFlag((byte) 16, 
                    containsName(visibleList, groupName));
                group.setFlag((byte) 32, 
                    containsName(invisibleList, groupName));
            }
                        
            // Store the new data in the session.
            super.connection.session().setLists(
                        ignoreList, invisibleList, visibleList);
            super.connection.session().setGroups(
                        this.contactCache.oldGroups, groups);
            super.connection.session().setTimestamps(
                        listTimestamp, contactCount);
        }

        // If we were done, then let's reply with the client information and
        // internal profile.
        if (finished) {
            // The batch is sent in this order, ending with the 0x13/0x07 and 1/0x02 packets, and
            // then the state moves to 9.
            byte sessionNumber = super.connection.session().getSessionNumber();
            send(super.connection.session().createStatusRequest(sessionNumber));

            byte uin = super.connection.session().loginProfile.uin;
            String first = TextUtil.normalize(super.connection.session().loginProfile.firstName);
            String last = TextUtil.normalize(super.connection.session().loginProfile.lastName);
            // trim drops the joining space when one normalized name is empty, so "" and "Smith"
            // give "Smith".
            String displayName = new StringBuffer().append(first).append(" ")
                                     .append(last).toString().trim();
            send(LoginConfig.createInfoRequest(uin, displayName));
            
            send(super.connection.session().createSettingsRequest());
            send(super.connection.session().createPrivacyRequest());
            
            // Bits 1 and 2 are always set. Bit 8 is added when feature 88 is non-zero, giving 11.
            long clientCapabilities = 3;
            if (0 != FeatureFlags.getValue(88)) {
                clientCapabilities |= 8;
            }
            PacketWriter writer = new PacketWriter();
            writer.writeShort(0);
            writer.writeLong(clientCapabilities);
            writer.writeShort(8000);
            writer.writeShort(999);
            writer.writeShort(999);
            writer.writeShort(0);
            writer.writeShort(0);
            send(new SnacPacket(0x04, 0x02, writer.toBytes()));
            send(new SnacPacket(0x0013, 0x0007));
            send(new SnacPacket(1, 0x02, clientRequestPayload));
            
            // Finished sending the batch.
            loginState = 9;
        }
        return freeze;
    }
    
    /**
     * Checks whether a list of list entries has a buddy by what name.
     *
     * @param list The list of ListEntry to check for a name.
     * @param buddyName The name to look for in the list.
     * @return Whether the name has been found.
     */
    private static boolean containsName(Vector list, String buddyName) {
        // Exact, case-sensitive match. The scan runs from the end and stops at the first hit.
        boolean found = false;
        
        for (int ii = list.size() - 1; 0 <= ii; --ii) {
            ListEntry entry = (ListEntry)list.elementAt(ii);
            
            if (buddyName.equals(entry.name)) {
                entry.name = buddyName;
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Returns whether the login has been completed.
     *
     * @return Whether login is completed.
     */
    public final boolean isComplete() {
        boolean isComplete = true;
        
        // With no session the login counts as complete, so isTimedOut returns false.
        if ((null != super.connection.session()) 
            && !super.connection.session().isLoggedIn()) 
        {
            isComplete = false;
        }
        return isComplete;
    }
    
    /**
     * Returns whether our login attempt has been rejected or forgotten.
     *
     * @return Whether the login is entirely aborted.
     */
    public final boolean isTimedOut() {
        // Check if login is terminated/complete
        if (isComplete()) {
            return false;
        } else if (loginState == -1) {
            return true;
        }
        
        // Time out after 20 seconds without activity.
        long now = System.currentTimeMillis();
        
        // Never times out while busy. After 20 s without a sent or handled packet, the state
        // becomes -1 and error 118 is reported once, because later calls return early on -1.
        if (!busy && (lastActivityTime + (20 * 1000) < now)) {
            loginState = -1;
            super.connection.reportError(new ProtocolException(118, 0));
        }
        return (loginState == -1);
    }
    
    /**
     * Resets the reported progress.
     */
    public final void cancel() {
        reportProgress(0);
    } 
}
