/*
 * Drives the compose flow end to end under Robolectric. It logs in, opens the composer from the
 * options menu, attaches photos through a shadowed camera, posts, and then checks the toast, the
 * cached messages and the Media tab. PhotoCamera replaces Camera.takePicture so that a capture
 * delivers bytes read from a JPEG file straight to the JPEG callback. The helpers go in order:
 * compose opens a composer, attachPhoto or attachmentButton work on it, and post sends it. Each
 * server answer is awaited with AppHost.idleUntil, and the message and media counts carry over
 * from one scenario to the next within the single test.
 */
package com.syrafen.language_room;

import static com.syrafen.language_room.Views.near;
import static com.syrafen.language_room.Views.pixel;
import static com.syrafen.language_room.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrafen.language_room.activity.ComposingActivity;
import com.syrafen.language_room.activity.ImageCaptureActivity;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Datastore;

import host.AppHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ComposeTest.PhotoCamera.class)
public class ComposeTest {

    /** The camera is a device: this one hands the app a real JPEG where Robolectric's gives none. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, passed back to the callback as its camera argument.
         */
        @RealObject
        Camera camera;

        /**
         * Calls the JPEG callback at once with the file's bytes, so a capture click stores the
         * shot and finishes the capture screen before performClick returns. A read failure is
         * rethrown as IllegalStateException.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                jpeg.onPictureTaken(Files.readAllBytes(Paths.get("stubs/media/photo_private.jpg")), camera);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Datastore key polled to tell that a forced media fetch has completed; it reads 1 after the
     * first one.
     */
    private static final String FETCH_DIRECTION_KEY = "com.nouvs.data.DefaultMediaManager.fetchDirection";

