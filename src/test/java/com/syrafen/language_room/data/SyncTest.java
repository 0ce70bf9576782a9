/*
 * Checks the first sync after launch and later media fetches against the host server. A message
 * the server has deleted is cached before launch; the test waits until the sync has removed it and
 * loaded media, both events and the mobile assets, then checks the stored delete token, handle,
 * shop address, asset ids and the about and headshot images. It then steps the media fetch from
 * older to newer items, posts an image after logging in and finds it first in the list, and
 * restarts message polling to see a single update thread.
 */
package com.syrafen.language_room.data;

import static com.syrafen.language_room.Views.near;
import static com.syrafen.language_room.Views.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.activity.AboutActivity;

import host.AppHost;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
    /**
     * Datastore key under which the media manager keeps its fetch direction: 0 while it fetches
     * older items, 1 once it fetches newer ones.
     */
    private static final String FETCH_DIRECTION_KEY = "com.nouvs.data.DefaultMediaManager.fetchDirection";

    @Test
    public void syncBringsMessagesWithDeletesMediaBothWaysEventsAndAssets() throws Exception {
        // Called first so the host server exists before the cache is seeded and the app launched.
        AppHost.server();
        // Cached before the server deleted it: the first sync removes it.
        Coordinator.getMessageCache().addMessages(new Message[] { new Message(false, 4, 0, "Soundcheck went long, sorry!", "11:30 AM") });
        AppHost.launch();
        MediaCache cache = Coordinator.getMediaCache();
        // One cached message with id 6 shows the sync dropped the seeded id 4 and added the
        // server's message; all five conditions must hold within 20 seconds.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 1
                && Coordinator.getMessageManager().getMessageAtIndex(0).getId() == 6
                && Coordinator.getMediaManager().getMediaContentItemCount() == 4
                && Coordinator.getEventManager().getEventList().size() == 2
                && cache.getCurrentAssetId(MediaCache.ASSET_SPLASH_LANDSCAPE) == 205, 20000));
        assertNull(Coordinator.getMessageManager().getMessageById(4));
        // The stored delete token shows the sync recorded the server's deletions.
        assertEquals("1", Datastore.sharedInstance().getValueForKey("delete_token", ""));

        // Mobile assets: Twitter handle, shop address, and the server's headshot and about images.
        assertEquals("theartist", Datastore.sharedInstance().getValueForKey("twitter_handle", ""));
        assertEquals("http://shop.example/theartist", Datastore.sharedInstance().getValueForKey("merchant_url", ""));
        // Asset kinds 1 to 5 map to ids 201 to 205; for example kind 3 must hold id 203.
        for (int asset = 1; asset <= 5; asset++) {
            assertEquals(200 + asset, cache.getCurrentAssetId(asset));
        }
        ImageView about = (ImageView) Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_image);
        assertTrue(near(0xFF7B1FA2, pixel(about.getDrawable())));
        // The headshot bitmap is wrapped in a drawable only to read a pixel from it; near allows
        // for JPEG rounding.
        assertTrue(near(0xFF5D4037, ((BitmapDrawable) new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Coordinator.getMediaManager().getHeadshot())).getBitmap().getPixel(1, 1)));
        assertEquals("Late Show", Coordinator.getEventManager().getEventList().get(1).getName());

        // Media: older first; once there is nothing older (error 36), newer.
        assertEquals(0, Datastore.sharedInstance().getValueForKey(FETCH_DIRECTION_KEY, 0));
        // One forced fetch runs out of older media and switches the stored direction from 0 to 1.
        Coordinator.getMediaManager().forceFetchFromServer();
        assertTrue(AppHost.idleUntil(() -> Datastore.sharedInstance().getValueForKey(FETCH_DIRECTION_KEY, 0) == 1, 20000));
        Coordinator.getUserManager().login("fan", "letmein");
        assertTrue(AppHost.idleUntil(() -> Coordinator.getUserManager().isLoggedIn(), 20000));
        Coordinator.getMediaManager().postMedia("", MediaManager.MEDIA_TYPE_IMAGE,
                ByteBuffer.wrap(Files.readAllBytes(Paths.get("stubs/media/photo_rose.jpg"))));
        Coordinator.getMediaManager().forceFetchFromServer();
        // The posted image raises the content count from four to five, and the newer-first fetch
        // puts it at index 0 with an id above 205.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMediaManager().getMediaContentItemCount() == 5, 20000));
        assertTrue(Coordinator.getMediaManager().getMediaContentIdAtIndex(0) > 205);

        // Message polling, stopped and at once begun again, runs on one thread.
        Coordinator.getMessageManager().endUpdates();
        Coordinator.getMessageManager().beginUpdates();
        // Exactly one named update thread after ending and beginning shows the restart neither
        // left the old thread running nor started two.
        assertTrue(AppHost.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Message Manager Update Thread")).count() == 1, 3000));
    }
}
