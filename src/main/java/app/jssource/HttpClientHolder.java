package app.jssource;

import android.content.Context;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Holds an OkHttpClient with a persistent cookie jar; exposed to JavaScript as _builtins. */
public class HttpClientHolder {
    public final OkHttpClient client;
    public final Context appContext;

    public HttpClientHolder(Context context) {
        appContext = context;
        PersistentCookieJar cookieJar = null;
        try {
            cookieJar = new PersistentCookieJar(
                    new SetCookieCache(),
                    new SharedPrefsCookiePersistor(context)
            );
        } catch (Throwable ignored) {
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        if (cookieJar != null) {
            builder.cookieJar(cookieJar);
        }

        client = builder.build();
    }

}
