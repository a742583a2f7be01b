/*
 * Three maps of shared state drive the class: loaders by jar key, spiders by jar key plus api, and
 * the key of the jar used last. getSpiderSimple is the call that loads a jar and sets that
 * last-used key. So jsonExt, jsonExtMix and proxy reach a jar only after a spider from it was
 * fetched; before that the parser methods throw ClassNotFoundException and proxy returns null.
 * loadJar is synchronized, so two callers asking for one url share one loader.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.content.Context;

import com.github.ralmelia.Init;
import com.github.ralmelia.crawler.Spider;
import com.github.ralmelia.crawler.SpiderNull;
import com.github.ralmelia.net.OkHttp;
import com.github.ralmelia.utils.Path;
import com.github.ralmelia.utils.Util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dalvik.system.DexClassLoader;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Loads spider plug-in jars: each jar is fetched once into the files dir (kept while its md5, when
 * given, still matches), opened with its own class loader keyed by md5(jar url), and a source's
 * "csp_Name" api names the class com.github.ralmelia.spider.Name in it. A jar or class that fails
 * gives a SpiderNull.
 */
public class JarLoader {
    /**
     * volatile makes the double-checked locking in getInstance hand readers a fully built object
     * even though they read it without the lock.
     */
    private static volatile JarLoader instance;
    /**
     * Keyed by Util.md5 of the jar url; an entry goes in only once a loader was built, so a jar
     * that failed is tried again on the next call.
     */
    private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<>();
    /**
     * A failed class is stored as SpiderNull as well, so it is not loaded again for the same jar
     * and api.
     */
    private final Map<String, Spider> spiders = new ConcurrentHashMap<>();
    /**
     * Key of the jar whose spider was returned last; jsonExt, jsonExtMix and proxy all resolve
     * against it.
     */
    private volatile String recent;

    public static JarLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (JarLoader.class) {
                if (instance == null) {
                    // Init.init runs once before the first instance exists, so spider.init can
                    // later rely on Init.context().
                    Init.init(context);
                    instance = new JarLoader();
                }
            }
        }
        return instance;
    }

    /** Fetches and opens the jar in the background (the caller may be the UI thread). */
    public void preloadJar(String jarUrl, String md5) {
        new Thread(() -> loadJar(jarUrl, md5), "JarLoader").start();
    }

    public synchronized ClassLoader loadJar(String jarUrl, String md5) {
        String key = Util.md5(jarUrl);
        ClassLoader loader = loaders.get(key);
        if (loader != null) return loader;
        try {
            File jar = new File(Path.jar(), key + ".jar");
            // An empty or null md5 keeps any jar already on disk; a given md5 forces a fresh copy
            // when the file's hex digest differs, ignoring case.
            if (!jar.exists() || (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(fileMd5(jar)))) {
                if (jarUrl.startsWith("file://")) {
                    Path.write(jar, Files.readAllBytes(new File(jarUrl.substring(7)).toPath()));
                } else {
                    try (Response response = OkHttp.newCall(jarUrl, null).execute()) {
                        // A non-2xx reply writes nothing; the catch below turns it into a null
                        // loader and no cache entry.
                        if (!response.isSuccessful()) throw new IOException("jar download failed: " + response.code());
                        Path.write(jar, response.body().bytes());
                    }
                }
            }
            jar.setReadOnly();
            File dex = new File(Path.jar(), key);
            dex.mkdirs();
            // The parent is this class's own loader, so Spider inside the jar resolves to the same
            // type as here and the cast in getSpiderSimple holds.
            loader = new DexClassLoader(jar.getAbsolutePath(), dex.getAbsolutePath(), null, JarLoader.class.getClassLoader());
            loaders.put(key, loader);
            return loader;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public Spider getSpiderSimple(String jarUrl, String api, String ext, String md5) {
        // With jar key K and api "csp_Demo" the cache key is "Kcsp_Demo"; proxy finds it again by
        // the prefix K.
        String key = Util.md5(jarUrl) + api;
        Spider spider = spiders.get(key);
        if (spider != null) {
            setRecent(Util.md5(jarUrl));
            return spider;
        }
        try {
            ClassLoader loader = loadJar(jarUrl, md5);
            if (loader == null) return new SpiderNull();
            String name = api.startsWith("csp_") ? api.substring(4) : api;
            // The class needs a public no-argument constructor; any reflection failure falls to
            // the catch and yields SpiderNull.
            spider = (Spider) loader.loadClass("com.github.ralmelia.spider." + name).getDeclaredConstructor().newInstance();
            spider.init(Init.context(), ext);
        } catch (Throwable e) {
            e.printStackTrace();
            spider = new SpiderNull();
        }
        spiders.put(key, spider);
        setRecent(Util.md5(jarUrl));
        return spider;
    }

    public void setRecent(String jarKey) {
        recent = jarKey;
    }

    public JSONObject jsonExt(String key, LinkedHashMap<String, String> jxs, String url) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> parser = recentLoader().loadClass("com.github.ralmelia.parser." + key);
        // parse is invoked with a null target, so it must be a static method of the parser class.
        return (JSONObject) parser.getMethod("parse", LinkedHashMap.class, String.class).invoke(null, jxs, url);
    }

    public JSONObject jsonExtMix(String flag, String key, String name, LinkedHashMap<String, HashMap<String, String>> jxs, String url) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> parser = recentLoader().loadClass("com.github.ralmelia.parser." + key);
        // The arguments go in the order jxs, name, flag, url, which differs from the order of this
        // method's own parameters.
        return (JSONObject) parser.getMethod("parse", LinkedHashMap.class, String.class, String.class, String.class).invoke(null, jxs, name, flag, url);
    }

    /** Answers a local proxy request with the spiders of the most recently used jar. */
    public Object[] proxy(Map<String, String> params) throws Exception {
        for (Map.Entry<String, Spider> entry : spiders.entrySet()) {
            if (recent != null && entry.getKey().startsWith(recent)) {
                Object[] result = entry.getValue().proxyLocal(params);
                // The first spider of the recent jar that returns non-null wins; ConcurrentHashMap
                // sets no iteration order among several such spiders.
                if (result != null) return result;
            }
        }
        return null;
    }

    private ClassLoader recentLoader() throws ClassNotFoundException {
        ClassLoader loader = recent != null ? loaders.get(recent) : null;
        if (loader == null) throw new ClassNotFoundException("no spider jar loaded");
        return loader;
    }

    private static String fileMd5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // BigInteger drops leading zero bytes, so the %032x padding restores all 32 hex digits
        // before the comparison with the expected md5.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
