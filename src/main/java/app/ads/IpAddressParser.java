/*
 * Builds InetAddress objects for one hostname from a ";"-separated list of dotted IPv4 strings,
 * packing each into an int and then into four bytes.
 */
package app.ads;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.LinkedList;

public class IpAddressParser {

    /**
     * Returns null for empty input; entries without exactly four dot-separated parts, or that fail
     * to parse, are dropped silently, so the list may be empty.
     */
    public static LinkedList parseAddresses(final String hostname, final String input) {

        if (TextUtils.isEmpty(input)) return null;

        final LinkedList result = new LinkedList();

        for (String ip : input.split(";")) {
            ip = ip.trim();
            if (ip.split("\\.").length == 4) {
                try {
                    int i = toInt(ip);
                    byte[] bytes = toBytes(i);
                    result.add(InetAddress.getByAddress(hostname, bytes));
                } catch (final Exception ignored) {
                }
            }
        }

        return result;
    }

    public static byte[] toBytes(int i) {
        byte[] result = new byte[4];

        result[3] = (byte) (i & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[0] = (byte) ((i >> 24) & 0xFF);

        return result;
    }

    public static int toInt(String ipv4) {

        String[] ips = ipv4.split("\\.");

        int res = 0;
        int bitCount = 3;
        for (int i = 0; i < 4; i++) {

            int j = Integer.parseInt(ips[i]);
            if (j > 255) throw new NumberFormatException("Octet out of range: " + ips[i]);
            res = res | (j << (8 * bitCount));

            bitCount--;
        }

        return res;
    }

}
