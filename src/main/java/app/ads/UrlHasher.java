/*
 * Derives keys from URLs and strings with MD5. buildPathKey hashes each "/" piece of a URL
 * separately, and the two MD5 helpers differ in padding and in how they fail.
 */
package app.ads;

import app.searcher.AppBootstrap;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UrlHasher {

    public static String shortKey(String input) {
        input = md5Hex(input);

        if (input.length() >= 50)
            input = input.substring(input.length() - 49);

        return input;
    }

    // 生成 URL 的 path 部分 key
    public static String buildPathKey(String url) {
        if (url.startsWith("POST:")) url = url.substring(5);
        if (url.matches("https?://.*")) url = url.replaceAll("https?://", "");

        StringBuilder keyPath = new StringBuilder();
        String[] strings = AppBootstrap.splitIfContains(url, "/");
        for (String string : strings) {
            // Each piece returned by the split becomes "/" followed by its hash.
            keyPath.append("/").append(shortKey(string));
        }

        return keyPath.toString();
    }

    /**
     * MD5加密
     * 传入参数：一个字符串
     * 返回值：十六进制 MD5 值（不补前导零），出错时返回原字符串
     */
    public static String md5Hex(String input) {

        // Without padding, a digest whose first hex digit is zero gives fewer than 32 characters,
        // so about one input in sixteen hashes differently here than in md5Padded.
        String re_md5 = input;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(input.getBytes());
            byte[] b = md.digest();

            BigInteger bigInt = new BigInteger(1, b);

            re_md5 = bigInt.toString(16);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return re_md5;
    }

    /**
     * Left-pads to 32 hex digits. Both helpers hash getBytes() in the platform default charset;
     * here a missing MD5 algorithm becomes a RuntimeException instead of a fallback.
     */
    public static String md5Padded(String input) {
        String str = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(input.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            str = bigInt.toString(16);

            while (str.length() < 32) str = "0" + str;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return str;
    }
}
