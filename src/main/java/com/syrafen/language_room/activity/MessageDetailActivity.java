/*
 * Shows one message's text and, when it has media, a header image; a tap on that image opens the
 * media and any other tap closes the screen. Still images go straight to ImageViewActivity. Movies
 * and audio first need a stream URL from the media manager: a URLCallback turns the reply into a
 * Message for messageHandler, which closes the progress dialog and starts the player screen.
 * m_message is loaded once in onCreate and read again by every click.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.MediaManager;
import com.syrafen.language_room.data.MessageManager;

public class MessageDetailActivity extends Activity implements
		View.OnClickListener, GlobalConstants {

	public static final String MESSAGE_ID = "MESSAGE_ID";

	private static final int MSG_URL_ARRIVED = 1;
	private static final int MSG_URL_FAILED = 2;

	protected com.syrafen.language_room.data.Message m_message;

	private ProgressDialog m_progress;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Remove title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The no-title request comes before setContentView, because window features can't be
		// requested once content is set.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messagedetaillayout);

		//The ID of the message to display
		int messageId = getIntent().getExtras().getInt(MESSAGE_ID);

		TextView tv = ((TextView) findViewById(R.id.message_detail_text));
		// A scrolling movement method together with focus lets long message text scroll inside the
		// TextView itself.
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv.setFocusable(true);

		m_message = Coordinator.getMessageManager()
				.getMessageById(messageId);

		tv.setText(m_message.getMessageText());

		//If there is media, show image
		if (m_message.getMediaId() != MessageManager.NO_ASSOCIATED_MEDIA) {
			((ImageView) findViewById(R.id.message_details_header_image))
					.setImageBitmap(Coordinator.getMediaManager()
							.getMediaImageById(m_message.getMediaId(), true));
		}

		// Both views share one listener, and onClick tells them apart by view id.
		findViewById(R.id.message_detail_text).setOnClickListener(this);
		findViewById(R.id.message_details_header_image).setOnClickListener(this);
	}

	public void onClick(View v) {
		// Only the header image of a message with media opens something; a tap on the text, or on
		// the image of a message without media, falls through to finish().
		if (v.getId() == R.id.message_details_header_image
				&& m_message.getMediaId() != MessageManager.NO_ASSOCIATED_MEDIA) {
			String mediaType = Coordinator.getMediaManager()
					.getMediaTypeForId(m_message.getMediaId());
			// A null media type makes the tap do nothing at all.
			if (mediaType != null) {
				if (mediaType.equalsIgnoreCase("MOVIE")
						|| mediaType.equalsIgnoreCase("AUDIO")) {

					// Kept in m_progress so messageHandler can cancel it whether the URL request
					// succeeds or fails.
					m_progress = ProgressDialog.show(v.getContext(), "",
							"Aquiring stream...");

					if (mediaType.equalsIgnoreCase("MOVIE")) {
						Coordinator.getMediaManager().requestMediaURL(
								m_message.getMediaId(), new URLCallback(false));
					} else {
						Coordinator.getMediaManager().requestMediaURL(
								m_message.getMediaId(), new URLCallback(true));
					}
				} else {
					// Any type other than MOVIE or AUDIO opens as a still image, passed by media
					// id under image_id.
					Bundle b = new Bundle();
					b.putInt("image_id", m_message.getMediaId());
					Intent intent = new Intent(v.getContext(),
							ImageViewActivity.class);
					intent.putExtras(b);

					v.getContext().startActivity(intent);
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Carries the audio flag from the request to its reply, because movie and audio requests use
	 * the same callback type.
	 */
	private class URLCallback implements MediaManager.URLRequestCallback {

		protected boolean isAudio;

		public URLCallback(boolean mediaIsAudio) {
			super();
			isAudio = mediaIsAudio;
		}

		@Override
		public void requestFailed(int errorCode, String errorDescription) {
			// TODO Do something with this error

			messageHandler.sendEmptyMessage(MSG_URL_FAILED);
		}

		@Override
		public void requestCompleted(String url) {

			Message message = new Message();
			message.what = MSG_URL_ARRIVED;

			Bundle b = new Bundle();
			b.putString("url_key", url);
			b.putBoolean("is_audio", isAudio);

			message.setData(b);

			messageHandler.sendMessage(message);

		}

	}

	/**
	 * Both callback outcomes arrive here as Messages, so the dialog and activity work runs on the
	 * thread that built the activity rather than directly inside the callback.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_URL_ARRIVED:
				m_progress.cancel();

				//Generate the appropriate playback screen
				Bundle b = new Bundle();
				Intent intent;
				// The is_audio flag picks the screen: true starts AudioPlaybackActivity and false
				// starts MoviePlaybackActivity, each given the URL under its own extras key.
				if (msg.getData().getBoolean("is_audio")) {
					b.putString(AudioPlaybackActivity.EXTRAS_AUDIO_URL_KEY,
							msg.getData().getString("url_key"));

					intent = new Intent(MessageDetailActivity.this,
							AudioPlaybackActivity.class);
				} else {
					b.putString(MoviePlaybackActivity.EXTRAS_MOVIE_URL_KEY,
							msg.getData().getString("url_key"));

					intent = new Intent(MessageDetailActivity.this,
							MoviePlaybackActivity.class);
				}

				intent.putExtras(b);
				startActivity(intent);

				break;
			case MSG_URL_FAILED:
				m_progress.cancel();
				m_progress = null;

				//TODO Inform the user we couldn't get the stream
				break;
			}

			super.handleMessage(msg);
		}
	};
}
