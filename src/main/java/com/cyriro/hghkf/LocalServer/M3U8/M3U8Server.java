/*
 * Serves files under saveFile over HTTP on port 5555 of every interface, treating each request URI
 * as an absolute file path. Existing playlists, keys and segments are streamed as they are. A
 * missing playlist is fetched through the cacher and rewritten to bare segment names. A missing
 * segment is requested from the cacher. While downloads run, the request thread spins on cacher
 * state or on a .son marker file.
 */
package com.cyriro.hghkf.LocalServer.M3U8;

import android.text.TextUtils;

import com.cyriro.hghkf.LocalServer.NanoHTTPD.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class M3U8Server extends NanoHTTPD {
    private static final String TAG = "M3U8Server";
    /**
     * Remote playlist URL that the cacher resolves to the real playlist.
     */
    private String url;
    private File saveFile;
    private M3U8Cacher cacher;

    public M3U8Server(String url, File saveFile, M3U8Cacher cacher) {
        super("0.0.0.0", 5555);
        this.url = url;
        this.saveFile = saveFile;
        this.cacher = cacher;
    }

    private Response fileExists(IHTTPSession session, File playFile, String mimeType) {
        try {
            InputStream fis = new FileInputStream(playFile);

            // available() on a freshly opened FileInputStream gives the remaining file size, which
            // is sent as the fixed Content-Length.
            return newFixedLengthResponse(
                    Response.Status.OK, mimeType, fis, fis.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response404(session);
    }

    public Response fileNotExists(IHTTPSession session, File playFile) {
        if (playFile.getAbsolutePath().endsWith(".m3u8")) {
            try {
                // All three cacher calls must succeed; a NullPointerException or IOException from
                // any of them gives a 404.
                String realPlayUrl = cacher.getRealM3U8Url(url);
                String realM3U8Code = cacher.getM3U8Code(realPlayUrl);
                cacher.getAndSaveKey();

                // Strips an http or https scheme and everything up to the last slash on that line,
                // so a full segment or key URL keeps only its file name.
                realM3U8Code = realM3U8Code.replaceAll("http(s)?://(.*/)*", "");
                // Then removes the span from the first to the last slash on a line, so a rooted
                // path such as /a/b/seg.ts becomes seg.ts.
                realM3U8Code = realM3U8Code.replaceAll("(/.*)*/", "");

                return newFixedLengthResponse(Response.Status.OK,
                        "application/vnd.apple.mpegurl", realM3U8Code);
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
                return response404(session);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (playFile.getAbsolutePath().endsWith(".ts")) {
            String tsFileName = playFile.getAbsolutePath()
                    .substring(playFile.getAbsolutePath().lastIndexOf("/") + 1);

            // If this segment is already downloading, wait for that download to end, then serve
            // the file, or return 404 if it is not on disk.
            if (cacher.theTsIsDownloading(tsFileName)) {
                while (cacher.theTsIsDownloading(tsFileName)) {
                    // just waiting
                }
                if (playFile.exists()) {
                    return fileExists(session, playFile, "video/mp2t");
                } else {
                    return response404(session);
                }
            }

            // Otherwise ask the cacher to seek to this segment, and spin until it reports its
            // first task finished before checking the file.
            cacher.seekTo(tsFileName, false);
            while (!cacher.firstTaskIsFinish()) {
                // just waiting
            }

            if (playFile.exists()) {
                return fileExists(session, playFile, "video/mp2t");
            }
        }

        return response404(session);
    }

    public String getLocalUrl() {
        // The path is saveFile's absolute path plus local.m3u8, so requests to this URL pass the
        // contains check in serve.
        return "http://127.0.0.1:" + "5555" + saveFile.getAbsolutePath() + "/local.m3u8";
    }

    private boolean isInsideSaveDir(File file) {
        try {
            String base = saveFile.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Compares canonical paths, so .. segments or links that resolve outside saveFile are
            // rejected. The added separator stops a sibling directory sharing the name prefix from
            // matching.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public Response response404(IHTTPSession session) {
        String res404 = "404 " + TextUtils.htmlEncode(session.getUri()) + " not find";
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html",
                "<!DOCTYPE html>" +
                        "<html>" +
                        "<body>" +
                        res404 +
                        "</body>" +
                        "</html>\n");
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getUri().contains(saveFile.getAbsolutePath())) {
            // The URI itself is used as a file-system path.
            File playFile = new File(session.getUri());

            if (!isInsideSaveDir(playFile)) {
                return response404(session);
            }

            if (!playFile.exists()) {
                return fileNotExists(session, playFile);
            } else {
                if (session.getUri().endsWith(".ts")) {
                    // A .son file beside the segment marks a download in progress; streaming waits
                    // until that file no longer exists.
                    File downloadTempSon = new File(playFile.getAbsolutePath() + ".son");

                    if (downloadTempSon.exists()) {
                        // wait until the download temp file is gone
                        while (downloadTempSon.exists()) {
                            // just waiting
                        }
                    }
                    return fileExists(session, playFile, "video/mp2t");
                }

                // Existing files with any other extension fall through to the 404 below.
                if (session.getUri().endsWith(".key")) {
                    return fileExists(session, playFile, "application/octet-stream");
                } else if (session.getUri().endsWith(".m3u8")) {
                    return fileExists(session, playFile, "application/vnd.apple.mpegurl");
                }
            }
        }

        return response404(session);
    }
}
