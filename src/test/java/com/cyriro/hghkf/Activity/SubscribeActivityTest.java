/*
 * Checks the subscription screen: adding an EkanPro link and sharing it, refusing links that are
 * not subscriptions, and importing a TVBox config with a chosen set of sources. Each network test
 * serves its body from a JDK HttpServer on a free loopback port and stops it in finally. Fetches
 * finish asynchronously, so idleUntil alternates short sleeps with idling the main looper until a
 * condition holds, and the After hook runs it to the end so late callbacks land in this test
 * rather than the next. Results are checked in the screen's list and in the subscribeInfo JSON
 * kept in the subscribe preferences.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.activity.AppSubscribeActivity;
import app.config.ArrayCallback;
import app.json.SubscribeManager;
import app.prefs.XmlPreferences;
import app.util.Base64Codec;

import com.wbtrans.usapp.omni.R;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    /**
     * Gives up silently after 100 rounds of 20 ms, about two seconds; the asserts that follow then
     * report the timeout as a mismatch.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets fetches still running hand their answers over before the next test clears the main looper. */
    @org.junit.After
    public void drain() throws InterruptedException {
        // A condition that never holds makes it run all 100 rounds.
        idleUntil(() -> false);
    }

    /** Types a link into the add dialog that the action bar's add button opens, and starts it. */
    private static void add(SubscribeActivity activity, String link) {
        // The action bar's add button has the id download_user_download_button; it opens the add
        // dialog.
        activity.findViewById(R.id.download_user_download_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_add_subscribe_url)).setText(link);
        dialog.findViewById(R.id.dialog_add_subscribe_start).performClick();
    }

    @Test
    public void aLinkServedFromThisMachineIsAddedAndItsSourcesReachTheSearch() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the link.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Body with metadata fields and one search source; unit later lists only searchConfig, the
        // one section the body carries besides its metadata.
        byte[] body = ("{\"targetVersion\":1,\"author\":\"作者\",\"contact\":\"邮箱\",\"message\":\"说明\","
                + "\"searchConfig\":[{\"configName\":\"站点甲\"}]}").getBytes("UTF-8");
        server.createContext("/sub", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sub";
            SubscribeActivity activity = Robolectric.buildActivity(AppSubscribeActivity.class).setup().get();
            // An EkanPro link is the scheme followed by Base64 of a JSON object: name becomes the
            // subscription's key and default is the URL stored and fetched.
            add(activity, "EkanPro://" + Base64Codec.encode("{\"name\":\"测试订阅\",\"default\":\"" + url + "\"}"));
            LinearLayout list = activity.findViewById(R.id.activity_subscribe_layout);
            idleUntil(() -> list.getChildCount() > 0);

            assertEquals("测试订阅", ((TextView) list.getChildAt(0).findViewById(R.id.item_subscribe_name)).getText().toString());
            // Its QR code (long press, 二维码分享) reads back as the link that 链接分享 copies.
            list.getChildAt(0).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
            // The QR image is read as raw ARGB pixels and decoded with ZXing; PURE_BARCODE tells
            // the reader the image holds only the code.
            Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_qrcode_image)).getDrawable()).getBitmap();
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                    java.util.Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            list.getChildAt(0).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
            assertEquals(((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(), read);
            JSONObject entry = new JSONObject(XmlPreferences.open(activity, "subscribe").getString("subscribeInfo", "{}"))
                    .getJSONObject("测试订阅");
            assertEquals(url, entry.getString("url"));
            // unit records the sections found in the fetched body.
            assertEquals("[\"searchConfig\"]", entry.getJSONArray("unit").toString());

            List<JSONArray> search = new ArrayList<>();
            SubscribeManager manager = SubscribeManager.getInstance(activity);
            // reinitialize(true) makes the manager load from the newly saved subscription; release
            // runs once the callback has delivered the searchConfig array.
            manager.reinitialize(true);
            manager.subscribe("searchConfig", new ArrayCallback() {
                public void onSuccess(Object result) {
                    search.add((JSONArray) result);
                }

                public void onFailure(String error) {
                }
            });
            idleUntil(() -> !search.isEmpty());
            manager.release();
            assertEquals("站点甲", search.get(0).getJSONObject(0).getString("configName"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void linksThatAreNoSubscriptionAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        SubscribeActivity activity = Robolectric.buildActivity(AppSubscribeActivity.class).setup().get();
        // An ftp link matches none of the accepted forms listed in the toast.
        add(activity, "ftp://127.0.0.1/sub");
        assertEquals("非订阅数据，无法添加！\n支持：EkanPro/EkanPlus 链接、TVBox HTTP 链接", ShadowToast.getTextOfLatestToast());
        // The right scheme with a Base64 body that is not JSON gets the link error toast instead
        // of the unsupported-form one.
        add(activity, "EkanPro://" + Base64Codec.encode("没有链接对象"));
        assertEquals("订阅连接异常，请检查！", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.activity_subscribe_layout)).getChildCount());
        // No double quote in the stored text means no subscription key was written; the default {}
        // passes as well.
        assertFalse(XmlPreferences.open(context, "subscribe").getString("subscribeInfo", "{}").contains("\""));
    }

    @Test
    public void aTvBoxConfigIsConvertedOnImportKeepingThePickedSources() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two type 3 sources with csp_ APIs and one type 1 web source; the spider and the web API
        // both point at loopback.
        byte[] body = ("{\"spider\":\"http://127.0.0.1:9/a.jar\",\"sites\":[{\"key\":\"one\",\"name\":\"S1\",\"type\":3,"
                + "\"api\":\"csp_One\"},{\"key\":\"two\",\"name\":\"S2\",\"type\":3,\"api\":\"csp_Two\"},"
                + "{\"key\":\"web\",\"name\":\"W\",\"type\":1,\"api\":\"http://127.0.0.1:9/api\"}]}").getBytes("UTF-8");
        server.createContext("/tv.json", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tv.json";
            SubscribeActivity activity = Robolectric.buildActivity(AppSubscribeActivity.class).setup().get();
            add(activity, url);
            Dialog[] found = new Dialog[1];
            // found is a one-slot array because the lambda cannot assign a local; the wait ends
            // once the latest dialog is the import dialog, recognised by btn_import.
            idleUntil(() -> (found[0] = ShadowDialog.getLatestDialog()) != null && found[0].findViewById(R.id.btn_import) != null);
            LinearLayout sources = found[0].findViewById(R.id.tvbox_source_container);
            // A group header, then one box per CSP source; the web source is skipped.
            assertEquals(3, sources.getChildCount());
            ((android.widget.CheckBox) sources.getChildAt(2)).setChecked(false);
            ((TextView) found[0].findViewById(R.id.tvbox_subscribe_name)).setText("我的盒子");
            // Import saves the entry under the name typed into the dialog, not under a name from
            // the config.
            found[0].findViewById(R.id.btn_import).performClick();

            JSONObject entry = new JSONObject(XmlPreferences.open(activity, "subscribe").getString("subscribeInfo", "{}"))
                    .getJSONObject("我的盒子");
            // The entry is marked tvbox and keeps the URL and the names of the checked sources
            // only.
            assertEquals("tvbox", entry.getString("type"));
            assertEquals(url, entry.getString("url"));
            assertEquals("[\"S1\"]", entry.getJSONArray("selectedSources").toString());
            LinearLayout list = activity.findViewById(R.id.activity_subscribe_layout);
            assertEquals("我的盒子", ((TextView) list.getChildAt(0).findViewById(R.id.item_subscribe_name)).getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
