/*
 * Collects text, a public or private choice and an optional camera photo, and hands them to the
 * message manager or the media manager depending on the POST_MODE extra. Tapping the attachment
 * button starts ImageCaptureActivity for a result. onActivityResult then shows a preview of the
 * stored shot and relabels the button to remove it. hasAttachment is the flag these steps share:
 * the post click reads it to choose between postMessage, postMessageWithImage and postMedia, and
 * takes the photo bytes from the media manager rather than from this screen.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.MediaManager;

/**
 * Writes a new message (POST_MODE 0) or new content (POST_MODE 1), with an optional photo from
 * ImageCaptureActivity. MainScreen's listeners toast the outcome of the post.
 */
public class ComposingActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra read with getInt in onCreate; a value of 1 selects content posting and any
	 * other value selects a message.
	 */
	public static final String POST_MODE = "POST_MODE";

	private static final int MODE_MEDIA = 1;
	/**
	 * Passed to startActivityForResult and matched in onActivityResult, so results of other
	 * requests are ignored.
	 */
	private static final int REQUEST_CAMERA_SHOT = 1;

	// Shown photo size, in pixels
	private static final int PREVIEW_SIZE = 240;

	protected int postMode;
	/**
	 * True only between a successful camera result and the next remove tap; onClick reads it to
	 * decide whether photo bytes are sent.
	 */
	protected boolean hasAttachment = false;
	/**
	 * Kept from the attachment click so onActivityResult can relabel the button; it stays null
	 * until the button has been tapped.
	 */
	protected Button attachmentButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messagecomposerlayout);

		postMode = getIntent().getExtras().getInt(POST_MODE);

		Button post = (Button)findViewById(R.id.btn_post_message);
		// Mode 1 gives the content label, which the tests read as "Post content"; any other mode
		// gives the message label.
		post.setText(postMode == MODE_MEDIA ? R.string.btn_lbl_post_content : R.string.btn_lbl_post_message);
		post.setOnClickListener(this);
	}

	/**
	 * Set by the layout on the attachment button: adds a photo, or removes the one attached.
	 */
	public void onAttachmentClicked(View v) {
		attachmentButton = (Button)v;
		// A tap with a photo attached only hides the preview and clears the flag; the shot stays
		// in the media manager but is no longer sent.
		if (hasAttachment) {
			hasAttachment = false;
			findViewById(R.id.img_camera_preview).setVisibility(View.GONE);
			attachmentButton.setText(R.string.btn_lbl_add_attachment);
		} else {
			startActivityForResult(new Intent(this, ImageCaptureActivity.class), REQUEST_CAMERA_SHOT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture arrives as RESULT_CANCELED and changes nothing, so the composer
		// stays without a photo.
		if (requestCode == REQUEST_CAMERA_SHOT && resultCode == RESULT_OK) {
			ImageView preview = (ImageView)findViewById(R.id.img_camera_preview);
			// The shot is read back from the media manager, where ImageCaptureActivity stored it,
			// at 240 by 240 for the preview.
			preview.setImageBitmap(Coordinator.getMediaManager().getCameraShotImage(PREVIEW_SIZE, PREVIEW_SIZE));
			preview.setVisibility(View.VISIBLE);
			hasAttachment = true;
			if (attachmentButton != null) {
				attachmentButton.setText(R.string.btn_lbl_remove_attachment);
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_post_message) {
			String text = ((EditText)findViewById(R.id.message_text)).getText().toString();
			// The box is ticked for public, so its value is inverted: ticked gives isPrivate
			// false.
			boolean isPrivate = !((CheckBox)findViewById(R.id.chbx_is_public)).isChecked();

			// Content posting passes no privacy flag; without an attachment it sends null bytes.
			if (postMode == MODE_MEDIA) {
				Coordinator.getMediaManager().postMedia(text, MediaManager.MEDIA_TYPE_IMAGE,
						hasAttachment ? Coordinator.getMediaManager().getCameraImageBytes() : null);
			} else if (hasAttachment) {
				Coordinator.getMessageManager().postMessageWithImage(text, isPrivate,
						Coordinator.getMediaManager().getCameraImageBytes());
			} else {
				Coordinator.getMessageManager().postMessage(text, isPrivate);
			}
			// The screen closes as soon as the post is handed off, without waiting for the
			// server's answer.
			finish();
		}
	}
}
