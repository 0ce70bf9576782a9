/*
 * Lists media content and opens the chosen item: images go straight to ImageViewActivity, while
 * movie and audio items first request a stream URL from the media manager and show a progress
 * dialog until it arrives. URLCallback records whether the item is audio and hands the result to
 * handler, which cancels the dialog and starts AudioPlaybackActivity or MoviePlaybackActivity.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.adapter.ContentViewAdapter;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.MediaManager;

public class MediaSelectActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	protected static final int MSG_URL_ARRIVED = 0;
	protected static final int MSG_URL_FAILED = 1;

	
	protected ProgressDialog pd;
	/**
	 * The arrival case cancels pd but keeps the reference; the failure case cancels it and clears
	 * it, and shows no message.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_URL_ARRIVED:
				pd.cancel();
				Bundle bundle = new Bundle();
				Intent intent;
				// The "is_audio" and "url_key" keys must match those written in
				// URLCallback.requestCompleted.
				if (msg.getData().getBoolean("is_audio")) {
					bundle.putString(AudioPlaybackActivity.EXTRAS_AUDIO_URL_KEY, msg.getData().getString("url_key"));
					intent = new Intent(MediaSelectActivity.this, AudioPlaybackActivity.class);
				} else {
					bundle.putString(MoviePlaybackActivity.EXTRAS_MOVIE_URL_KEY, msg.getData().getString("url_key"));
					intent = new Intent(MediaSelectActivity.this, MoviePlaybackActivity.class);
				}
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case MSG_URL_FAILED:
				pd.cancel();
				pd = null;
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//This gives us column separator lines by default.
		ContentViewAdapter contentViewAdapter = new ContentViewAdapter(this, getLayoutInflater());
		
        ListView listview = new ListView(this);
        listview.setId(android.R.id.list);
        
        setContentView(listview);
        listview.setAdapter(contentViewAdapter);
        listview.setOnItemClickListener(this);
        
	}
	
	/**
	 * isAudio is fixed at construction, so the reply alone decides which player starts.
	 */
	class URLCallback implements MediaManager.URLRequestCallback {
		protected boolean isAudio;
		
		public URLCallback(boolean mediaIsAudio) {
			super();
			isAudio = mediaIsAudio;

		}
		
		public void requestFailed(int errorCode, String errorDescription) {
			handler.sendEmptyMessage(MSG_URL_FAILED);
			
		}
	
		public void requestCompleted(String url) {
			// The URL travels in the message Bundle under "url_key", with the audio flag under
			// "is_audio".
			Message msg = new Message();
			msg.what = MSG_URL_ARRIVED;
			Bundle bundle = new Bundle();
			bundle.putString("url_key", url);
			bundle.putBoolean("is_audio", isAudio);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position maps to a media id, and the id maps to a type compared
		// case-insensitively. Example: type "audio" starts a request with isAudio true; any type
		// other than MOVIE or AUDIO is opened as an image.
		int mediaId = Coordinator.getMediaManager().getMediaContentIdAtIndex(position);
		String type = Coordinator.getMediaManager().getMediaTypeForId(mediaId);
		if (type.equalsIgnoreCase("MOVIE") || type.equalsIgnoreCase("AUDIO")) {
			pd = ProgressDialog.show(MediaSelectActivity.this, "", "Aquiring stream...");
			if (type.equalsIgnoreCase("MOVIE")) {
				Coordinator.getMediaManager().requestMediaURL(mediaId, new URLCallback(false));
			} else {
				Coordinator.getMediaManager().requestMediaURL(mediaId, new URLCallback(true));
			}
		} else {

			Bundle bundle = new Bundle();
			// The image id is looked up again from the same position, giving the same id as
			// mediaId.
			bundle.putInt("image_id", Coordinator.getMediaManager().getMediaContentIdAtIndex(position));
			Intent intent = new Intent(MediaSelectActivity.this, ImageViewActivity.class);
			intent.putExtras(bundle);
			view.getContext().startActivity(intent);
		}
	}

	public void onClick(View v) {
		// Only the banner view id opens the external browser; clicks on any other view do nothing.
		if (v.getId() == R.id.img_media_banner) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, 
	                   Uri.parse("http://www.studio.example"));
			 startActivity(myIntent);
		}
	}
	
}
