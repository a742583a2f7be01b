/*
 * Resolves the js and jar folders under the app's internal files dir and writes byte arrays to
 * files. Init.init must have run first, since both folders come from the stored application
 * context.
 */
package com.github.ralmelia.utils;

import com.github.ralmelia.Init;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Folders of the spider host under the app's files dir. */
public final class Path {

    private Path() {
    }

    public static File js() {
        File dir = new File(Init.context().getFilesDir(), "js");
        // The result of mkdirs is ignored: it is false both when the folder already exists and
        // when creating it fails.
        dir.mkdirs();
        return dir;
    }

    public static File jar() {
        File dir = new File(Init.context().getFilesDir(), "jar");
        dir.mkdirs();
        return dir;
    }

    /**
     * An existing file is truncated, not appended to, and the stream is closed even when write
     * throws.
     */
    public static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
