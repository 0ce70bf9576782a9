/*
 * Checks the Media tab against the stub server: four rows with their titles and preview colours,
 * the full-size viewer, the movie and sound players, and the removal of an item deleted on the
 * server. Rows are bound through the list's adapter, and clicks go through performItemClick. Each
 * started activity is built by hand from its captured intent. Every server round trip is awaited
 * with AppHost.idleUntil.
 */
package com.syrafen.language_room;

import static com.syrafen.language_room.Views.pixel;
import static com.syrafen.language_room.Views.near;
import static com.syrafen.language_room.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.syrafen.language_room.activity.AudioPlaybackActivity;
import com.syrafen.language_room.activity.ImageViewActivity;
import com.syrafen.language_room.activity.MoviePlaybackActivity;
import com.syrafen.language_room.data.Coordinator;

import host.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    @Test
    public void mediaTabShowsPreviewsAndOpensTheViewerAndPlayers() throws Exception {
        TabActivity main = (TabActivity) AppHost.launch().get();
        // Four content items must be cached before the tab is shown, so that every row exists at
        // once.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMediaManager().getMediaContentItemCount() == 4, 20000));
        Activity media = AppHost.showTab(main, "Media");
        ListView list = (ListView) media.findViewById(android.R.id.list);

        String[] titles = { "Warm-up tone", "Studio clip", "Forest walk", "Rose on the stage" };
        int[] previews = { 0xFF00838F, 0xFFE65100, 0xFF388E3C, 0xFFC2185B };
        // Each row is bound afresh from the adapter; titles and preview colours pair up by index,
        // 0 through 3.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(list.getAdapter().getView(i, null, list), R.id.message_text));
            assertTrue(near(previews[i], pixel(((ImageView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.media_image)).getDrawable())));
        }

        // A picture opens the viewer, which fetches the full image: loading image until it comes.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent viewer = shadowOf(media).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // Row 3 maps to media id 101, which the viewer receives as its image_id extra.
        assertEquals(101, viewer.getIntExtra("image_id", 0));
        ImageView image;
        // The viewer is built and its first image read while the server object's monitor is held;
        // that first image must be the loading image, checked by exact colour.
        synchronized (AppHost.server()) {
            android.view.ViewGroup content = (android.view.ViewGroup) Robolectric.buildActivity(ImageViewActivity.class, viewer)
                    .setup().get().findViewById(android.R.id.content);
            image = (ImageView) content.getChildAt(0);
            assertEquals(0xFFCCCCCC, pixel(image.getDrawable()));
        }
        ImageView shown = image;
        // A width of 320 shows that the full image has replaced the loading one.
        assertTrue(AppHost.idleUntil(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 320, 20000));
        assertTrue(near(0xFFC2185B, pixel(shown.getDrawable())));

        // A movie and a sound play through their stream URLs from the server.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The player is started only after an asynchronous answer, so the test waits for a started
        // activity before reading it.
        assertTrue(AppHost.idleUntil(() -> shadowOf(media).peekNextStartedActivity() != null, 20000));
        Intent movie = shadowOf(media).getNextStartedActivity();
        assertEquals(MoviePlaybackActivity.class.getName(), movie.getComponent().getClassName());
        VideoView video = (VideoView) Robolectric.buildActivity(MoviePlaybackActivity.class, movie).setup().get()
                .findViewById(R.id.video_surface);
        // The URI is the server root plus /files/media/ and the item's id, 103 for the movie.
        assertEquals(AppHost.server().root() + "/files/media/103", shadowOf(video).getVideoURIString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(AppHost.idleUntil(() -> shadowOf(media).peekNextStartedActivity() != null, 20000));
        Intent audio = shadowOf(media).getNextStartedActivity();
        assertEquals(AudioPlaybackActivity.class.getName(), audio.getComponent().getClassName());
        VideoView sound = (VideoView) Robolectric.buildActivity(AudioPlaybackActivity.class, audio).setup().get()
                .findViewById(R.id.audio_surface);
        assertEquals(AppHost.server().root() + "/files/media/104", shadowOf(sound).getVideoURIString());
        // The sound can't be played: the player's error takes the buffering dialog away.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The player's error listener is called by hand with an unknown error.
        shadowOf(sound).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The server deletes a picture: it leaves the tab, the cache and the disk at the next
        // content-list fetch.
        File preview = new File(Environment.getExternalStorageDirectory(), "syrafen/cache/language_room/P_102");
        assertTrue(preview.exists());
        AppHost.server().deleteMedia(102);
        Coordinator.getMediaManager().forceFetchFromServer();
        // Deleting 102 takes the list from four rows to three.
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 3, 20000));
        assertNull(Coordinator.getMediaManager().getMediaImageById(102, true));
        assertFalse(preview.exists());
        // Measured and laid out at 480 by 800 so the list creates child views. Children 1 and 2
        // now read Studio clip and Rose on the stage, so Forest walk, formerly row 2, is the item
        // that was removed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Studio clip", text(list.getChildAt(1), R.id.message_text));
        assertEquals("Rose on the stage", text(list.getChildAt(2), R.id.message_text));
    }
}