    @Test
    public void composerPostsMessagesWithAndWithoutAPhotoAndContent() throws Exception {
        // Waiting for six cached messages gives each later count a fixed base: 7 after the photo
        // message, still 7 after the refused one, and 8 after the private one.
        Activity main = AppHost.launch().get();
        Coordinator.getUserManager().login("fan", "letmein");
        assertTrue(AppHost.idleUntil(() -> Coordinator.getUserManager().isLoggedIn()
                && Coordinator.getMessageManager().getCachedMessageCount() == 6, 20000));

        // A message with a photo from the camera, "Public message" ticked: it comes back public.
        Activity composer = compose(main, 4, "Post message");
        Button attach = attachPhoto(composer);
        ImageView preview = (ImageView) composer.findViewById(R.id.img_camera_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Compared with near rather than exact equality, as the preview is decoded and scaled from
        // the JPEG.
        assertTrue(near(0xFFF57C00, pixel(preview.getDrawable())));
        assertEquals("Remove photo", attach.getText().toString());
        post(composer, "Backstage now");
        assertTrue(AppHost.idleUntil(() -> "Your message was successfully posted.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The toast comes first; the count then shows that the posted message reached the cache.
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 7, 20000));
        // Index 0 holds the newest message, here the one just posted.
        assertEquals("Backstage now", Coordinator.getMessageManager().getMessageAtIndex(0).getMessageText());
        // A non-zero media id shows that the photo was sent with the message.
        assertNotEquals(0, Coordinator.getMessageManager().getMessageAtIndex(0).getMediaId());
        assertFalse(Coordinator.getMessageManager().getMessageAtIndex(0).isPrivate());

        // Cancelling the camera leaves the message without a photo; the server refuses an empty one.
        composer = compose(main, 4, "Post message");
        // Clicked directly, not through attachPhoto, so the test can cancel instead of capturing.
        attachmentButton(composer).performClick();
        Intent capture = shadowOf(composer).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(ImageCaptureActivity.class, capture).setup().get();
        camera.findViewById(R.id.btn_cancel_capture).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // The cancel result is not delivered to the composer here; its preview simply stays hidden
        // as it was at the start.
        assertEquals(View.GONE, composer.findViewById(R.id.img_camera_preview).getVisibility());
        // Cleared again just before posting, so only a toast from this post can match.
        ShadowToast.reset();
        post(composer, " ");
        assertTrue(AppHost.idleUntil(() -> "Your message posting failed, please try again later.".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // "Public message" unticked: the message comes back private.
        composer = compose(main, 4, "Post message");
        ((CheckBox) composer.findViewById(R.id.chbx_is_public)).setChecked(false);
        post(composer, "Members only tonight");
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 8, 20000));
        assertEquals("Members only tonight", Coordinator.getMessageManager().getMessageAtIndex(0).getMessageText());
        assertTrue(Coordinator.getMessageManager().getMessageAtIndex(0).isPrivate());

        // New content whose photo was removed sends no photo: the server refuses it.
        composer = compose(main, 5, "Post content");
        // The returned button is clicked once more, which removes the photo just attached.
        attachPhoto(composer).performClick();
        assertEquals(View.GONE, composer.findViewById(R.id.img_camera_preview).getVisibility());
        post(composer, "Nothing attached");
        assertTrue(AppHost.idleUntil(() -> "Your content posting failed, please try again later.".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // New content with a photo comes back in the Media tab under its caption.
        composer = compose(main, 5, "Post content");
        attachPhoto(composer);
        post(composer, "Encore tonight");
        assertTrue(AppHost.idleUntil(() -> "Your content was successfully posted.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The first forced fetch is awaited through the stored fetch direction reaching 1. Only
        // after a second fetch does the content count reach 5 with the new item.
        Coordinator.getMediaManager().forceFetchFromServer();
        assertTrue(AppHost.idleUntil(() -> Datastore.sharedInstance().getValueForKey(FETCH_DIRECTION_KEY, 0) == 1, 20000));
        Coordinator.getMediaManager().forceFetchFromServer();
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMediaManager().getMediaContentItemCount() == 5, 20000));
        ListView media = (ListView) AppHost.showTab((TabActivity) main, "Media").findViewById(android.R.id.list);
        // Row 0 of the Media tab carries the new caption.
        assertEquals("Encore tonight", text(media.getAdapter().getView(0, null, media), R.id.message_text));
    }

    /** Takes a photo with the camera and attaches it; answers the attachment button. */
    private static Button attachPhoto(Activity composer) {
        Button attach = attachmentButton(composer);
        attach.performClick();
        // The shadow records the composer's startActivityForResult. The same intent builds the
        // capture screen and later carries the result back.
        Intent capture = shadowOf(composer).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(ImageCaptureActivity.class, capture).setup().get();
        // With PhotoCamera this click runs onPictureTaken synchronously, so the result code and
        // the finishing state can be asserted right away.
        camera.findViewById(R.id.btn_capture_image).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        // receiveResult matches the intent to the composer's request code and calls its
        // onActivityResult with RESULT_OK, which shows the preview and relabels the button.
        shadowOf(composer).receiveResult(capture, Activity.RESULT_OK, null);
        return attach;
    }

    /**
     * Menu item 4 opens the composer in message mode and item 5 in content mode; postLabel checks
     * that the mode arrived, for example 5 gives "Post content".
     */
    private static Activity compose(Activity main, int menuItem, String postLabel) {
        // Toasts are cleared for each new composer so the next awaited toast belongs to this post.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposingActivity.class.getName(), intent.getComponent().getClassName());
        Activity composer = Robolectric.buildActivity(ComposingActivity.class, intent).setup().get();
        assertEquals(postLabel, ((Button) composer.findViewById(R.id.btn_post_message)).getText().toString());
        return composer;
    }

    private static Button attachmentButton(Activity composer) {
        // Found as the view just before the post button in their shared parent, and it must read
        // "Add photo".
        ViewGroup form = (ViewGroup) composer.findViewById(R.id.btn_post_message).getParent();
        Button attach = (Button) form.getChildAt(form.indexOfChild(composer.findViewById(R.id.btn_post_message)) - 1);
        assertEquals("Add photo", attach.getText().toString());
        return attach;
    }

    private static void post(Activity composer, String text) {
        ((EditText) composer.findViewById(R.id.message_text)).setText(text);
        composer.findViewById(R.id.btn_post_message).performClick();
        // Each post closes the composer at once, before any server answer.
        assertTrue(composer.isFinishing());
    }
}
