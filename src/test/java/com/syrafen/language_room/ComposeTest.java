package com.syrafen.language_room;

import static com.syrafen.language_room.Views.near;
import static com.syrafen.language_room.Views.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrafen.language_room.activity.ComposingActivity;
import com.syrafen.language_room.activity.ImageCaptureActivity;
import com.syrafen.language_room.data.Coordinator;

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
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                jpeg.onPictureTaken(Files.readAllBytes(Paths.get("stubs/media/photo_private.jpg")), camera);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void composerPostsMessagesWithAndWithoutAPhotoAndContent() throws Exception {
        Activity main = AppHost.launch().get();
        Coordinator.getUserManager().login("fan", "letmein");
        assertTrue(AppHost.idleUntil(() -> Coordinator.getUserManager().isLoggedIn()
                && Coordinator.getMessageManager().getCachedMessageCount() == 6, 20000));

        // A message with a photo from the camera.
        Activity composer = compose(main, 4, "Post message");
        Button attach = attachmentButton(composer);
        attach.performClick();
        Intent capture = shadowOf(composer).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(ImageCaptureActivity.class, capture).setup().get();
        camera.findViewById(R.id.btn_capture_image).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        shadowOf(composer).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView preview = (ImageView) composer.findViewById(R.id.img_camera_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertTrue(near(0xFFF57C00, pixel(preview.getDrawable())));
        assertEquals("Remove photo", attach.getText().toString());
        post(composer, "Backstage now");
        assertTrue(AppHost.idleUntil(() -> "Your message was successfully posted.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(AppHost.idleUntil(() -> Coordinator.getMessageManager().getCachedMessageCount() == 7, 20000));
        assertEquals("Backstage now", Coordinator.getMessageManager().getMessageAtIndex(0).getMessageText());
        assertNotEquals(0, Coordinator.getMessageManager().getMessageAtIndex(0).getMediaId());

        // Cancelling the camera leaves the message without a photo; the server refuses an empty one.
        composer = compose(main, 4, "Post message");
        attachmentButton(composer).performClick();
        capture = shadowOf(composer).getNextStartedActivityForResult().intent;
        camera = Robolectric.buildActivity(ImageCaptureActivity.class, capture).setup().get();
        camera.findViewById(R.id.btn_cancel_capture).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertEquals(View.GONE, composer.findViewById(R.id.img_camera_preview).getVisibility());
        ShadowToast.reset();
        post(composer, " ");
        assertTrue(AppHost.idleUntil(() -> "Your message posting failed, please try again later.".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // New content: the last photo is posted as media.
        composer = compose(main, 5, "Post content");
        post(composer, "");
        assertTrue(AppHost.idleUntil(() -> "Your content was successfully posted.".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    private static Activity compose(Activity main, int menuItem, String postLabel) {
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposingActivity.class.getName(), intent.getComponent().getClassName());
        Activity composer = Robolectric.buildActivity(ComposingActivity.class, intent).setup().get();
        assertEquals(postLabel, ((Button) composer.findViewById(R.id.btn_post_message)).getText().toString());
        return composer;
    }

    private static Button attachmentButton(Activity composer) {
        ViewGroup form = (ViewGroup) composer.findViewById(R.id.btn_post_message).getParent();
        Button attach = (Button) form.getChildAt(form.indexOfChild(composer.findViewById(R.id.btn_post_message)) - 1);
        assertEquals("Add photo", attach.getText().toString());
        return attach;
    }

    private static void post(Activity composer, String text) {
        ((EditText) composer.findViewById(R.id.message_text)).setText(text);
        composer.findViewById(R.id.btn_post_message).performClick();
        assertTrue(composer.isFinishing());
    }
}
