/*
 * Runs a script through the QuickJS spider loader: load writes the source to a file named by the
 * MD5 of key, loads a Spider from that file's URL and calls init with ext, invoke routes search,
 * detail and play calls to it, and release destroys it and clears modules. The spider field is the
 * shared state, so invoke returns "" until load succeeds and again after release. hasModuleSyntax
 * is a plain text check on the source.
 */
package app.jssource;

import android.content.Context;
import android.text.TextUtils;

import com.fongmi.quickjs.crawler.Loader;
import com.fongmi.quickjs.utils.Module;
import com.github.ralmelia.crawler.Spider;
import com.github.ralmelia.utils.Path;
import com.github.ralmelia.utils.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public class QuickJsSpider {
    public Spider spider;
    public String scriptUrl;

    /**
     * Returns true if the JS source looks like a QuickJS-style spider
     * (module imports from js/ or a __jsEvalReturn entry point).
     */
    public static boolean hasModuleSyntax(String js) {
        // Plain substring tests, so a match inside a comment or string literal also counts.
        if (TextUtils.isEmpty(js)) return false;
        return js.contains("__jsEvalReturn")
                || js.contains("import req from")
                || js.contains("from 'js/") || js.contains("from \"js/");
    }

    public boolean load(Context context, String key, String js, String ext) {
        try {
            // The same key gives the same file name, so reloading a key overwrites its earlier
            // script file.
            File script = new File(Path.js(), Util.md5(key) + ".js");
            Path.write(script, js.getBytes(StandardCharsets.UTF_8));
            scriptUrl = "file://" + script.getAbsolutePath();
            spider = new Loader().spider(scriptUrl, null);
            spider.init(context, ext == null ? "" : ext);
            return true;
        } catch (Throwable t) {
            // Any failure, including one thrown by init, destroys a partly built spider and clears
            // modules before returning false.
            release();
            return false;
        }
    }

    public boolean isLoaded(String key) {
        return spider != null;
    }

    public String invoke(String action, Object... args) {
        if (spider == null) return "";
        try {
            switch (action) {
                case "search":
                    // With two or more args, args[1] is passed as the extra argument; calling with
                    // no args throws ArrayIndexOutOfBoundsException, caught below as "".
                    return args.length >= 2
                            ? spider.searchContent(String.valueOf(args[0]), false, String.valueOf(args[1]))
                            : spider.searchContent(String.valueOf(args[0]), false);
                case "detail":
                    return spider.detailContent(Collections.singletonList(String.valueOf(args[0])));
                case "play":
                    // play needs two arguments and passes an empty list as the third.
                    return args.length >= 2
                            ? spider.playerContent(String.valueOf(args[0]), String.valueOf(args[1]), new ArrayList<>())
                            : "";
            }
        } catch (Throwable t) {
            // call failed; fall through to empty result
        }
        return "";
    }

    public void release() {
        if (spider != null) {
            try {
                spider.destroy();
            } catch (Exception ignored) {
            }
            spider = null;
        }
        // Runs even when no spider is loaded.
        Module.get().clear();
    }
}
