/*
 * Fetches the page named by tag, extracts a redirect URL from its HTML, and reports it through the
 * callback on the UI thread. eventStart must run first, since it stores the handler that the
 * refetch in getCodeSuccess reuses. Each fetch ends in getCodeSuccess or getCodeFailure, and every
 * outcome except an empty page goes to deliverSuccess or onFailure, which both call onDestroy
 * after posting.
 */
package BriveRo;

import ZalteVik.CodeCallback;
import app.searcher.AppBootstrap;
import ZalteVik.WebCodeThread;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

/**
 * 嗅探任务
 */
public class SniffTask extends WebCodeThread {
    public final String tag;
    public final AppBootstrap activity;
    public WebCodeGetter eventHandler;
    public final CodeCallback callback;

    public SniffTask(String id, AppBootstrap activity, CodeCallback callback) {
        super(activity.getAppContext());
        this.tag = id;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void eventStart(WebCodeGetter handler) {
        eventHandler = handler;
        eventHandler.getWebCodeFromUrlWithPolicy(tag, WebCodeGetter.FetchPolicy.NetReturn);
    }

    @Override
    public void getCodeFailure(ErrorInfo errorInfo) {
        // The ErrorInfo is dropped, so every fetch failure reaches the callback as the same
        // NullPointerException.
        onFailure(new NullPointerException("sniff realUrl = null"));
    }

    @Override
    public void getCodeSuccess(ResultInfo msg) {
        String html = msg.getSource();
        if (!html.equals("")) {
            String data;
            if (html.contains("window.location.replace('")) {
                // 25 is the length of window.location.replace(' so num lands on the URL's first
                // character; for window.location.replace('/a') data becomes /a.
                int num = html.indexOf("window.location.replace('") + 25;
                int num1 = html.indexOf("'", num);
                if (num1 < 0) {
                    onFailure(new NullPointerException("sniff realUrl = null"));
                    return;
                }
                data = html.substring(num, num1);
            } else if (html.contains("window.open('")) {
                // 13 is the length of window.open(' so num starts just after the opening quote.
                int num = html.indexOf("window.open('") + 13;
                int num1 = html.indexOf("'", num);
                if (num1 < 0) {
                    onFailure(new NullPointerException("sniff realUrl = null"));
                    return;
                }
                data = html.substring(num, num1);
            } else {
                data = msg.getMessage();
            }
            deliverSuccess(data, null);
        } else {
            eventHandler.getWebCodeFromUrlWithPolicy(tag, WebCodeGetter.FetchPolicy.NetReturn);
        }
    }

    // 通知结果
    public void deliverSuccess(String url, Object result) {
        activity.getActivity().runOnUiThread(() -> callback.onSuccess(url, result));
        onDestroy();
    }

    public void onFailure(Exception e) {
        activity.getActivity().runOnUiThread(() -> callback.onFailure(e));
        onDestroy();
    }
}
