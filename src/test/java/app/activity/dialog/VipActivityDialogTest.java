package app.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import DorveLix.ServerConfig;
import app.activity.AppHomeActivity;
import app.fragment.UserFragment;
import app.prefs.XmlPreferences;
import app.remote.ConfigManager;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Activity.HomeActivity;
import com.sun.net.httpserver.HttpServer;
import com.wbtrans.usapp.omni.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VipActivityDialogTest {

    private HttpServer server;
    private UserFragment mine;

    @Before
    public void setUp() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The promo config, and a card-key server that knows one card.
        String config = "{\"home\":[],\"setting\":{},\"activity\":{\"key\":\"GIFT\",\"days\":3,\"random\":false,\"notice\":\"Promo\"}}";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/Config.json") ? config
                    : path.equals("/carmi/CARD") ? "{\"reward\":\"5\"}" : "{\"message\":\"卡密无效\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ServerConfig.activeServers = new String[][]{{"local", base + "/Config.json"}};
        APPApplication.serverIndex = 0;
        ServerConfig.carmiBaseUrl = base + "/carmi/";
        // The promo entry of the Mine tab is shown.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").edit().putBoolean("activity", true).commit();
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        home.viewPager.setCurrentItem(home.fragments.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        mine = (UserFragment) home.fragments.get(home.fragments.size() - 1);
    }

    @After
    public void tearDown() {
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).release();
        server.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the promo dialog from the Mine tab, waits for its config and enters the code. */
    private Dialog enter(String code) throws InterruptedException {
        mine.rootView.findViewById(R.id.user_activity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView notice = dialog.findViewById(R.id.dialog_activity_notice);
        await(() -> notice.getText().toString().equals("Promo"));
        ((EditText) dialog.findViewById(R.id.dialog_activity_key)).setText(code);
        dialog.findViewById(R.id.dialog_activity_sure).performClick();
        return dialog;
    }

    private static int vipDays() {
        return XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").getInt("activityVip", 0);
    }

    @Test
    public void promoKeyAddsItsDaysOncePerKey() throws Exception {
        Dialog dialog = enter("GIFT");
        assertEquals(3, vipDays());
        assertFalse(dialog.isShowing());
        enter("GIFT");
        assertEquals("您已参与过此活动！", ShadowToast.getTextOfLatestToast());
        assertEquals(3, vipDays());
    }

    @Test
    public void cardKeyIsCheckedByTheCardServerAndAWrongKeyAddsNothing() throws Exception {
        enter("WRONG");
        await(() -> "卡密无效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, vipDays());
        Dialog dialog = enter("CARD");
        await(() -> vipDays() == 5);
        assertFalse(dialog.isShowing());
    }
}
