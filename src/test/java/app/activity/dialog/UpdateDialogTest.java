/*
 * Tests the Mine tab's update button against a loopback web server whose config announces version
 * 9.9 in its renew block. In review mode the click answers at once with the already-latest toast.
 * Out of it, the config is fetched and a bottom sheet dialog shows the title, version and info.
 * The review flag is static, so tearDown resets it as well as stopping the server.
 */
package app.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyriro.hghkf.Loopback.waitFor;

import android.app.Dialog;
import android.widget.TextView;

import app.activity.AppHomeActivity;
import app.fragment.UserFragment;

import com.cyriro.hghkf.APPApplication;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyriro.hghkf.Loopback;
import com.cyriro.hghkf.Activity.HomeActivityTest;
import com.wbtrans.usapp.omni.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private Loopback web;

    @After
    public void tearDown() {
        APPApplication.isReviewMode = false;
        web.stop();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void checkUpdateShowsTheNewerVersionAndReviewModeAnswersLatest() throws Exception {
        web = new Loopback();
        // The info is HTML and the dialog shows it rendered, which is why the bold tags are gone
        // in the later assert.
        web.pages.put("/Config.json", "{\"home\":[],\"setting\":{},\"renew\":{\"version\":\"9.9\",\"title\":\"新版本\","
                + "\"info\":\"<b>更快</b>\",\"url\":\"" + web.base + "/app.apk\"}}");
        UserFragment mine = HomeActivityTest.mineTab(Robolectric.buildActivity(AppHomeActivity.class).setup().get());

        APPApplication.isReviewMode = true;
        mine.rootView.findViewById(R.id.user_update).performClick();
        // Checked straight after the click with no wait, so review mode answers without fetching
        // anything.
        assertEquals("已是最新版！", ShadowToast.getTextOfLatestToast());
        APPApplication.isReviewMode = false;

        mine.rootView.findViewById(R.id.user_update).performClick();
        // The fetch is asynchronous, so the test polls until the latest dialog is a bottom sheet.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本", text(dialog, R.id.update_title));
        // The version is shown with a v prefix.
        assertEquals("v9.9", text(dialog, R.id.update_version));
        assertEquals("更快", text(dialog, R.id.update_content));
    }
}
