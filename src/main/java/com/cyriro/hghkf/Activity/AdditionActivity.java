/*
 * Hosts an in-app browser in which a SearchView acts as the address bar and AgentWeb supplies the
 * WebView. onCreate styles the bar, builds the web view with a client that copies each finished
 * page URL back into the bar, exposes this activity to page scripts as "MyJS" and loads a start
 * page. Submitting text normalizes it into a URL and loads it. BACK walks back through web
 * history, and onDestroy releases the AgentWeb instance.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import app.prefs.XmlPreferences;

import app.ads.StatusBarHelper;

import DorveLix.ThemeColors;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.wbtrans.usapp.omni.R;

public class AdditionActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    public String TAG = "AdditionActivity";
    public AgentWeb agentWeb;
    public SearchView searchView;
    public WebView webView;
    public String pendingUrl, currentUrl;
    public int submitted = 0, themeId;
    public SharedPreferences prefs;
    public LinearLayout actionBar;

    /**
     * Callable from page JavaScript through the "MyJS" name; returns its argument unchanged.
     */
    @JavascriptInterface
    public String Version(String msg) {
        String x = "JavascriptInterface Version: " + msg;
        return msg;
    }

    /**
     * back closes the activity, which is subject to BaseActivity's finish block; search_go submits
     * the current bar text as if it had been entered.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search_go:
                this.onQueryTextSubmit(this.searchView.getQuery().toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate calls initSdks again for this class inside a catch, but this first
        // call is not guarded.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addition);
        prefs = XmlPreferences.open(this, "themes");
        themeId = prefs.getInt("theme", 0);
        actionBar = findViewById(R.id.fragment_suggest_actionbar_container);
        actionBar.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        actionBar.setBackgroundResource(R.drawable.bg_card_center);
        searchView = findViewById(R.id.search_word);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("请输入目标网址");
        GradientDrawable drawable = new GradientDrawable();
        // A radius of half the bar height gives round ends; for example, a height of 80 px gives a
        // radius of 40.
        drawable.setCornerRadius(searchView.getLayoutParams().height / 2);
        drawable.setColor(Color.parseColor("#E6E6E6"));
        searchView.setBackground(drawable);
        ((AutoCompleteTextView) searchView.findViewById(com.kwad.sdk.R.id.search_src_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        View searchPlate = searchView.findViewById(com.kwad.sdk.R.id.search_plate);
        // Makes the inner plate transparent so the rounded grey background shows through.
        searchPlate.setBackgroundColor(Color.parseColor("#00000000"));
        // Parent fills width and height. The progress indicator uses the theme's entry [1].
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((ViewGroup) findViewById(R.id.activity_suggest_agent_web_parent), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(((Integer) ThemeColors.getTheme(themeId)[1]).intValue())
                .setWebViewClient(new SearchWebViewClient())
                .createAgentWeb().ready().get();
        webView = agentWeb.getWebCreator().getWebView();
        webView.addJavascriptInterface(this, "MyJS");
        // t counts whole minutes since the epoch, so the URL changes once a minute; for example,
        // 1,700,000,000,000 ms gives t=28333333.
        webView.loadUrl("https://app.example/app/ad.html?t=" + System.currentTimeMillis() / 1000 / 60);
    }

    @Override
    public void onDestroy() {
        // agentWeb is null if onCreate failed before it was built.
        if (agentWeb != null) {
            agentWeb.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK steps back through web history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Blank or whitespace-only input is ignored; returning false leaves the submit to
        // SearchView's default handling.
        if (s.equals("") || s.matches("\\s*")) {
            return false;
        }
        if (!s.startsWith("http")) {
            s = "https://" + s;
        }
        this.submitted = 1;
        this.pendingUrl = null;
        this.currentUrl = s;
        this.webView.loadUrl(s);
        return true;
    }


    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves typing to SearchView's default behavior.
        return false;
    }

    public class SearchWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Every request goes to the default handling.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Passing false shows the loaded URL in the bar without submitting it, so a finished
            // page does not trigger another load.
            AdditionActivity.searchViewOf(AdditionActivity.this).setQuery(s, false);
        }
    }

    /**
     * Gives the inner client access to the activity's search view.
     */
    public static SearchView searchViewOf(AdditionActivity searchActivity) {
        return searchActivity.searchView;
    }
}
