/*
 * Robolectric tests for three web screens: a page opened from an intent carrying url and title,
 * the feedback page, and an address-bar browser. Each test builds the activity and then uses
 * ShadowWebView to check which URLs were handed to the WebView. They also check how the
 * WebViewClient responds and how the back key and back button behave; no network response is
 * involved.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import DorveLix.ServerConfig;
import app.activity.AppSimpleWebViewActivity;
import app.activity.AppSuggestActivity;

import com.wbtrans.usapp.omni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The two in-app web pages: a given page (privacy, tips, reports) and the feedback page. */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

    @Test
    public void aGivenPageLoadsBlocksOtherSchemesAndBackStepsThroughItsHistoryThenCloses() {
        String url = "http://127.0.0.1:9/privacy.html";
        SimpleWebViewActivity page = Robolectric.buildActivity(AppSimpleWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppSimpleWebViewActivity.class)
                        .putExtra("url", url).putExtra("title", "隐私政策")).setup().get();
        // The title extra appears in the action bar.
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.actionbar_refresh_title)).getText().toString());
        WebView web = page.agentWeb.getWebView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        // An http URL is not intercepted, so the WebView loads it itself; an intent: URL gets a
        // response with a null body instead.
        assertNull(client.shouldInterceptRequest(web, url));
        assertNull(client.shouldInterceptRequest(web, "intent://open?x=1").getData());

        // A link followed inside the page: back returns to the first page before it closes.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory("http://127.0.0.1:9/next.html");
        // With two history entries, the back key steps back and returns true, so the page stays
        // open; the bar's back button then closes it.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(page.isFinishing());
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackOpensTheSupportPageAndDropsItsFooterOnceLoaded() {
        SuggestActivity suggest = Robolectric.buildActivity(AppSuggestActivity.class).setup().get();
        assertEquals("反馈建议", ((TextView) suggest.findViewById(R.id.actionbar_refresh_title)).getText().toString());
        ShadowWebView shadow = shadowOf(suggest.webView);
        assertEquals(ServerConfig.getSupportUrl(), shadow.getLastLoadedUrl());
        // Calling onPageFinished directly triggers the client's follow-up load, a javascript: URL
        // that mentions power_by.
        shadow.getWebViewClient().onPageFinished(suggest.webView, ServerConfig.getSupportUrl());
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:") && shadow.getLastLoadedUrl().contains("power_by"));
    }

    @Test
    public void theAddressBarBrowserStartedByItsIntentLoadsTheTypedAddress() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), AdditionActivity.class.getName());
        // The browser is reached by class name, so it must be declared in the manifest; otherwise
        // resolveActivity gives null.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        AdditionActivity browser = Robolectric.buildActivity(AdditionActivity.class, intent).setup().get();
        // Passing true submits the query, which loads the typed address unchanged.
        browser.searchView.setQuery("http://127.0.0.1:9/page.html", true);
        assertEquals("http://127.0.0.1:9/page.html", shadowOf(browser.webView).getLastLoadedUrl());
    }
}
