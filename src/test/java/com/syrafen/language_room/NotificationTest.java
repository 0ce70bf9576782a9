/*
 * Checks that the background service started when the main screen pauses posts a notice for new
 * messages and another for new media. The test first logs in and waits until the message cache and
 * the stored media fetch direction have settled, so that only later changes count as new. It then
 * pauses the screen, takes the service intent that the pause recorded, runs that service, and
 * posts first a message and then an image, polling the shadow notification manager for the notice
 * ids 2 and 1.
 */
package com.syrafen.language_room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Datastore;
import com.syrafen.language_room.data.MediaManager;

import host.AppHost;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void servicePostsNewMessageAndNewMediaNoticesWhileTheScreenIsPaused() throws Exception {
        ActivityController<?> main = AppHost.launch();
        Coordinator.getUserManager().login("fan", "letmein");
        Coordinator.getMediaManager().forceFetchFromServer();
        // A fetch direction of 1 means older media has run out and fetches ask for newer items, so
        // the image posted later is found by the next forced fetch.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 6
                && Datastore.sharedInstance().getValueForKey("com.nouvs.data.DefaultMediaManager.fetchDirection", 0) == 1, 20000));

        main.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyrafenService.class.getName(), started.getComponent().getClassName());
        // The service is built from the recorded intent so it receives exactly what the pause
        // sent; startCommand passes no flags and start id 1.
        Robolectric.buildService(SyrafenService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notices = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        Coordinator.getMessageManager().postMessage("Encore tonight!", false);
        // Notices are looked up by id: 2 carries the message notice here, 1 the media notice
        // below.
        assertTrue(AppHost.idleUntil(() -> notices.getNotification(2) != null, 20000));
        assertEquals("New Message", notices.getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Artist has posted new messages.", notices.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Coordinator.getMediaManager().postMedia("", MediaManager.MEDIA_TYPE_IMAGE,
                ByteBuffer.wrap(Files.readAllBytes(Paths.get("stubs/media/photo_rose.jpg"))));
        Coordinator.getMediaManager().forceFetchFromServer();
        assertTrue(AppHost.idleUntil(() -> notices.getNotification(1) != null, 20000));
        assertEquals("New Media", notices.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
