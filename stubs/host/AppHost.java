/*
 * Host side of running the app here: Robolectric stands in for the device. This starts the
 * chat-service replacement, points the app at it (the language_room.server setting), starts the
 * manifest's launcher activity through the real Application, and lets the app's background work
 * reach the main thread.
 */
package host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import chatservice.ChatService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class AppHost {

    private static ChatService server;

    /**
     * Starts the replacement once a JVM, from the seed file named by -Dchat.seed (stubs/seed.json
     * by default), and points the app at it.
     */
    public static synchronized ChatService server() throws Exception {
        if (server == null) {
            server = new ChatService(new File(System.getProperty("chat.seed", "stubs/seed.json"))).start();
            System.setProperty("language_room.server", server.root());
        }
        return server;
    }

    /** Starts the activity that the manifest names as the launcher, as the device's launcher would. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        server();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Selects a tab of the launcher's TabActivity, as a tap on it would, and answers its activity. */
    public static Activity showTab(TabActivity main, String tag) throws InterruptedException {
        main.getTabHost().setCurrentTabByTag(tag);
        idleUntil(() -> false, 200);
        return main.getLocalActivityManager().getActivity(tag);
    }

    /** Runs the main thread's messages until the condition holds; answers whether it did in time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
