/*
 * The app's start here: runs MainScreen under Robolectric (the host) against the chat-service
 * replacement, lets the first sync come in, prints the tabs and what the Stream and Media lists
 * show, and writes a screenshot of the Stream tab to target/screen-stream.png. Run it with the README's start
 * command; it is not one of the tests.
 */
package host;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syrafen.language_room.data.Coordinator;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Chat service replacement at " + AppHost.server().root());
        TabActivity main = (TabActivity) AppHost.launch().get();
        AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() > 0
                && Coordinator.getMediaManager().getMediaContentItemCount() > 0
                && main.getTabWidget().getTabCount() > 4, 20000);
        AppHost.idleUntil(() -> false, 1000);

        TabWidget tabs = main.getTabWidget();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(texts(tabs.getChildTabViewAt(i)));
        }
        System.out.println("Tabs: " + names);
        printList(main, "Public", "Stream");
        printList(main, "Media", "Media");
        AppHost.showTab(main, "Public");
        screenshot(main, "target/screen-stream.png");
    }

    private static void printList(TabActivity main, String tag, String title) throws Exception {
        Activity tab = AppHost.showTab(main, tag);
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        System.out.println(title + " (" + list.getAdapter().getCount() + " rows):");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
        }
    }

    /** The texts of a view and its children, joined by " | ". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (t.length() > 0) {
                    sb.append(sb.length() == 0 ? "" : " | ").append(t);
                }
            }
        }
        return sb.toString();
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
