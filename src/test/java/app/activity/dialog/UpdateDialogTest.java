package app.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import DorveLix.ServerConfig;
import app.activity.AppHomeActivity;
import app.fragment.UserFragment;
import app.remote.ConfigManager;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Activity.HomeActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sun.net.httpserver.HttpServer;
import com.wbtrans.usapp.omni.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private HttpServer server;

    @After
    public void tearDown() {
        APPApplication.isReviewMode = false;
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).release();
        server.stop(0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void checkUpdateShowsTheNewerVersionAndReviewModeAnswersLatest() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] config = ("{\"home\":[],\"setting\":{},\"renew\":{\"version\":\"9.9\",\"title\":\"新版本\","
                + "\"info\":\"<b>更快</b>\",\"url\":\"" + base + "/app.apk\"}}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/Config.json", exchange -> {
            exchange.sendResponseHeaders(200, config.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(config);
            }
        });
        server.start();
        ServerConfig.activeServers = new String[][]{{"local", base + "/Config.json"}};
        APPApplication.serverIndex = 0;
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        home.viewPager.setCurrentItem(home.fragments.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        UserFragment mine = (UserFragment) home.fragments.get(home.fragments.size() - 1);

        APPApplication.isReviewMode = true;
        mine.rootView.findViewById(R.id.user_update).performClick();
        assertEquals("已是最新版！", ShadowToast.getTextOfLatestToast());
        APPApplication.isReviewMode = false;

        mine.rootView.findViewById(R.id.user_update).performClick();
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本", text(dialog, R.id.update_title));
        assertEquals("v9.9", text(dialog, R.id.update_version));
        assertEquals("更快", text(dialog, R.id.update_content));
    }
}
