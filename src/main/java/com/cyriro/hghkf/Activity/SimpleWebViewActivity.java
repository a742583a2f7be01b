/*
 * Shows the page named by the intent's "url" extra in an AgentWeb view, under a themed action bar
 * titled by the "title" extra. For the survey URL from ServerConfig, the HTML is fetched through
 * WebCodeGetter instead of being loaded directly. The result arrives as an EventBus event on the
 * main thread, is matched to this instance by its tag, and is loaded after Jsoup removes several
 * page elements. UrlWebViewClient finishes the activity once the survey submit request is seen,
 * and only http, about:blank and text/html URLs go through the default handling. Back navigation
 * walks web history before leaving, and systemExit decides whether leaving ends the process or
 * only this activity.
 */
package com.cyriro.hghkf.Activity;

import DorveLix.ServerConfig;

import app.ads.StatusBarHelper;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import app.prefs.XmlPreferences;

import DorveLix.ThemeColors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.wbtrans.usapp.omni.R;

import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SimpleWebViewActivity extends BaseActivity {

    /**
     * Required extra: onCreate and onClick call equals on it, and it decides between fetching the
     * page and loading it directly.
     */
    public String url;
    public AgentWeb agentWeb;
    /**
     * False unless the intent carries a "systemExit" extra set to true.
     */
    public boolean systemExit;
    public WebCodeGetter webCodeFetcher;

    /**
     * Refresh refetches the survey URL through webCodeFetcher; other pages are reloaded.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_refresh) {
            if (url.equals(ServerConfig.getSurveyUrl())) {
                webCodeFetcher.getWebCodeFromUrl(url);
            } else {
                agentWeb.getUrlLoader().reload();
            }
        } else if (v.getId() == R.id.back) {
            if (systemExit) {
                // System.exit ends the whole app process, not only this activity.
                System.exit(0);
            } else {
                this.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        if (intent.hasExtra("systemExit")) {
            systemExit = intent.getBooleanExtra("systemExit",false);
        }
        SharedPreferences prefs = XmlPreferences.open(this,"themes");
        int theme = prefs.getInt("theme", 0);
        LinearLayout actionbarContainer = findViewById(R.id.fragment_suggest_actionbar_container);
        double statusBarHeight = StatusBarHelper.getStatusBarHeight(this);
        actionbarContainer.setPadding(0, (int) statusBarHeight, 0, 0);
        TextView textView = actionbarContainer.findViewById(R.id.actionbar_refresh_title);
        EventBus bus = EventBus.getDefault();
        // Registered before the fetch starts so the result event has a subscriber; onDestroy
        // unregisters it so the bus drops this instance.
        bus.register(this);
        webCodeFetcher = new WebCodeGetter(this,this);
        textView.setText(title);
        // Both -1 values are MATCH_PARENT, and the progress indicator uses theme color element 1.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((ViewGroup) findViewById(R.id.activity_suggest_agent_web_parent),
                        new LinearLayout.LayoutParams(-1,
                                -1))
                .useDefaultIndicator((Integer) ThemeColors.getTheme(theme)[1])
                .setWebViewClient(new UrlWebViewClient())
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .createAgentWeb()
                .ready()
                .get();
        if (url.equals(ServerConfig.getSurveyUrl())) {
            // The survey page loses its download listener, and its HTML comes through the fetch
            // path handled in onGetWebCodeSuccess.
            agentWeb.getWebCreator().getWebView().setDownloadListener(null);
            webCodeFetcher.getWebCodeFromUrl(url);
        } else {
            agentWeb.getUrlLoader().loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (agentWeb != null) {
            agentWeb.destroy();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo info) {
        // Every registered instance receives each ErrorInfo, so events tagged with another object
        // are ignored.
        if (info.getTag() != this) return;
        Toast.makeText(this, "请检查网络后重试！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Jsoup's getElementById and first() return null when nothing matches, so absent elements are
     * skipped here.
     */
    private static void removeIfPresent(Element element) {
        if (element != null) {
            element.remove();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo info) {
        Object tag = info.getTag();
        if (tag != this) return;
        // The message carries the fetched URL, and this local shadows the field; only a result for
        // the survey URL is rendered.
        String url = info.getMessage();
        if (url.equals(ServerConfig.getSurveyUrl())) {
            String html = info.getSource();
            if (html == null) return;
            // Each id below and the "reportto" class are removed when present; missing ones are skipped.
            Document document = Jsoup.parse(html);
            removeIfPresent(document.getElementById("toptitle"));
            removeIfPresent(document.getElementById("divDesc"));
            removeIfPresent(document.getElementById("divPowerBy"));
            removeIfPresent(document.getElementById("headsplitdiv"));
            removeIfPresent(document.getElementById("divMa"));
            removeIfPresent(document.getElementsByClass("reportto").first());
            // Using the survey URL as the base lets relative links and scripts in the edited HTML
            // resolve against the original site.
            agentWeb.getUrlLoader().loadDataWithBaseURL(url, document.toString(), "text/html", "gzip", null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and ESCAPE step back through web history first, and
        // only when none is left do they exit or finish; either way the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (!agentWeb.back()) {
                if (systemExit) {
                    System.exit(0);
                } else {
                    this.finish();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * All four overrides share one rule: a URL goes to the default handling when it starts with
     * "http" (so https too), equals about:blank, or contains "text/html".
     */
    public class UrlWebViewClient extends com.just.agentweb.WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            new StringBuilder().append("onLoadResource: ").append(url);
            if (url.contains("joinnew/processjq.ashx?shortid=")) {
                Toast.makeText(SimpleWebViewActivity.this, "已提交！",Toast.LENGTH_SHORT).show();
                SimpleWebViewActivity.this.finish();
            }
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String Url = request.getUrl().toString();
            if (Url.startsWith("http") || Url.equals("about:blank") || Url.contains("text/html")) {
                return super.shouldInterceptRequest(view, request);
            } else {
                // Other schemes get a response with no MIME type, encoding or body instead of the
                // default fetch.
                return new WebResourceResponse(null, null, null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String Url = request.getUrl().toString();
            if (Url.startsWith("http") || Url.contains("text/html") || Url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            // Returning false lets the WebView itself go on loading these URLs instead of the
            // AgentWeb client handling them.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String Url) {
            if (Url.startsWith("http") || Url.equals("about:blank") || Url.contains("text/html")) {
                return super.shouldInterceptRequest(view, Url);
            } else {
                return new WebResourceResponse(null, null, null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String Url) {
            if (Url.startsWith("http") || Url.contains("text/html") || Url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, Url);
            }
            return false;
        }
    }

}
