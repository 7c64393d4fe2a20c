package unnamed;

/**
 * Writes a buddy information record to the server and processes the
 * responses until the update has been confirmed.
 * 
 */
public final class ProfileUpdateStage extends Stage {

    /** The current step in the update process. */
    private int state;
        
    /** Local version of the buddy info, stored for transmission after a save. */
    private ProfileStore profile;

    /** The version of the buddy information this stage is updating. */
    private int profileVersion;

    /** The last time at which a request was sent. */
    private long lastUpdateTime = System.currentTimeMillis();
    
    /**
     * Constructs a simple buddy info writer.
     *
     * @param profile The modified user information to store.
     */
    public ProfileUpdateStage(ProfileStore profile) {
        this.profile = profile;
        // Version snapshot. If the profile changes locally during the update, replies are ignored
        // and isComplete reports true.
        this.profileVersion = this.profile.getVersion();
    }
    
    /**
     * Returns true if the profile is changed.
     * 
     * @return true if the profile information has changed.
     */
    private boolean isProfileChanged() {
        boolean changed = false;
        
        if (profileVersion != profile.getVersion()) {
            changed = true;
        }
        return changed;
    }
    
    /**
     * Writes a profile field identified by its index to a packet.
     * 
     * @param writer The packet being constructed.
     * @param type The TLV type of the field.
     * @param index The index of the field.
     */
    private void writeStringField(PacketWriter writer, int type, int index) {
        String value = profile.getField(index);
        
        if (null != value) {
            writer.writeTlv(type, value);
        }
    }

    /**
     * Writes a numeric field in a TLV of length 1 to a packet.
     * 
     * @param writer The message being constructed.
     * @param type The TLV tag for the value.
     * @param value The value to write.
     */
    private static void writeIntField(PacketWriter writer, int type, int value) {
        writer.writeWord(type);
        writer.writeWord(1);
        writer.writeByte(value);
    }

    /**
     * Creates and sends the request to update the buddy info.
     */
    public final void start() {
        PacketWriter writer = new PacketWriter();
        writer.writeWord(0x055f);
        int icqUin = 0;
        
        // Only write the UIN when one is set.
        if ((icqUin = PacketWriter.parseIntOr(profile.getField(0), 0)) != 0) {
            writer.writeWord(0x136);
            writer.writeWord(4);
            writer.writeDword(icqUin);
        }
        writeStringField(writer, 0x154, 1);
        writeStringField(writer, 0x140, 2);
        writeStringField(writer, 0x14a, 3);
        writeStringField(writer, 0x15e, 4);
        writeStringField(writer, 0x190, 5);

        String[] parts;

        // Field 8 is split on '-' into two words, for example "18-25" writes 18 and 25. A part
        // that does not parse takes 0 for the first word and 99 for the second.
        if ((parts = PacketWriter.split(profile.getField(8), '-')).length == 2 &&
             (parts[0].length() > 0 || parts[1].length() > 0)) 
        {
            writer.writeWord(0x168);
            writer.writeWord(4);
            writer.writeWord(PacketWriter.parseIntOr(parts[0], 0));
            writer.writeWord(PacketWriter.parseIntOr(parts[1], 99));
        }
        // A privacy value of 0, or one that does not parse, is not sent.
        int privacy = PacketWriter.parseIntOr(profile.getField(6), 0);
        
        if (0 != privacy) {
            writeIntField(writer, 0x17c, privacy);
        }          
        
        // Only the exact string "1" writes this TLV.
        if ("1".equals(profile.getField(7))) {
            writeIntField(writer, 0x230, 1);
        }
        send(new SnacRequest(connection.session().screenName, new byte[0], writer.toBytes()));
        state = 1;
    }

    /**
     * Updates the user information as packets of such data are received.
     * 
     * @param message The received packet.
     * @return Whether the packet was handled.
     */
    public final boolean process(Packet message) {
        // Replies are handled only while the profile still matches the snapshot taken in the
        // constructor.
        if (!isProfileChanged() && (message instanceof IncomingPacket)) {
            UserProfile info = new UserProfile(connection.session());
            PacketReader reader = ((IncomingPacket)message).reader();
            int data = reader.readUShort();
            
            // 0xa401 is an intermediate reply. 0xae01 is the final one that completes the update.
            if (0xa401 == data) {
                state = 2;
            } else if (0xae01 == data) {
                state = 3;
            } else {
                return false;
            }
            
            // Any status other than 10 fails the update.
            if (10 != reader.readByte()) {
                state = -1;
                return true;
            }
            
            reader.readShort();
            info.uin = String.valueOf(reader.readInt());
            String[] name = new String[4];
            
            // Extract out the nickname, first name, last name, and email.
            for (int ii = 0; ii < 4; ++ii) {
                int size = reader.readShort();
                name[ii] = TextUtil.decodeInfoText(reader.readBytes(size), 0, size);
            }
            info.nickname = name[0];
            info.firstName = name[1];
            info.lastName = name[2];
            info.email = name[3];
            // The user is listed when this byte is 0.
            info.listed = (0 == reader.readByte());
            info.lastUpdated = Integer.toString(reader.readShort());
            info.language = (byte)reader.readByte();
            info.gender = reader.readShort();
            profile.save(info);
            
            // Only the final reply reads the trailing int, moves to state 4 and commits the
            // profile.
            if (state == 3) {
                reader.readInt();
                state = 4;
                profile.commit();
            }
            // Each reply restarts the one-minute window used by isTimedOut.
            lastUpdateTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
    
    /**
     * Gets whether we've received the requested data yet.
     *
     * @return Whether the packet has been processed.
     */
    public final boolean isComplete() {
        if (state == 4 || isProfileChanged()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks whether this process has lasted over a minute.
     */
    public final boolean isTimedOut() {
        if (!isComplete() && (lastUpdateTime + (60 * 1000)) < System.currentTimeMillis()) {
            // On timeout the profile is still committed. State -1 then keeps this method returning
            // true.
            profile.commit();
            state = -1;
        }
        return (state == -1);
    }
}
