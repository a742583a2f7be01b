/*
 * Resolves a page URL into a real URL for one SourceConfig and reports it to a CodeCallback. run
 * starts a fetch, and the page source arrives in getCodeSuccess. There the real-URL regex and its
 * steps produce the URL, optional prefix and title rules adjust it, and the URL template, if set,
 * wraps it. Both deliver and onFailure drop the result once stopReturn is set; otherwise they post
 * the callback to the UI thread and then destroy the thread.
 */
package ZalteVik;

import app.searcher.AppBootstrap;
import app.dns.WebCodeGetter;
import app.dns.WebCodeLoader;
import app.dns.ResultInfo;
import app.dns.ErrorInfo;

import android.app.Activity;
import android.text.TextUtils;

import com.cyriro.hghkf.APPApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebPageThread extends WebCodeThread {
    public final Activity activity;
    public final SourceConfig config;
    public final String sourceUrl;
    public final CodeCallback callback;

    public WebPageThread(Activity activity, SourceConfig config, String sourceUrl, CodeCallback callback) {
        super(activity);
        this.activity = activity;
        this.config = config;
        this.sourceUrl = sourceUrl;
        this.callback = callback;
    }

    public final void notifyFailure(Exception e) {
        if (callback != null) {
            callback.onFailure(e);
        }
    }

    public final void notifySuccess(String realUrl, Object searchUrl) {
        if (callback == null) {
            return;
        }
        if (realUrl.lastIndexOf("/") < realUrl.lastIndexOf(".")) {
            if (!activity.getApplication().getClass().equals(APPApplication.class)) {
                realUrl = realUrl.substring(0, realUrl.lastIndexOf("."));
            }
        }
        callback.onSuccess(realUrl, searchUrl);
    }

    public void deliver(String realUrl, Object searchUrl) {
        if (isStopReturn()) {
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> notifySuccess(realUrl, searchUrl));
        }
        // onDestroy runs even when activity is null, so the thread unregisters after a delivery.
        onDestroy();
    }

    @Override
    public void eventStart(WebCodeGetter webCodeGetter) {
        // The same wait value feeds both the direct fetch and the loader.
        int waitSecond = config.getWaitSeconds("realWait");
        String sName = config.getSiteName();
        // These two site names load through a WebCodeLoader created on the UI thread. All others
        // fetch directly in NetReturn mode.
        if (!TextUtils.isEmpty(sName) && (sName.equals("WebPage2") || sName.equals("MacCMS2"))) {
            activity.runOnUiThread(() -> launchLoader(waitSecond));
        } else {
            webCodeGetter.fetch(0, sourceUrl, WebCodeGetter.FetchPolicy.NetReturn, null, waitSecond);
        }

    }

    @Override
    public void getCodeFailure(ErrorInfo errorInfo) {
        // Any fetch error is reported as the same NullPointerException.
        onFailure(new NullPointerException("realUrl = null"));
    }

    @Override
    public void getCodeSuccess(ResultInfo resultInfo) {
        String realUrl;
        String prefix = null;
        String searchUrl;
        String input = resultInfo.getSource();
        ExtractRule rule = config.getRealUrlRule();
        if (rule != null && !TextUtils.isEmpty(rule.getPattern())) {
            Matcher m = Pattern.compile(rule.getPattern()).matcher(input);
            if (m.find()) {
                // Takes the last capture group, or the whole match when the pattern has no groups.
                String output = m.group(m.groupCount());
                realUrl = ExtractRule.applySteps(output, rule.getSteps());

                ExtractRule prefixRule = config.getPrefixRule();
                if (prefixRule != null) {
                    m = Pattern.compile(prefixRule.getPattern()).matcher(input);
                    if (m.find()) {
                        output = m.group(m.groupCount());
                        prefix = ExtractRule.applySteps(output, prefixRule.getSteps());
                    }
                }
                // searchUrl defaults to the configured search URL and is passed to the callback as
                // its tag; a matching title rule replaces it.
                searchUrl = config.getSearchUrl();
                ExtractRule titleRule = config.getTitleRule();
                if (titleRule != null) {
                    m = Pattern.compile(titleRule.getPattern()).matcher(input);
                    if (m.find()) {
                        output = m.group(m.groupCount());
                        searchUrl = ExtractRule.applySteps(output, titleRule.getSteps());
                    }
                }

                // The prefix is prepended only after its own steps have run, so the steps on the
                // real URL never see it.
                if (prefix != null) {
                    realUrl = prefix + realUrl;
                }

                if (config.getUrlTemplate() == null) {
                    deliver(realUrl, searchUrl);
                } else {
                    // realUrl is quoted before use as a replaceAll replacement, so any "$" or "\"
                    // in it is kept literally.
                    realUrl = AppBootstrap.expandPlaceholders(activity, config.getUrlTemplate().replaceAll("\\{RealUrlOrId\\}", Matcher.quoteReplacement(realUrl)));
                    realUrl = AppBootstrap.resolveRequestUrl(resultInfo.getMessage(), realUrl);
                    deliver(realUrl, searchUrl);
                }

            } else {
                onFailure(new NullPointerException("未匹配到真实链接！"));
            }
        } else {
            onFailure(new NullPointerException("realUrlRegex 未配置"));
        }
    }

    /**
     * eventStart calls this on the UI thread; the loader is given this thread and the page URL.
     */
    public final void launchLoader(int waitSecond) {
        new WebCodeLoader(activity, this, 0, sourceUrl, null, waitSecond);
    }

    /**
     * Mirrors deliver: a stop wins, the callback goes to the UI thread, then the thread
     * unregisters and is interrupted.
     */
    public void onFailure(Exception e) {
        if (isStopReturn()) {
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> notifyFailure(e));
        }
        onDestroy();
    }
}
