/*
 * Checks that ThunderLinkChecker recognises a magnet link but not an http URL. It also checks that
 * ThunderService, started with that link, broadcasts two task statuses in order and writes
 * setting.cfg into the app's files directory. Statuses are read from Robolectric's record of sent
 * broadcasts, filtered by action.
 */
package com.cyriro.hghkf.Widget.ThunderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThunderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the "status" extras of the task-status broadcasts sent so far, in send order.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        List<Intent> sent;
        while (true) {
            try {
                // The service broadcasts from its worker thread: read again if one arrives meanwhile.
                sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
                break;
            } catch (java.util.ConcurrentModificationException e) {
                // The copy failed midway, so yield and try again until one full copy succeeds.
                Thread.yield();
            }
        }
        for (Intent intent : sent) {
            if ("com.cyriro.hghkf.ACTION_TASK_STATUS".equals(intent.getAction())) {
                // Every status broadcast must be limited to the app's own package.
                assertEquals(app.getPackageName(), intent.getPackage());
                statuses.add(intent.getStringExtra("status"));
            }
        }
        return statuses;
    }

    @Test
    public void aMagnetLinkIsRecognisedAndHandedToTheThunderEngine() throws Exception {
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=film.mkv";
        assertTrue(ThunderLinkChecker.isThunderLink(magnet));
        assertFalse(ThunderLinkChecker.isThunderLink("http://127.0.0.1/film.mkv"));

        Robolectric.buildService(ThunderService.class, new Intent().putExtra("magnetUrl", magnet).putExtra("playIndex", 1))
                .create().startCommand(0, 1);
        // Polls for up to 250 × 20 ms, or 5 s, until two statuses arrive, idling the main looper
        // each round so posted work runs.
        for (int i = 0; i < 250 && statuses().size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The engine stand-in has no P2P network: the task is taken, then reported failed.
        assertEquals(Arrays.asList("正在解析磁力链接", "磁力链接解析失败"), statuses());
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "setting.cfg").toPath())));
        // The tick is in seconds, and the delta of 60 accepts any write within a minute of now.
        assertEquals(System.currentTimeMillis() / 1000, config.getJSONObject("control").getLong("last_update_tick"), 60);
        assertEquals(50, config.getJSONObject("content").getJSONObject("P2P").getInt("max_phub_pipe_count"));
    }
}
