package com.cyriro.hghkf.Widget.ThunderServer;

/** Tells the links that only the Xunlei (Thunder) downloader opens from ordinary web links. */
public class ThunderLinkChecker {

    /** magnet:, thunder://, ed2k:// and ftp:// links and .torrent files; null is not one. */
    public static boolean isThunderLink(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith("magnet:") || lower.startsWith("thunder://") || lower.startsWith("ed2k://")
                || lower.startsWith("ftp://") || lower.endsWith(".torrent");
    }
}
