/*
 * Static shortcut that MD5-hashes bytes to hex through a fresh HexDigest.
 */
package app.crypto;

public abstract class Md5Util {
    public static String md5Hex(byte[] data, boolean toUpperCase) {
        HexDigest digest = new HexDigest();
        return digest.md5Hex(data, toUpperCase);
    }
}
