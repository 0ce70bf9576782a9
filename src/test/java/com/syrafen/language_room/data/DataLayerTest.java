/*
 * Exercises the data layer with no screen in front: media lookups for the bundled image and a
 * fetched preview, the settings store, the message URL request, and the app's low-memory and
 * terminate hooks. Each asynchronous part is awaited through AppHost.idleUntil, and the message
 * cache's memCache field is read directly to observe the flush.
 */
package com.syrafen.language_room.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.syrafen.language_room.SyrafenBase;
import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.Message;
import com.syrafen.language_room.rest.MessageURLMessage;
import com.syrafen.language_room.rest.ServerManager;

import host.AppHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void dataCallsWithNoScreen() throws Exception {
        AppHost.launch();
        MediaManager media = Coordinator.getMediaManager();

        // The bundled about image answers a content URI and its file; a fetched preview its file.
        assertEquals(Uri.parse("content://com.syrafen.language_room/-1"), media.getMediaURIForId(-1));
        ParcelFileDescriptor bundled = media.getMediaPFDForId(-1, false);
        assertNotNull(bundled);
        assertTrue(bundled.getStatSize() > 0);
        bundled.close();
        assertTrue(AppHost.idleUntil(() -> media.getMediaContentItemCount() == 4, 20000));
        // For a fetched item the URI's path is a local file, so its bytes can be compared directly
        // with the preview stub the server sends.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/photo_rose_preview.jpg")),
                Files.readAllBytes(new File(media.getMediaURIForId(101).getPath()).toPath()));

        // Settings: the last value set is read back, also by a new instance after a restart.
        SettingsDB.sharedInstance().setValueForKey("volume", "3");
        SettingsDB.sharedInstance().setValueForKey("volume", "7");
        assertEquals("7", SettingsDB.sharedInstance().getValueForKey("volume"));
        // A new instance reading 7 as an int shows the value was written to storage, not only held
        // by the shared instance, and that the later write replaced the earlier 3.
        assertEquals(7, new SettingsDB().getIntValueForKey("volume"));
        assertEquals("none", new SettingsDB().getValueForKeyWithDefault("missing", "none"));

        // A message's public URL serves the message.
        AtomicReference<String> url = new AtomicReference<>();
        // Each callback except abort sets the reference, so the wait ends on success, error or
        // failure; an abort leaves it null and the wait times out after 20 seconds.
        ServerManager.sharedInstance().getMessageURL(3, new Completion() {
            public void messageDidCompleteOk(Message m) { url.set(((MessageURLMessage) m).getURL()); }
            public void messageDidCompleteWithErrors(Message m) { url.set("error " + m.errorAtIndex(0).getErrorCode()); }
            public void messageAborted(Message m) { }
            public void messageFailed(Message m) { url.set("failed"); }
        });
        assertTrue(AppHost.idleUntil(() -> url.get() != null, 20000));
        // Opening the returned URL fetches the message's public page from the host server, which
        // must contain that message's text.
        try (InputStream page = new URL(url.get()).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("A rose from the stage tonight."));
        }

        // Low memory flushes the message cache; terminating ends message updates.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 4, 20000));
        // Reading a message loads it into the in-memory cache, so the flush below has something to
        // empty.
        Coordinator.getMessageManager().getMessageAtIndex(0);
        DefaultMessageCache cache = (DefaultMessageCache) Coordinator.getMessageCache();
        assertFalse(cache.memCache.isEmpty());
        SyrafenBase app = (SyrafenBase) RuntimeEnvironment.getApplication();
        app.onLowMemory();
        assertTrue(cache.memCache.isEmpty());
        app.onTerminate();
        // The update thread is found by its name; the poll succeeds once no live thread carries
        // it, within 5 seconds.
        assertTrue(AppHost.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("Message Manager Update Thread")), 5000));
    }
}
