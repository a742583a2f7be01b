/*
 * Shows the support page in an AgentWeb browser placed under a themed action bar. onCreate builds
 * the browser, keeps its WebView and loads ServerConfig's support URL. The back key steps through
 * the page history before leaving the activity. After each page load the client runs a script on
 * the page, and onDestroy releases the browser.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import DorveLix.ServerConfig;
import DorveLix.ThemeColors;

import app.prefs.XmlPreferences;

import app.ads.StatusBarHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.wbtrans.usapp.omni.R;

public class SuggestActivity extends BaseActivity {
    public String TAG = "SuggestActivity";
    public AgentWeb agentWeb;
    public WebView webView;
    public LinearLayout actionBarContainer;
    public SharedPreferences prefs;
    public int theme;

    /**
     * The inner client reaches the WebView through this static accessor instead of the field
     * directly.
     */
    public static WebView getWebView(SuggestActivity activity) {
        return activity.webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate, as in the other activities.
        AppInitializer.initSdks(this.getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        prefs = XmlPreferences.open(this, "themes");
        // The theme index chooses the colour of the loading indicator.
        theme = prefs.getInt("theme", 0);
        actionBarContainer = findViewById(R.id.fragment_suggest_actionbar_container);
        // Top padding equal to the status bar height keeps the title and refresh control clear of
        // it.
        actionBarContainer.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        actionBarContainer.setBackgroundResource(R.drawable.bg_card_center);
        TextView actionbar_title = actionBarContainer.findViewById(R.id.actionbar_refresh_title);
        actionbar_title.setText("反馈建议");
        // The parent fills width and height. The progress indicator uses colour slot 1 of the
        // current theme.
        agentWeb = AgentWeb.with(this).setAgentWebParent((ViewGroup) findViewById(R.id.activity_suggest_agent_web_parent), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator((Integer) ThemeColors.getTheme(theme)[1]).setWebViewClient(new SuggestWebViewClient()).createAgentWeb().ready().get();
        // The WebView is kept so the back key, refresh and the page client can act on it directly.
        webView = agentWeb.getWebCreator().getWebView();
        webView.loadUrl(ServerConfig.getSupportUrl());
    }

    @Override
    public void onDestroy() {
        // agentWeb is checked for null because onDestroy can run when onCreate failed before the
        // browser was built.
        if (agentWeb != null) {
            agentWeb.destroy();
        }
        super.onDestroy();
    }

    // 监听硬件按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates the page history first; once there is no history left, the default
        // handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.actionbar_refresh:
                // Refresh reloads only the current page; the back stack and activity stay as they
                // are.
                webView.reload();
                break;
        }
    }

    public class SuggestWebViewClient extends WebViewClient {
        /**
         * This runs after every finished load, including reloads and back navigation, so the
         * script is applied to each page shown.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Remove the page's "power_by" footer element
            getWebView(SuggestActivity.this).loadUrl("javascript:document.getElementsByClassName('power_by')[0].remove()");
        }
    }
}
