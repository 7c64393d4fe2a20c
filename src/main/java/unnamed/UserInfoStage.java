package unnamed;

/**
 * Requests a buddy's info and reads the replies.
 * 
 */
public final class UserInfoStage extends Stage {

    /** The different information fields. */
    private UserProfile userInfo;

    /** Last time a request was sent out. */
    private long lastRequestTime;
    
    /** The number of info replies read so far. */
    private int updateCount = 0;
    
    /** The buddy whose info we're requesting. */
    private ContactGroup contact;
    
    /**
     * Constructs a buddy information updater.
     *
     * @param info The contact's user information storage.
     * @param buddy The buddy or group entry to update.
     */
    public UserInfoStage(UserProfile info, ContactGroup buddy) {
        contact = buddy;
        userInfo = info;
        // The contact's name becomes the uin. start parses it as a long, so a non-numeric name
        // throws NumberFormatException there.
        userInfo.uin = contact.getName();
    }
    
    /**
     * Sends the buddy information request.
     */
    public final void start() {
        PacketWriter writer = new PacketWriter();
        writer.writeWord(0x04b2);
        writer.writeDword(Long.parseLong(userInfo.uin));
        // Sends 0x04b2 and the uin under command 0x07d0. process accepts only replies with command
        // 0x07da.
        send(new SnacRequest(connection.session().screenName, 0x07d0, new byte[0], writer.toBytes()));
        lastRequestTime = System.currentTimeMillis();
    }
    
    /**
     * Reads a number-prefixed string from the packet.
     *
     * @param reader The reader to take the string from.
     * @return The next string, in order.
     */
    private static String readString(PacketReader reader) {
        String result = "";
        // The count is a signed short. A count of 0 gives "" without reading any bytes.
        int count = reader.readShort();
        
        if (0 != count) {
            byte[] temporary = reader.readBytes(count);
            result = TextUtil.decodeInfoText(temporary, 0, temporary.length);
        }
        return result;
    }
    
    /**
     * Reads the buddy info data.
     * 
     * @param packet The incoming packet.
     * @return Whether the packet was handled.
     */
    public final boolean process(Packet packet) {
        boolean handled = false;
        
        // See if it was the buddy info response.
        if (packet instanceof IncomingPacket) {
            IncomingPacket rawPacket = (IncomingPacket)packet;
            
            if (0x07da != rawPacket.getCommand()) {
                return false;
            }
            PacketReader reader = rawPacket.reader();
            
            try {
                // The reply type comes first, followed by one byte that is skipped.
                int type = reader.readShort();
                reader.readByte();
                
                switch (type) {
                    case 0xc8: //200
                        userInfo.nickname = readString(reader);
                        userInfo.firstName = readString(reader);
                        userInfo.lastName = readString(reader);
                        userInfo.email = readString(reader);
                        userInfo.homePhone = readString(reader);
                        userInfo.homeAddress = readString(reader);
                        userInfo.city = readString(reader);
                        userInfo.state = readString(reader);
                        userInfo.zip = readString(reader);
                        userInfo.country = readString(reader);
                        // Each handled reply adds one, and isComplete needs five.
                        ++updateCount;
                        handled = true;
                        break;
                    
                    case 0xd2: //210
                        userInfo.company = readString(reader);
                        userInfo.department = readString(reader);
                        userInfo.title = readString(reader);
                        userInfo.companyAddress = readString(reader);
                        userInfo.companyCity = readString(reader);
                        readString(reader);
                        // One string and one short sit between city and state. They are read only
                        // to keep the position.
                        reader.readShort();
                        userInfo.companyState = readString(reader);
                        userInfo.companyZip = readString(reader);
                        userInfo.companyCountry = readString(reader);
                        ++updateCount;
                        handled = true;
                        break;
                    
                    case 0xdc: //220
                        userInfo.gender = reader.readShort();
                        userInfo.language = (byte)reader.readByte();
                        userInfo.homepage = readString(reader);
                        int buildNumber = reader.readShort();
                        int buildMinor = reader.readByte();
                        int buildMajor = reader.readByte();
                        // For example build 1234, minor 5 and major 2 give "2.05.1234". Build 0
                        // gives null.
                        userInfo.buildVersion = (0 != buildNumber)?
                            (buildMajor + "." + ((buildMinor < 10)? "0" : "") +
                            buildMinor + "." + buildNumber): null;
                        ++updateCount;
                        handled = true;
                        break;
                    
                    case 0xe6: //230
                        userInfo.notes = readString(reader);
                        ++updateCount;
                        handled = true;
                        break;
                    
                    case 0xf0: //240
                        StringBuffer interests = new StringBuffer();
                        // The count is one byte, and each interest has a short before its string.
                        // Blank interests are left out of the comma-separated list.
                        int interestCount = reader.readByte();
                    
                        for (int ii = 0; ii < interestCount; ++ii) {
                            reader.readShort();
                            String interest = readString(reader).trim();
                            
                            if (0 != interest.length()) {
                                if (0 != interests.length()) {
                                    interests.append(", ");
                                }
                                interests.append(interest);
                            }
                        }
                        userInfo.interests = interests.toString();
                        ++updateCount;
                        handled = true;
                        break;
                        
                    default: break;
                }
            } catch (Exception exception) {
                return false;
            }
            
            // Runs for every 0x07da packet that reads whole, including types the switch ignores.
            userInfo.commit();
            userInfo.flush();
        }
        return handled;
    }
    
    /**
     * Returns whether we've gotten the required information for this buddy
     * yet.
     *
     * @return Whether the buddy's information is complete.
     */
    public final boolean isComplete() {
        boolean isComplete = false;
        
        // Counts replies, not types, so five replies of the same type also complete the stage.
        if (updateCount >= 5) {
            isComplete = true;
        }
        return isComplete;
    }
    
    /**
     * Returns whether more than ten seconds have passed since the request.
     *
     * @return Whether we timed out.
     */
    public final boolean isTimedOut() {
        boolean timedOut = false;
        
        // Counts from start only. Replies do not extend the ten seconds.
        if ((lastRequestTime + (10 * 1000)) < System.currentTimeMillis()) {
            timedOut = true;
        }
        return timedOut;
    }
}
