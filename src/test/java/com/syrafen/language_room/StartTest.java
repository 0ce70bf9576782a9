/*
 * Launches the app's tab screen and checks the About tab's image, the first-run toast, the first
 * three tab labels and icons, and the two tabs that appear once data arrives. A second
 * AboutActivity is then built with an accelerometer added to the shadow sensor manager before
 * setup, so its listener registration can be observed and shown to end on destroy. The two helpers
 * read a tab's title and icon through the platform ids inside each tab indicator.
 */
package com.syrafen.language_room;

import static com.syrafen.language_room.Views.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syrafen.language_room.activity.AboutActivity;

import host.AppHost;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsTabsWithIconsAndTheAboutTabItsImageAndFirstRunToastOnce() throws Exception {
        TabActivity main = (TabActivity) AppHost.launch().get();
        TabWidget tabs = main.getTabWidget();

        // The local activity manager finds tab activities by their id, and the test relies on the
        // About tab's id being the same string as its label.
        Activity about = main.getLocalActivityManager().getActivity("About");
        assertEquals(0xFF283593, pixel(((ImageView) about.findViewById(R.id.about_image)).getDrawable()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Since this is the first time"));

        assertEquals("About", label(tabs, 0));
        assertEquals("Stream", label(tabs, 1));
        assertEquals("Media", label(tabs, 2));
        // The selected tab's icon differs from the others'.
        assertEquals(0xFF42A5F5, pixel(icon(tabs, 0)));
        assertEquals(0xFF2F5A31, pixel(icon(tabs, 1)));
        assertEquals(0xFF7A5012, pixel(icon(tabs, 2)));

        // Songs and More are added when the song list, mobile assets and events arrive.
        assertTrue(AppHost.idleUntil(() -> tabs.getTabCount() == 5, 20000));
        Set<String> later = new HashSet<>();
        later.add(label(tabs, 3));
        later.add(label(tabs, 4));
        assertEquals(Set.of("More", "Songs"), later);
        assertNotEquals(pixel(icon(tabs, 3)), pixel(icon(tabs, 4)));

        // Once shown, the toast stays away. Leaving the screen ends its accelerometer listener.
        ShadowToast.reset();
        ActivityController<AboutActivity> again = Robolectric.buildActivity(AboutActivity.class);
        // The sensor must exist before setup, since the activity registers its listener during its
        // lifecycle calls; added afterwards, hasListener would find nothing to check.
        SensorManager sensors = (SensorManager) again.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        again.setup();
        // No toast on the second AboutActivity shows the first launch already set whatever marks
        // the first run as done.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(shadowOf(sensors).hasListener(again.get()));
        again.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(again.get()));
    }

    private static String label(TabWidget tabs, int i) {
        return ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString();
    }

    private static Drawable icon(TabWidget tabs, int i) {
        return ((ImageView) tabs.getChildTabViewAt(i).findViewById(android.R.id.icon)).getDrawable();
    }
}
