/*
 * Checks the Public tab's message list after login: order, truncation, cell colours, media
 * thumbnails, and the path from a row to its detail screen and on to movie playback. The test logs
 * in and waits for six cached messages and four media items, then logs out to show that a private
 * message's media falls back to the placeholder and is fetched again after logging back in. It
 * also checks that the Media tab and a fresh DefaultMediaCache count only content items. Last, it
 * clicks a row, builds the detail activity from the recorded intent, taps its image and checks the
 * movie address the detail screen asks to play.
 */
package com.syrafen.language_room;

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
import android.widget.ImageView;
import android.widget.ListView;

import com.syrafen.language_room.activity.MessageDetailActivity;
import com.syrafen.language_room.activity.MoviePlaybackActivity;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.DefaultMediaCache;
import com.syrafen.language_room.data.MediaCache;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamTest {

    @Test
    public void streamShowsMessagesNewestFirstAndOpensTheirDetailAndMedia() throws Exception {
        TabActivity main = (TabActivity) AppHost.launch().get();
        Coordinator.getUserManager().login("fan", "letmein");
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 6
                && Coordinator.getMediaManager().getMediaContentItemCount() == 4, 20000));
        // Logged out, the server refuses the private message's media: its row shows the loading
        // image. Logged in again (the server answers in order), the row asks again and shows it.
        Coordinator.getUserManager().logout();
        // Logout completes asynchronously, so the row is only bound once the manager reports it;
        // binding earlier could still fetch the media with the old session.
        assertTrue(AppHost.idleUntil(() -> !Coordinator.getUserManager().isLoggedIn(), 20000));
        ListView list = (ListView) AppHost.showTab(main, "Public").findViewById(android.R.id.list);
        // Row 2 is the private message with the poster picture; this view, bound while logged out,
        // is kept for the text and colour checks below.
        View poster = list.getAdapter().getView(2, null, list);
        assertEquals(0xFFCCCCCC, pixel(((ImageView) poster.findViewById(R.id.media_image)).getDrawable()));
        Coordinator.getUserManager().login("fan", "letmein");
        assertTrue(AppHost.idleUntil(() -> Coordinator.getUserManager().isLoggedIn(), 20000));
        // Each poll binds a new row so it asks for the media again; near allows for JPEG rounding,
        // since the picture comes from a compressed file.
        assertTrue(AppHost.idleUntil(() -> near(0xFFF57C00, pixel(((ImageView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.media_image)).getDrawable())), 20000));
        assertEquals("For the fan club only: a first look at the tour poster.", text(poster, R.id.message_text));
        assertEquals(0xFFF8D7E0, pixel(poster.findViewById(R.id.msg_cell_outer_layout).getBackground()));

        // The private message's picture and the mobile assets are not content: the Media tab
        // lists the content items alone, also after a restart that keeps the database.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMediaCache().getCurrentAssetId(MediaCache.ASSET_SPLASH_LANDSCAPE) == 205, 20000));
        assertEquals(4, AppHost.showTab(main, "Media").<ListView>findViewById(android.R.id.list).getCount());
        // A separate cache instance reads the same stored database, as it would after a restart,
        // and must also count only the four content items.
        assertEquals(4, new DefaultMediaCache() { }.getContentPageMediaCount());
        AppHost.showTab(main, "Public");

        // Newest first: 7 (private), 6, 5 (private), 3, 2, 1; 4 was deleted on the server.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Thanks for listening, see you on the road.", text(list.getAdapter().getView(0, null, list), R.id.message_text));
        View clip = list.getAdapter().getView(1, null, list);
        assertEquals("A short clip from the studio.", text(clip, R.id.message_text));
        assertEquals("1:20 PM", text(clip, R.id.time_label));
        assertEquals(0xFFDCEBF7, pixel(clip.findViewById(R.id.msg_cell_outer_layout).getBackground()));
        assertEquals(0xFFE65100, pixel(((ImageView) clip.findViewById(R.id.media_image)).getDrawable()));
        assertEquals("A rose from the stage tonight.", text(list.getAdapter().getView(3, null, list), R.id.message_text));
        String cut = text(list.getAdapter().getView(4, null, list), R.id.message_text);
        // The cut text is 147 characters and ends in three dots, so the truncation keeps the first
        // 144 characters of the message before them.
        assertEquals(147, cut.length());
        assertTrue(cut.startsWith("Rehearsals start tomorrow.") && cut.endsWith("..."));
        assertEquals("Hello everyone, welcome to the room!", text(list.getAdapter().getView(5, null, list), R.id.message_text));

        // Tapping the clip's row opens its detail; tapping the detail's image plays the clip.
        list.performItemClick(clip, 1, 1);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        assertEquals("A short clip from the studio.", text(shown.getWindow().getDecorView(), R.id.message_detail_text));
        shown.findViewById(R.id.message_details_header_image).performClick();
        // The movie screen is started asynchronously after the image tap, so the test polls with
        // peek, which leaves the intent in place, and then pops it.
        assertTrue(AppHost.idleUntil(() -> shadowOf(shown).peekNextStartedActivity() != null, 20000));
        Intent movie = shadowOf(shown).getNextStartedActivity();
        assertEquals(MoviePlaybackActivity.class.getName(), movie.getComponent().getClassName());
        // The expected address is built from the host server's root plus the media path for item
        // 103, so it follows wherever that server runs.
        assertEquals(AppHost.server().root() + "/files/media/103", movie.getStringExtra(MoviePlaybackActivity.EXTRAS_MOVIE_URL_KEY));
    }

}
