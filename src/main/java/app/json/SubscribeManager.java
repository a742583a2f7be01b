package app.json;

import android.content.Context;

import app.config.ArrayCallback;
import app.config.ObjectCallback;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import app.prefs.XmlPreferences;
import app.remote.ConfigManager;

import com.cyriro.hghkf.Utils.TvBoxConverter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the subscriptions, section by section (searchConfig, searchManager, analysisApi,
 * videoManager, televisionList, fastVideoList ...). Each usable subscription of prefs "subscribe"
 * (subscribeInfo) is fetched from its url through WebCodeGetter, whose file cache keeps it; a
 * section joins the parts of all subscriptions in their order (a TVBox subscription's sources become
 * its searchConfig), and the user's customData is merged over it as the subscription editor shows
 * it. Answers come on the main thread.
 */
public class SubscribeManager {

    private static SubscribeManager instance;

    private final Context context;
    private final WebCodeGetter getter;
    private final Map<String, String> contents = new LinkedHashMap<>();
    private final Map<String, JSONObject> entries = new LinkedHashMap<>();
    private final List<Object[]> waiting = new ArrayList<>();
    /** Subscriptions still being fetched; -1 before the first load. */
    private int loading = -1;
    /** Answers of an earlier load that arrive after a reinitialize are dropped. */
    private int generation;

    public SubscribeManager(Context context) {
        this.context = context.getApplicationContext();
        getter = new WebCodeGetter(this, this.context);
        EventBus.getDefault().register(this);
    }

    public static synchronized SubscribeManager getInstance(Context context) {
        if (instance == null) {
            instance = new SubscribeManager(context);
        }
        return instance;
    }

    public void subscribe(String name, ObjectCallback callback) {
        request(name, callback);
    }

    public void subscribe(String name, ArrayCallback callback) {
        request(name, callback);
    }

    public void request(String name, Object callback) {
        waiting.add(new Object[]{name, callback});
        if (loading == -1) {
            load(false);
        } else if (loading == 0) {
            answer();
        }
    }

    /** Loads the subscriptions again (after they changed); fromNetwork asks their servers first. */
    public void reinitialize(boolean fromNetwork) {
        load(fromNetwork);
    }

    public void release() {
        synchronized (SubscribeManager.class) {
            if (instance == this) instance = null;
        }
        waiting.clear();
        EventBus.getDefault().unregister(this);
    }

    public void load(boolean fromNetwork) {
        contents.clear();
        entries.clear();
        loading = 0;
        generation++;
        try {
            JSONObject info = new JSONObject(XmlPreferences.open(context, "subscribe").getString("subscribeInfo", "{}"));
            for (Iterator<String> names = info.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject entry = info.getJSONObject(name);
                if (!entry.optBoolean("usable", true) || entry.optString("url").isEmpty()) continue;
                contents.put(name, null);
                entries.put(name, entry);
                loading++;
                getter.fetch(0, entry.optString("url"), fromNetwork ? WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalReturn
                        : WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst, new Object[]{generation, name}, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (loading == 0) answer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo info) {
        if (info.getTag() != this || (int) ((Object[]) info.getData())[0] != generation) return;
        contents.put((String) ((Object[]) info.getData())[1], info.getSource());
        if (--loading == 0) answer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo info) {
        if (info.getTag() != this || (int) ((Object[]) info.getData())[0] != generation) return;
        if (--loading == 0) answer();
    }

    public void answer() {
        List<Object[]> answering = new ArrayList<>(waiting);
        waiting.clear();
        for (Object[] request : answering) {
            Object value = section((String) request[0]);
            if (request[1] instanceof ObjectCallback && value instanceof JSONObject) {
                ((ObjectCallback) request[1]).onSuccess(value);
            } else if (request[1] instanceof ArrayCallback && value instanceof JSONArray) {
                ((ArrayCallback) request[1]).onSuccess(value);
            } else {
                ConfigManager.fail(request[1], "no subscription data " + request[0]);
            }
        }
    }

    public Object section(String name) {
        Object joined = null;
        try {
            for (Map.Entry<String, String> content : contents.entrySet()) {
                JSONObject entry = entries.get(content.getKey());
                Object part = !"tvbox".equals(entry.optString("type")) ? part(content.getValue(), name)
                        : "searchConfig".equals(name) ? tvBoxSearchConfig(content.getKey(), entry, content.getValue()) : null;
                if (part instanceof JSONArray && joined instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) part).length(); i++) ((JSONArray) joined).put(((JSONArray) part).get(i));
                } else if (part instanceof JSONObject && joined instanceof JSONObject) {
                    joined = JsonMerger.mergeObjects((JSONObject) joined, (JSONObject) part);
                } else if (joined == null && part != null) {
                    joined = part instanceof JSONArray ? new JSONArray(part.toString()) : part;
                }
            }
            Object custom = new JSONObject(XmlPreferences.open(context, "subscribe").getString("customData", "{}")).opt(name);
            if (custom instanceof JSONArray && joined instanceof JSONArray) {
                String nameKey = "televisionList".equals(name) ? "tvName" : "fastVideoList".equals(name) ? "fvName" : "configName";
                String typeKey = "televisionList".equals(name) ? "uiType" : "fastVideoList".equals(name) ? "extensions" : null;
                return JsonMerger.mergeArrays(nameKey, typeKey, (JSONArray) custom, (JSONArray) joined);
            } else if (custom instanceof JSONObject && joined instanceof JSONObject) {
                return JsonMerger.mergeObjects((JSONObject) custom, (JSONObject) joined);
            }
            return joined == null ? custom : joined;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A TVBox subscription gives searchConfig: its sources (those picked at import) as JarSources. */
    public static JSONArray tvBoxSearchConfig(String name, JSONObject entry, String content) throws JSONException {
        if (content == null) return null;
        String url = entry.optString("url");
        TvBoxConverter.ParseResult result = TvBoxConverter.parseTvBoxConfig(TvBoxConverter.decryptConfig(url, content), TvBoxConverter.getBaseUrl(url));
        if (!result.isSuccess()) return null;
        JSONArray selected = entry.optJSONArray("selectedSources");
        List<TvBoxConverter.SourceInfo> sources = new ArrayList<>();
        for (TvBoxConverter.SourceInfo source : result.sources) {
            if (selected == null || JsonMerger.contains(selected, source.name)) sources.add(source);
        }
        return TvBoxConverter.wrapSearchConfigWithParses(TvBoxConverter.buildSearchConfig(sources, name), result.parses);
    }

    public static Object part(String content, String name) {
        try {
            return content == null ? null : new JSONObject(content).opt(name);
        } catch (JSONException e) {
            return null;
        }
    }
}
