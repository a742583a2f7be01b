/*
 * Exercises the downloads screen against a local HTTP server whose handler holds every request
 * until the test ends, so each started task stays running. open() builds the screen, then builds
 * and starts the service from the intent the screen issued, and idles the main looper so the
 * service's binder reaches the screen. Later start requests are likewise delivered with
 * startCommand and a new start id. Finished videos are empty files laid out as
 * folder/source/episode/local.mp4 under the download path written to the setting preferences.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.activity.AppDownloadActivity;
import app.activity.AppPlayerActivity;
import app.history.LocalDao;
import app.history.LocalItem;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.service.AppDownloadService;

import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Loopback;
import com.sun.net.httpserver.HttpServer;
import com.wbtrans.usapp.omni.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down in tearDown to free any request the server handler is holding.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File downloads;
    private DownloadActivity screen;
    private ServiceController<AppDownloadService> service;

    @Before
    public void setUp() throws Exception {
        Loopback.newBus();
        // Every download stays running: the server answers nothing until the test ends.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request waits up to 20 seconds for release, then answers 404 with no body (length
        // -1).
        server.createContext("/", ex -> {
            try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // A cached pool gives each held request its own thread, so one hanging download cannot
        // block the next.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 asked the system for a free port, and base carries the one actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        downloads = new File(app.getCacheDir(), "downloads");
        // commit writes synchronously, so the settings are stored before any screen is built.
        XmlPreferences.open(app, "setting").edit().putString("downloadPath", downloads.getAbsolutePath())
                .putInt("taskCount", 2).putBoolean("closeWifiTips", true).commit();
    }

    @After
    public void tearDown() {
        // Releasing first lets the held handler threads finish instead of waiting out their 20
        // seconds.
        release.countDown();
        if (screen != null && screen.localServer != null) screen.localServer.stop();
        server.stop(0);
    }

    /** Opens the screen and runs the service it starts, as the host would; the service posts its binder back. */
    private void open() {
        screen = Robolectric.buildActivity(AppDownloadActivity.class).setup().get();
        // Robolectric does not run started services on its own; the next started service intent is
        // the one the screen sent.
        service = Robolectric.buildService(AppDownloadService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        // Runs what was posted to the main thread, including the service handing its binder to the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Expands a finished video's row and taps one of the episodes of its selected source. */
    private Intent play(String video, String episode) {
        for (int i = 0; i < screen.finishedLayout.getChildCount(); i++) {
            View row = screen.finishedLayout.getChildAt(i);
            if (!text(row, R.id.item_local_name).equals(video)) continue;
            // The click expands the row so its episode grid holds labels for the selected source.
            row.performClick();
            ViewGroup grid = row.findViewById(R.id.item_local_grid);
            for (int j = 0; j < grid.getChildCount(); j++) {
                TextView label = grid.getChildAt(j).findViewById(R.id.item_label);
                if (label.getText().toString().equals(episode)) label.performClick();
            }
        }
        // Returns the oldest started activity not yet consumed, or null if none was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        // mkdirs is false when the folder already exists, so an existing parent is accepted too.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
    }

    @Test
    public void listsFinishedVideosAndRunningTasksWhichPauseAndDelete() throws Exception {
        // Movie has sources SrcA (episode 01) and SrcB (episodes 01 and 02); Other has one source
        // with episode 05.
        file(downloads, "Movie/SrcA/01/local.mp4");
        file(downloads, "Movie/SrcB/01/local.mp4");
        file(downloads, "Movie/SrcB/02/local.mp4");
        file(downloads, "Other/S/05/local.mp4");
        LocalItem last = new LocalItem();
        last.setId(1);
        last.setName("Movie");
        last.setSource("SrcB");
        last.setItem("02");
        new LocalDao(new DatabasePathContext(app)).insert(last);
        open();

        assertEquals(2, screen.finishedLayout.getChildCount());
        // Row order is not fixed, so the Movie row is found by its name.
        View movie = screen.finishedLayout.getChildAt(text(screen.finishedLayout.getChildAt(0), R.id.item_local_name).equals("Movie") ? 0 : 1);
        // Worked counts: 2 sources (SrcA, SrcB) and 3 videos (SrcA/01, SrcB/01, SrcB/02).
        assertEquals("来源：2", text(movie, R.id.item_local_source_info));
        assertEquals("视频：3", text(movie, R.id.item_local_item_info));
        // The source last played (table local) is the one opened; its episodes play from disk.
        Intent player = play("Movie", "02");
        assertEquals(AppPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("file://" + new File(downloads, "Movie/SrcB/02/local.mp4"), player.getStringExtra("url"));
        assertEquals("mp4", player.getStringExtra("playType"));
        // Other has no stored last-played entry, yet its single source still opens.
        assertEquals("file://" + new File(downloads, "Other/S/05/local.mp4"), play("Other", "05").getStringExtra("url"));

        // A new download from the screen's dialog starts at once and is listed as running.
        screen.findViewById(R.id.download_user_download_button).performClick();
        // getRootView climbs from a known button of the dialog to the whole form.
        View form = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_user_download_start).getRootView();
        ((EditText) form.findViewById(R.id.dialog_user_download_url)).setText(base + "/film.mp4");
        ((EditText) form.findViewById(R.id.dialog_user_download_folder_name)).setText("Film");
        ((EditText) form.findViewById(R.id.dialog_user_download_source_name)).setText("S");
        ((EditText) form.findViewById(R.id.dialog_user_download_save_name)).setText("1");
        form.findViewById(R.id.dialog_user_download_start).performClick();
        // As in open(), a start request is delivered by hand, this time with start id 2.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadService.DownloadBinder binder = screen.downloadBinder;
        // The server never answers, so the task is still counted as running.
        assertEquals(1, binder.getCurrentDownloadCount());
        View row = screen.downloadingLayout.getChildAt(0);
        assertEquals("Film", text(row, R.id.item_download_parent_name));
        assertEquals("来源：S", text(row, R.id.item_downloading_source_info));
        assertEquals("选集：1", text(row, R.id.item_downloading_item_info));

        Button button = row.findViewById(R.id.item_download_button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("继续", button.getText().toString());
        // Pausing drops the running count from 1 to 0.
        assertEquals(0, binder.getCurrentDownloadCount());

        // Long press, 删除此任务: the task, its stored entry and its files go.
        DownloadService.DownloadTask task = (DownloadService.DownloadTask) binder.getTaskList().get(0);
        // Item 0 of the menu this long press opens is the delete entry clicked next.
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(binder.getTaskList().isEmpty());
        // The stored task list in downloadTaskJson no longer names the film.
        assertFalse(XmlPreferences.open(app, "downloadTaskJson").getString("json", "").contains("Film"));
        // The task was taken before the deletion so its folder is still reachable; the files go
        // asynchronously, so this polls up to 200 × 20 ms, about 4 seconds.
        for (int i = 0; i < 200 && task.getTargetDir().exists(); i++) Thread.sleep(20);
        assertFalse(task.getTargetDir().exists());
    }

    @Test
    public void tappingARunningHlsTaskPlaysItThroughTheLocalServer() {
        open();
        // Adds an m3u8 task directly through the binder instead of the dialog.
        screen.downloadBinder.addTask("m3u8", true, "Show", "S", "2", base + "/hls/index.m3u8", null, null);
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadService.DownloadTask task = (DownloadService.DownloadTask) screen.downloadBinder.getTaskList().get(0);
        screen.downloadingLayout.getChildAt(0).performClick();

        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the fixed loopback port 5555, followed by the task folder's absolute
        // path and local.m3u8.
        assertEquals("http://127.0.0.1:5555" + task.getTargetDir() + "/local.m3u8", player.getStringExtra("url"));
        assertEquals("mp4", player.getStringExtra("playType"));
    }
}
