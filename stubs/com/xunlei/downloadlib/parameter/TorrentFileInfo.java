// Stand-in for the Xunlei download SDK's torrent file entry (com.xunlei.downloadlib, not served by any
// registry): the fields the app reads.
package com.xunlei.downloadlib.parameter;

public class TorrentFileInfo {
    public int mFileIndex;
    public String mFileName;
}
