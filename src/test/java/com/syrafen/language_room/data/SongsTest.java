/*
 * Checks the Songs tab: rows bind while the server is held busy, album art arrives later, a sample
 * starts playing and is released when the next one starts, and the purchase button opens a view
 * intent. It also checks that a song with empty addresses returns no art without any thread
 * failing, and that the destroyed main screen leaves the music manager's listeners. A helper
 * thread holds the server object's monitor to make it busy, with two latches ordering the hand-off
 * between it and the test.
 */
package com.syrafen.language_room.data;

import static com.syrafen.language_room.Views.near;
import static com.syrafen.language_room.Views.pixel;
import static com.syrafen.language_room.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.activity.MainScreen;

import host.AppHost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongsTest {

    @Test
    public void songsTabShowsSongsPlaysTheSampleAndOpensThePurchase() throws Exception {
        ActivityController<? extends Activity> launched = AppHost.launch();
        TabActivity main = (TabActivity) launched.get();
        assertTrue(AppHost.idleUntil(() -> main.getTabWidget().getTabCount() == 5, 20000));

        // The album art comes on its own thread: while the server is busy, the rows bind at once.
        Object server = AppHost.server();
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // Holding the server's monitor blocks any server work synchronized on it; busy signals
        // that the lock is held, done releases it, and the 8-second cap frees it even if the test
        // stops early.
        new Thread(() -> {
            synchronized (server) {
                busy.countDown();
                try {
                    done.await(8, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        busy.await();
        long start = System.currentTimeMillis();
        Activity songs = AppHost.showTab(main, "Songs");
        ListView list = (ListView) songs.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list);
        // A bind under 4 seconds while the server is blocked for up to 8 shows the art fetch runs
        // off the calling thread; a blocking fetch would wait until release.
        assertTrue(System.currentTimeMillis() - start < 4000);
        done.countDown();

        assertEquals(2, list.getAdapter().getCount());
        // Each poll binds a new row so it picks up art that arrived meanwhile; near allows for
        // JPEG rounding in the decoded image.
        assertTrue(AppHost.idleUntil(() -> near(0xFFFBC02D, pixel(((ImageButton) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.btn_album_art)).getDrawable())), 20000));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("First Light", text(first, R.id.lbl_song_name));
        assertEquals("$0.99", text(first, R.id.lbl_song_price));
        assertEquals("Second Wind", text(list.getAdapter().getView(1, null, list), R.id.lbl_song_name));

        // The media player is a device: the shadow is told what the sample holds.
        String sample = AppHost.server().root() + "/files/sample/1";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(1000, 0));
        first.findViewById(R.id.btn_album_art).performClick();
        // A condition that is never true just runs the loopers for 200 ms, giving playback time to
        // start.
        AppHost.idleUntil(() -> false, 200);
        // mp is the manager's current player; its shadow is kept so the next sample's effect on
        // this same player can be checked.
        ShadowMediaPlayer player = shadowOf(DefaultAmazonMusicManager.sharedInstance().mp);
        assertEquals(DataSource.toDataSource(sample), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // The next sample stops and releases the one playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.server().root() + "/files/sample/2"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_album_art).performClick();
        // The same shadow now reads END: starting the second sample stopped and released the first
        // player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        first.findViewById(R.id.btn_amazon_purchase).performClick();
        Intent purchase = shadowOf(songs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertEquals("http://music.example/buy/first-light", purchase.getDataString());

        // A song without an album art address gets none, and nothing fails on the way.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The art fetch runs on its own thread, where an exception would never reach the test, so
        // the default handler records any uncaught one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));
        // The call returns null at once for this song, and its named fetch thread must then end
        // within 5 seconds without an uncaught exception.
        assertNull(Coordinator.getAmazonMusicManager().getAlbumArtForMP3(new MP3Info(3, 0.5f, "Demo", "B000DEMO", "", "", "")));
        assertTrue(AppHost.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("Album Art Fetch Thread: B000DEMO")), 5000));
        assertNull(failure.get());

        // The main screen, once gone, leaves the music manager's listeners.
        launched.pause().stop().destroy();
        // Listeners are matched by their enclosing class, so any inner class of MainScreen still
        // registered would fail the check.
        assertTrue(DefaultAmazonMusicManager.sharedInstance().listeners.stream()
                .noneMatch(l -> l.getClass().getEnclosingClass() == MainScreen.class));
    }
}
