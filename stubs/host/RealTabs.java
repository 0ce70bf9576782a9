/*
 * Host side: Robolectric's own TabActivity and TabHost shadows keep tabs in a list and start
 * nothing. These shadows let the framework's real TabActivity, TabHost and TabSpec run instead, so
 * the tab strip is the one a device shows; the LocalActivityManager shadow starts each tab's
 * activity through Robolectric, as the device's activity thread would, and hands its window to
 * the TabHost.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class HostedTabActivities {
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private String currentId;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            if (!started.containsKey(id)) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // Not made visible on its own: the TabHost shows its window inside the tab content.
                started.put(id, Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().postResume());
            }
            currentId = id;
            return started.get(id).get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return getActivity(currentId);
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }
    }
}
