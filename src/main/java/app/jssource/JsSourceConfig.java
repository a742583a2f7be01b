/*
 * Holds one JS source's downloaded script, its options and its search keyword on top of the
 * inherited book info, and owns the engine that runs that script. setScript stores the script;
 * initEngine then builds a QuickJsSpider when QuickJsSpider.hasModuleSyntax accepts the script and
 * load succeeds, and otherwise builds a RhinoEngine that evaluates the script with the options.
 * invokeScript and hasScriptFunction route to whichever engine is ready, checking QuickJS first.
 * shutdown releases both engines and clears the flag, so the next initEngine starts over; only
 * initEngine is synchronized.
 */
package app.jssource;

import ZalteVik.BookInfo;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * JS源配置类
 *
 * <p>持有 JS 脚本与引擎（优先 QuickJS，回退 Rhino），
 * 供搜索和播放阶段调用 JS 函数。</p>
 */
public class JsSourceConfig extends BookInfo {

    public final String apiUrl; // api地址

    public final JSONObject options;
    /** JS 脚本内容（下载后填充，供 RhinoEngine / QuickJS 使用） */
    public String script;
    public final String keyword;

    /** JS 引擎实例 */
    public QuickJsSpider quickJsEngine;
    public RhinoEngine rhinoEngine;
    public boolean useQuickJs = false;
    public boolean scriptLoaded = false;


    public JsSourceConfig(String siteName,
                          String siteUrl,
                          String manName,
                          String baseUrl,
                          String apiUrl,
                          JSONObject jsOptions,
                          String keyword
    ) {
        super(siteName,siteUrl,manName, baseUrl);
        this.apiUrl = apiUrl;
        // A null options object is replaced by an empty one, so options.toString() for QuickJS and
        // evaluateScript for Rhino always get a non-null value.
        this.options = jsOptions == null ? new JSONObject() : jsOptions;
        this.keyword = keyword;
    }


    /**
     * 执行 JS 脚本函数（优先使用 QuickJS，回退到 Rhino）
     */
    public String invokeScript(String functionName, Object... args) {
        // Returns "" when neither engine is ready, which runSearch and resolvePlayUrl treat the
        // same as an empty script result, that is, as a failure.
        if (useQuickJs && quickJsEngine != null) {
            return quickJsEngine.invoke(functionName, args);
        }
        if (rhinoEngine != null && rhinoEngine.isInitialized()) {
            return rhinoEngine.callFunction(functionName, args);
        }
        return "";
    }
    /**
     * 清理引擎资源
     */
    public void shutdown() {
        // Each engine is released and nulled, and useQuickJs is cleared, so the early returns in
        // initEngine no longer fire and a later call builds a fresh engine.
        if (quickJsEngine != null) { quickJsEngine.release(); quickJsEngine = null; }
        if (rhinoEngine != null) { rhinoEngine.reset(); rhinoEngine = null; }
        useQuickJs = false;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean hasUsableScript() {
        return scriptLoaded && !TextUtils.isEmpty(script);
    }

    /** 初始化 JS 引擎（优先 QuickJS，回退 Rhino） — 加载脚本并完成初始化 */
    public synchronized boolean initEngine(Context context) {
        // Both checks return early once an engine is ready, so search and play can each call this
        // on the same config without reloading the script.
        if (useQuickJs && quickJsEngine != null) return true;
        if (rhinoEngine != null && rhinoEngine.isInitialized()) return true;
        if (!scriptLoaded && !hasUsableScript()) return false;

        if (QuickJsSpider.hasModuleSyntax(script)) {
            quickJsEngine = new QuickJsSpider();
            // useQuickJs takes the result of load, so a failed load leaves it false.
            useQuickJs = quickJsEngine.load(context, apiUrl, script, options.toString());
            if (useQuickJs) {
                new StringBuilder().append("QuickJS engine initialized for: ").append(getSiteUrl());
                return true;
            }
            // The failed QuickJS instance is dropped and control falls through to Rhino, so a
            // module-syntax script still gets a second attempt.
            quickJsEngine = null;
        }

        // Fallback to Rhino
        try {
            rhinoEngine = new RhinoEngine(context);
            rhinoEngine.initialize();
            rhinoEngine.evaluateScript(script, options);
            useQuickJs = false;
            new StringBuilder().append("Rhino JS engine initialized for: ").append(getSiteUrl());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasScriptFunction(String functionName) {
        if (useQuickJs && quickJsEngine != null) {
            // With QuickJS active, the function check is isLoaded(functionName); Rhino instead
            // needs an initialized engine that reports the function.
            return quickJsEngine.isLoaded(functionName);
        }
        return rhinoEngine != null && rhinoEngine.isInitialized() && rhinoEngine.hasFunction(functionName);
    }

    public void setScript(String script) {
        this.script = script;
        // scriptLoaded becomes true only for a non-null, non-empty script, so passing null or ""
        // marks the config as having no script.
        this.scriptLoaded = !TextUtils.isEmpty(script);
    }
}
