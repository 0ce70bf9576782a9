/*
 * Walks the options menu through a failed login, a good login, a logout, a login without posting
 * rights and an exit, checking the toast and the visible menu items after each step. login opens
 * LoginActivity from menu item 2, fills in its fields and taps the button. The server's answer
 * arrives asynchronously, so each outcome is awaited with AppHost.idleUntil.
 */
package com.syrafen.language_room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.syrafen.language_room.activity.LoginActivity;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void menuLogsInAndOutAndTellsTheServersReasonForAFailure() throws Exception {
        Activity main = AppHost.launch().get();
        assertEquals("[Login, Exit]", visibleItems(main));

        login(main, "fan", "wrong");
        assertTrue(AppHost.idleUntil(() -> "Login failed: Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the failed login the progress dialog still holds its message but is no longer
        // showing.
        assertEquals("Logging in...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        login(main, "fan", "letmein");
        assertTrue(AppHost.idleUntil(() -> "Logged in successfully".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("[Logout, Exit, New Message, New Content]", visibleItems(main));

        // Item 3 logs out directly, without opening a screen.
        shadowOf(main).clickMenuItem(3);
        assertTrue(AppHost.idleUntil(() -> "Logged out successfully".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("[Login, Exit]", visibleItems(main));

        // A user without posting rights gets neither compose item. This password's MD5 begins
        // with a zero byte, which the app sends too.
        login(main, "listener", "encore180");
        assertTrue(AppHost.idleUntil(() -> "Logged in successfully".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("[Logout, Exit]", visibleItems(main));

        // Item 1 exits by finishing the main activity.
        shadowOf(main).clickMenuItem(1);
        assertTrue(main.isFinishing());
    }

    private static void login(Activity main, String user, String password) {
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.fld_username)).setText(user);
        ((EditText) login.findViewById(R.id.fld_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(login.isFinishing());
    }

    /**
     * Runs both menu callbacks on a new RoboMenu so that visibility reflects the current login
     * state, then joins the visible titles; for example, Login and Exit give "[Login, Exit]".
     */
    static String visibleItems(Activity main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
        }
        return "[" + sb + "]";
    }
}
