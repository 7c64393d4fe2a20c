package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 hashes of the challenge login.
 * 
 */
public class Md5Digester {

    /**
     * Hashes the given bytes.
     *
     * @param input The bytes to hash.
     * @return The 16-byte MD5 hash.
     */
    public byte[] hash(byte[] input) {
        try {
            // Each call gets a new MessageDigest, so threads share no state. Every Java platform
            // must provide MD5.
            return MessageDigest.getInstance("MD5").digest(input);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("MD5 is not available");
        }
    }
}
