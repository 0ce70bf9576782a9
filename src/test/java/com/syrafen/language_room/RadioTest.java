/*
 * Checks the radio screen's toggle button through its states: idle, buffering after a tap (another
 * colour, not clickable, a progress dialog shown), playing once the shadow player has prepared,
 * and idle again. The shadow media player is told about the stream address before the screen
 * exists, and a create listener keeps the newest player's shadow. That shadow lets the test fire
 * an error into a buffering player and read its state after the error and after the screen is
 * destroyed.
 */
package com.syrafen.language_room;

import static com.syrafen.language_room.Views.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.Button;

import com.syrafen.language_room.activity.RadioPlaybackActivity;

import host.AppHost;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioTest {

    @Test
    public void toggleStartsAndStopsTheLiveStream() throws Exception {
        // The media player is a device: the shadow is told what the stream holds, and opens nothing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.live365.com/play/samplestation"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Holds the shadow of the most recently created player; each new player replaces it, so
        // later checks address the player made by the latest tap.
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(shadow));
        AppHost.launch();
        ActivityController<RadioPlaybackActivity> screen = Robolectric.buildActivity(RadioPlaybackActivity.class).setup();
        Activity radio = screen.get();
        Button toggle = (Button) radio.findViewById(R.id.btn_stream_toggle);
        assertEquals(0xFF2E7D32, pixel(toggle.getBackground()));

        toggle.performClick();
        assertEquals(0xFFC62828, pixel(toggle.getBackground()));
        assertFalse(toggle.isClickable());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With a preparation delay of 0 the player prepares once the looper runs, which makes the
        // button clickable again and closes the dialog; the wait is capped at 5 seconds.
        assertTrue(AppHost.idleUntil(toggle::isClickable, 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        toggle.performClick();
        assertEquals(0xFF2E7D32, pixel(toggle.getBackground()));

        // The stream can't be reached: the player's error ends the buffering, play is offered again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.live365.com/play/samplestation"),
                new ShadowMediaPlayer.MediaInfo(60000, -1));
        // A preparation delay of -1 keeps the shadow from ever finishing preparation on its own,
        // so only the error fired below can end this buffering.
        toggle.performClick();
        player.get().invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(toggle.isClickable());
        assertEquals(0xFF2E7D32, pixel(toggle.getBackground()));
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());

        // Leaving the screen while the stream buffers releases the player.
        toggle.performClick();
        // The player was created by a tap just before and is still buffering; reading END after
        // destroy shows the screen released it on the way out.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
    }
}
