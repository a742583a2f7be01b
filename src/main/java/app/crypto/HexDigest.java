/*
 * Computes an MD5 digest of a byte array and renders it as hex, two characters per byte, in lower
 * or upper case, with a delimiter appended after each byte.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexDigest {
    public final String toHexString(byte[] hash, String delimiter, boolean toUpperCase) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte data : hash) {
                // Masking with 0xff maps a negative byte into 0..255, so -1 becomes ff rather than
                // ffffffff.
                String raw = Integer.toHexString(0xff & data);
                if (toUpperCase) raw = raw.toUpperCase();

                // Single digits get a leading zero (10 gives a, then 0a), and the delimiter also
                // follows the last byte.
                sb.append(raw.length() == 1 ? "0" + raw : raw)
                        .append(delimiter);
            }
        } catch (Exception e) {
            Logger.trace("Security", "toHexString is error");
        }
        return sb.toString();
    }

    public String md5Hex(byte[] data, boolean toUpperCase) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data);
            byte[] hash = md.digest();
            return this.toHexString(hash, "", toUpperCase);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new RuntimeException(noSuchAlgorithmException);
        }
    }
}
