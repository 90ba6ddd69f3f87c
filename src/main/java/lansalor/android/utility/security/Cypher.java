package lansalor.android.utility.security;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Cypher {

    public static String encryptSHA1(String message) {
        try {
            // Hashes the platform default charset bytes, so the same text can hash differently on
            // platforms with another default.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(message.getBytes());
            // Each byte becomes two lowercase hex digits, giving a 40-character string for
            // SHA-1's 20 bytes.
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hashes a password with PBKDF2 and a random salt; the result is the salt's 32 hex digits
     * followed by the hash's, hex only like a SHA-1 digest.
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, toHex(salt));
    }

    /**
     * Checks a password against hashPassword's result, or against a SHA-1 digest (40 hex digits)
     * stored before passwords were salted.
     */
    public static boolean checkPassword(String password, String hash) {
        if (hash.length() == 40) {
            return hash.equals(encryptSHA1(password));
        }
        return hash.length() > 32 && hash.equals(hashPassword(password, hash.substring(0, 32)));
    }

    private static String hashPassword(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(Charset.forName("UTF-8")), 10000, 256);
            return salt + toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
