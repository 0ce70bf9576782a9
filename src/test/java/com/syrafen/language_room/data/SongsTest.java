package com.syrafen.language_room.data;

import static com.syrafen.language_room.Views.near;
import static com.syrafen.language_room.Views.pixel;
import static com.syrafen.language_room.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syrafen.language_room.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongsTest {

    @Test
    public void songsTabShowsSongsPlaysTheSampleAndOpensThePurchase() throws Exception {
        TabActivity main = (TabActivity) AppHost.launch().get();
        assertTrue(AppHost.idleUntil(() -> main.getTabWidget().getTabCount() == 5, 20000));
        Activity songs = AppHost.showTab(main, "Songs");
        ListView list = (ListView) songs.findViewById(android.R.id.list);

        assertEquals(2, list.getAdapter().getCount());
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
        AppHost.idleUntil(() -> false, 200);
        ShadowMediaPlayer player = shadowOf(DefaultAmazonMusicManager.sharedInstance().mp);
        assertEquals(DataSource.toDataSource(sample), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        first.findViewById(R.id.btn_amazon_purchase).performClick();
        Intent purchase = shadowOf(songs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertEquals("http://music.example/buy/first-light", purchase.getDataString());
    }
}
