package app.remote;

import DorveLix.ServerConfig;

import android.content.Context;

import app.config.ArrayCallback;
import app.config.ObjectCallback;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's remote config: the JSON document of the server picked in Settings
 * (ServerConfig.getActiveServerUrl()), fetched through WebCodeGetter. Each caller asks for one named
 * part of it (renew, popup, setting, subscribe, home, inform, forbid, fast, activity ...) and gets
 * it on the main thread as a JSONObject or a JSONArray, or the reason it failed.
 */
public class ConfigManager {

    private static ConfigManager instance;

    private final WebCodeGetter getter;

    public ConfigManager(Context context) {
        getter = new WebCodeGetter(this, context.getApplicationContext());
        EventBus.getDefault().register(this);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    /** Asks the server; the saved copy answers only when the device is offline. */
    public void loadConfig(String name, ObjectCallback callback) {
        request(name, false, callback);
    }

    /** With useCache the saved copy answers and the server is asked only when there is none. */
    public void loadConfig(String name, boolean useCache, ObjectCallback callback) {
        request(name, useCache, callback);
    }

    public void loadConfig(String name, boolean useCache, ArrayCallback callback) {
        request(name, useCache, callback);
    }

    public void request(String name, boolean useCache, Object callback) {
        WebCodeGetter.FetchPolicy policy = useCache ? WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst
                : WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn;
        getter.fetch(0, ServerConfig.getActiveServerUrl(), policy, new Object[]{name, callback}, 0);
    }

    /** Pending answers are dropped; the next getInstance starts a new manager. */
    public void release() {
        synchronized (ConfigManager.class) {
            if (instance == this) instance = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo info) {
        if (info.getTag() != this) return;
        Object[] request = (Object[]) info.getData();
        String name = (String) request[0];
        Object value;
        try {
            value = new JSONObject(info.getSource()).opt(name);
        } catch (JSONException e) {
            fail(request[1], "config is not JSON: " + e.getMessage());
            return;
        }
        if (request[1] instanceof ObjectCallback && value instanceof JSONObject) {
            ((ObjectCallback) request[1]).onSuccess(value);
        } else if (request[1] instanceof ArrayCallback && value instanceof JSONArray) {
            ((ArrayCallback) request[1]).onSuccess(value);
        } else {
            fail(request[1], "no config " + name);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo info) {
        if (info.getTag() != this) return;
        fail(((Object[]) info.getData())[1], String.valueOf(info.getError().getMessage()));
    }

    public static void fail(Object callback, String error) {
        if (callback instanceof ObjectCallback) {
            ((ObjectCallback) callback).onFailure(error);
        } else {
            ((ArrayCallback) callback).onFailure(error);
        }
    }
}
