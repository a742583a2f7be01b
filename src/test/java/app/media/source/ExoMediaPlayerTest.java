/*
 * Checks two ExoMediaPlayer behaviours. initPlayer takes its decoder mode from the setting
 * preferences. A source that cannot be parsed is fetched twice and reported once through onError.
 * A loopback server counts the requests.
 */
package app.media.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.XmlPreferences;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.doikki.videoplayer.player.AbstractPlayer;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {

    @Test
    public void takesTheDecoderModeFromTheSettings() {
        // commit writes before returning, so the following initPlayer reads software.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").edit().putString("exoDecoderMode", "software").commit();
        ExoMediaPlayer player = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
        player.initPlayer();
        assertEquals("software", player.decoderType);
        player.release();
    }

    @Test
    public void retriesAnUnreadableSourceOnceThenReportsTheError() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The server answers 200 with plain text, which no extractor recognises, so each
            // attempt fails after a full download.
            byte[] body = "this is not a video file at all, just text".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AtomicInteger errors = new AtomicInteger();
        ExoMediaPlayer player = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
        try {
            player.setPlayerEventListener(new AbstractPlayer.PlayerEventListener() {
                public void onError() { errors.incrementAndGet(); }
                public void onCompletion() { }
                public void onInfo(int what, int extra) { }
                public void onPrepared() { }
                public void onVideoSizeChanged(int w, int h) { }
            });
            player.initPlayer();
            player.setDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/v/movie.mp4", null);
            player.prepareAsync();
            // The looper clock and real time are both advanced, since ExoPlayer loads on
            // background threads and posts its events back to the main looper.
            for (int i = 0; i < 500 && errors.get() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertEquals(1, errors.get());
            // Two requests with one error means the first failure caused a retry and only the
            // retry's failure reached the listener.
            assertEquals(2, requests.get());
        } finally {
            player.release();
            server.stop(0);
        }
    }
}
