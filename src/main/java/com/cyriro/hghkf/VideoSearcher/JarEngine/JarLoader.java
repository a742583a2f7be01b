package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.content.Context;

import com.github.ralmelia.crawler.Spider;
import com.github.ralmelia.crawler.SpiderNull;
import com.github.ralmelia.net.OkHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dalvik.system.DexClassLoader;
import okhttp3.Response;

/**
 * Loads spider plug-in jars, one class loader per jar key (the md5 of its url), and keeps the
 * spiders made from them. The local proxy answers through the spider of the jar marked recent.
 */
public class JarLoader {
    private static final String SPIDER_PACKAGE = "com.github.ralmelia.spider.";
    private static JarLoader instance;

    private final Context context;
    private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<>();
    private final Map<String, Spider> spiders = new ConcurrentHashMap<>();
    private final Map<String, Spider> lastSpider = new ConcurrentHashMap<>();
    private volatile String recent;

    private JarLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JarLoader getInstance(Context context) {
        if (instance == null) {
            instance = new JarLoader(context);
        }
        return instance;
    }

    /** The spider className (the part after "csp_") of the jar at jarUrl; SpiderNull when it fails to load. */
    public Spider getSpiderSimple(String jarUrl, String className, String ext, String key) {
        String id = key + "/" + className;
        Spider spider = spiders.get(id);
        if (spider == null) {
            try {
                spider = (Spider) loader(jarUrl, key).loadClass(SPIDER_PACKAGE + className)
                        .getDeclaredConstructor().newInstance();
                spider.init(context, ext);
                spiders.put(id, spider);
            } catch (Throwable e) {
                return new SpiderNull();
            }
        }
        lastSpider.put(key, spider);
        return spider;
    }

    public void setRecent(String key) {
        recent = key;
    }

    /** What the recent jar's spider answers to a /proxy request; null when there is none. */
    public Object[] proxy(Map<String, String> params) {
        Spider spider = recent == null ? null : lastSpider.get(recent);
        return spider == null ? null : spider.proxyLocal(params);
    }

    private synchronized ClassLoader loader(String jarUrl, String key) throws IOException {
        ClassLoader loader = loaders.get(key);
        if (loader != null) {
            return loader;
        }
        File jar = new File(context.getCacheDir(), "jar/" + key + ".jar");
        if (!jar.exists()) {
            File part = new File(jar.getPath() + ".part");
            part.getParentFile().mkdirs();
            try (Response response = OkHttp.newCall(jarUrl, null).execute();
                 FileOutputStream out = new FileOutputStream(part)) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + jarUrl);
                }
                out.write(response.body().bytes());
            }
            if (!part.renameTo(jar)) {
                throw new IOException("cannot save " + jar);
            }
        }
        // Dex files loaded at run time must not be writable.
        jar.setReadOnly();
        loader = new DexClassLoader(jar.getAbsolutePath(), context.getCodeCacheDir().getAbsolutePath(),
                null, context.getClassLoader());
        loaders.put(key, loader);
        return loader;
    }
}
