package com.syrafen.language_room;

import static com.syrafen.language_room.Views.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.syrafen.language_room.activity.RadioPlaybackActivity;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        AppHost.launch();
        Activity radio = Robolectric.buildActivity(RadioPlaybackActivity.class).setup().get();
        Button toggle = (Button) radio.findViewById(R.id.btn_stream_toggle);
        assertEquals(0xFF2E7D32, pixel(toggle.getBackground()));

        toggle.performClick();
        assertEquals(0xFFC62828, pixel(toggle.getBackground()));
        assertFalse(toggle.isClickable());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.idleUntil(toggle::isClickable, 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        toggle.performClick();
        assertEquals(0xFF2E7D32, pixel(toggle.getBackground()));
    }
}
