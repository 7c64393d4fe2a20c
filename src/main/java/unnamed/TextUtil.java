package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Converts text to and from the bytes of the protocol.
 * 
 */
public final class TextUtil {

    /**
     * Decodes a slice of UTF-8 bytes.
     *
     * @param bytes The bytes.
     * @param offset Where the text starts.
     * @param length How many bytes it takes.
     * @return The text.
     */
    public static String decodeSlice(byte[] bytes, int offset, int length) {
        try {
            // Where UTF-8 is not supported, the platform's default charset is used instead.
            return new String(bytes, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return new String(bytes, offset, length);
        }
    }

    /**
     * Decodes UTF-8 bytes.
     *
     * @param bytes The bytes.
     * @return The text.
     */
    public static String decodeText(byte[] bytes) {
        return decodeSlice(bytes, 0, bytes.length);
    }

    /**
     * Decodes a meta string, dropping its trailing 0.
     *
     * @param bytes The bytes.
     * @param offset Where the text starts.
     * @param length How many bytes it takes, the 0 included.
     * @return The text.
     */
    public static String decodeInfoText(byte[] bytes, int offset, int length) {
        // Only one trailing 0 is dropped, and a length of 0 gives "". For example, "Bob" followed
        // by 0 with length 4 gives "Bob".
        if (0 < length && 0 == bytes[offset + length - 1]) {
            --length;
        }
        return decodeSlice(bytes, offset, length);
    }

    /**
     * Encodes text as UTF-8 bytes.
     *
     * @param text The text.
     * @return The bytes.
     */
    public static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return text.getBytes();
        }
    }

    /**
     * Encodes text as ASCII bytes.
     *
     * @param text The text.
     * @return The bytes, one for each character.
     */
    public static byte[] encodeAscii(String text) {
        byte[] bytes = new byte[text.length()];

        for (int ii = 0; ii < bytes.length; ++ii) {
            bytes[ii] = (byte)text.charAt(ii);
        }
        return bytes;
    }

    /**
     * Whether the text is null or only spaces.
     *
     * @param text The text.
     * @return true if there is nothing to show.
     */
    public static boolean isBlank(String text) {
        // trim drops every character up to a space, so a text of tabs or newlines also counts as
        // blank.
        return null == text || 0 == text.trim().length();
    }

    /**
     * Trims the text, turning null into "".
     *
     * @param text The text.
     * @return The trimmed text.
     */
    public static String normalize(String text) {
        return (null == text)? "": text.trim();
    }
}
