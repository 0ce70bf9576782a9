/*
 * Drives the More tab end to end under Robolectric. The host launches the tab screen and the test
 * waits until all five tabs and both events exist, then opens each of the three list rows through
 * the open helper and checks what the resulting screen loaded. The helper checks a row's label,
 * clicks it, reads the intent the More activity recorded, and builds the target activity from that
 * very intent, so each screen is tested with exactly what the app asked for. The event rows are
 * then read for their texts, the intents their two buttons start, and which controls are hidden.
 */
package com.syrafen.language_room;

import static com.syrafen.language_room.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.syrafen.language_room.activity.EventListActivity;
import com.syrafen.language_room.activity.MerchandiseActivity;
import com.syrafen.language_room.activity.TwitterActivity;
import com.syrafen.language_room.data.Coordinator;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void moreTabOpensShopTwitterAndEventsWithTheirLinks() throws Exception {
        TabActivity main = (TabActivity) AppHost.launch().get();
        // Both conditions must hold before going on: the More tab only exists once five tabs are
        // present, and the Events screen reads the event list, which must already hold both events
        // or the row checks below would find fewer rows; the wait gives up after 20 seconds.
        assertTrue(AppHost.idleUntil(() -> main.getTabWidget().getTabCount() == 5
                && Coordinator.getEventManager().getEventList().size() == 2, 20000));
        Activity more = AppHost.showTab(main, "More");
        ListView list = (ListView) more.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        Activity shop = open(more, list, 0, "Shop", MerchandiseActivity.class);
        assertEquals("http://shop.example/theartist", shadowOf((WebView) shop.findViewById(R.id.webkitview)).getLastLoadedUrl());
        // A tap on the row beside its label opens the same screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // getNextStartedActivity removes the intent it returns, so this check consumes the one
        // started by the item click; otherwise the open call below would read that stale intent
        // instead of the one its own label click starts.
        assertEquals(TwitterActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        Activity twitter = open(more, list, 1, "Twitter", TwitterActivity.class);
        assertTrue(shadowOf((WebView) twitter.findViewById(R.id.webkitview)).getLastLoadDataWithBaseURL().data
                .contains("from:theartist"));

        Activity events = open(more, list, 2, "Events", EventListActivity.class);
        ListView rows = (ListView) events.findViewById(android.R.id.list);
        // getView with a null convertView inflates and binds a fresh row, so each check reads a
        // row built from the event data rather than a recycled view.
        View opener = rows.getAdapter().getView(0, null, rows);
        assertEquals("Spring Tour Opener", text(opener, R.id.lbl_event_name));
        assertEquals("Town Hall", text(opener, R.id.lbl_event_location));
        assertEquals("2027-03-14 20:00", text(opener, R.id.lbl_event_date));
        assertEquals("$25", text(opener, R.id.lbl_event_ticket_price));
        assertEquals("All ages", text(opener, R.id.lbl_event_age_limit));
        opener.findViewById(R.id.btn_event_ticket).performClick();
        assertEquals("http://tickets.example/opener", shadowOf(events).getNextStartedActivity().getDataString());
        opener.findViewById(R.id.btn_event_venue).performClick();
        assertEquals("http://venue.example/town-hall", shadowOf(events).getNextStartedActivity().getDataString());

        // No price and no ticket link: both are hidden, the venue stays.
        View late = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.GONE, late.findViewById(R.id.lbl_event_ticket_price).getVisibility());
        assertEquals(View.GONE, late.findViewById(R.id.btn_event_ticket).getVisibility());
        assertEquals(View.VISIBLE, late.findViewById(R.id.btn_event_venue).getVisibility());
    }

    /**
     * Returns the activity built from the intent the clicked row started; the label click itself
     * must start the activity, since the intent is read straight after it.
     */
    private static Activity open(Activity more, ListView list, int row, String label, Class<? extends Activity> screen) {
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(label, text(view, R.id.lbl_more_label));
        view.findViewById(R.id.lbl_more_label).performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
