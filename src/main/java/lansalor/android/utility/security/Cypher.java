package lansalor.android.utility.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cypher {

    public static String encryptSHA1(String message) {
        try {
            // Hashes the platform default charset bytes, so the same text can hash differently on
            // platforms with another default.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(message.getBytes());
            String hashText = "";
            for (byte b : md.digest()) {
                // Each byte becomes two lowercase hex digits, giving a 40-character string for
                // SHA-1's 20 bytes.
                hashText = String.format("%s%02x", hashText, b);
            }
            return hashText;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
