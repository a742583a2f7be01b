/*
 * Tests the Mine tab's promo dialog. A code there is either the promo key from the config or a
 * card key, which a card server checks. A loopback server serves both. The promo entry is switched
 * on in settings before the home activity is built, and the days granted are read back from the
 * activityVip setting.
 */
package app.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyriro.hghkf.Loopback.waitFor;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import DorveLix.ServerConfig;
import app.activity.AppHomeActivity;
import app.fragment.UserFragment;
import app.prefs.XmlPreferences;

import com.cyriro.hghkf.Loopback;
import com.cyriro.hghkf.Activity.HomeActivityTest;
import com.wbtrans.usapp.omni.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class VipActivityDialogTest {

    private Loopback web;
    private UserFragment mine;

    @Before
    public void setUp() throws Exception {
        web = new Loopback();
        // The promo config, and a card-key server that knows one card.
        web.pages.put("/Config.json", "{\"home\":[],\"setting\":{},\"activity\":{\"key\":\"GIFT\",\"days\":3,\"random\":false,\"notice\":\"Promo\"}}");
        web.pages.put("/carmi/CARD", "{\"reward\":\"5\"}");
        web.pages.put("/carmi/WRONG", "{\"message\":\"卡密无效\"}");
        // A card lookup requests this base plus the code, so CARD and WRONG reach the two pages
        // above.
        ServerConfig.carmiBaseUrl = web.base + "/carmi/";
        // The promo entry of the Mine tab is shown.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").edit().putBoolean("activity", true).commit();
        // The activity is built only after the synchronous commit above, so the tab sees the promo
        // entry switched on.
        mine = HomeActivityTest.mineTab(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /** Opens the promo dialog from the Mine tab, waits for its config and enters the code. */
    private Dialog enter(String code) throws InterruptedException {
        // Each call opens a new dialog, and the latest dialog is the one just opened.
        mine.rootView.findViewById(R.id.user_activity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView notice = dialog.findViewById(R.id.dialog_activity_notice);
        // The notice reads Promo once the config has loaded; waiting for it makes sure the key is
        // checked against that config.
        waitFor(() -> notice.getText().toString().equals("Promo"));
        ((EditText) dialog.findViewById(R.id.dialog_activity_key)).setText(code);
        dialog.findViewById(R.id.dialog_activity_sure).performClick();
        return dialog;
    }

    private static int vipDays() {
        // Zero when no days have been granted yet.
        return XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").getInt("activityVip", 0);
    }

    @Test
    public void promoKeyAddsItsDaysOncePerKey() throws Exception {
        // The promo key matches the config, so its 3 days are granted at once and the dialog
        // closes.
        Dialog dialog = enter("GIFT");
        assertEquals(3, vipDays());
        assertFalse(dialog.isShowing());
        // The same key a second time is refused with the already-joined toast and adds no days.
        enter("GIFT");
        assertEquals("您已参与过此活动！", ShadowToast.getTextOfLatestToast());
        assertEquals(3, vipDays());
    }

    @Test
    public void cardKeyIsCheckedByTheCardServerAndAWrongKeyAddsNothing() throws Exception {
        // The card server's message is shown as a toast and no days are added.
        enter("WRONG");
        waitFor(() -> "卡密无效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, vipDays());
        // The card's reward of 5 is added to the zero days so far; the lookup is asynchronous,
        // hence the wait.
        Dialog dialog = enter("CARD");
        waitFor(() -> vipDays() == 5);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theEnterLinkTappedBeforeThePromoHasLoadedDoesNothing() throws Exception {
        mine.rootView.findViewById(R.id.user_activity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapped before the config has loaded, the link does nothing and the dialog stays open.
        dialog.findViewById(R.id.enter_view).performClick();
        assertTrue(dialog.isShowing());
    }
}
