/*
 * Displays one media image, looked up by the integer extra "image_id" and scaled to fit the
 * screen. When the media manager has no cached image, the loading image is shown and a server
 * request is started. Its mediaReceived callback only posts MSG_IMAGE_ARRIVED. The handler then
 * reads the image from the cache again and swaps it in.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.syrafen.language_room.data.AsyncMediaStreamCompletion;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Media;

import java.util.ArrayList;

/**
 * Shows one media item full size (extra "image_id"). An image that is not cached yet shows the
 * loading image until it arrives from the server.
 */
public class ImageViewActivity extends Activity {
	protected static final int MSG_IMAGE_ARRIVED = 0;

	protected ImageView imageView;
	protected int imageId;

	/**
	 * Created along with the activity, so the redraw runs on that thread's looper rather than on
	 * whichever thread delivers mediaReceived.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_IMAGE_ARRIVED:
				imageView.setImageBitmap(Coordinator.getMediaManager().getMediaImageById(imageId, false));
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageId = getIntent().getExtras().getInt("image_id");

		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);

		Bitmap image = Coordinator.getMediaManager().getMediaImageById(imageId, false);
		if (image == null) {
			image = Coordinator.getMediaManager().getLoadingImage(false);
			// Only mediaReceived acts; a failed request leaves the loading image in place.
			Coordinator.getMediaManager().requestMediaById(imageId, false, new AsyncMediaStreamCompletion() {
				public void mediaIdListReceived(ArrayList<Integer> ids, ArrayList<Integer> deletes) {}
				public void contentURLReceived(String url) {}
				public void mediaSent(int newId) {}
				public void asyncRequestFailed(int errorCode, String errorDescription) {}
				public void mediaReceived(Media[] media) {
					handler.sendEmptyMessage(MSG_IMAGE_ARRIVED);
				}
			});
		}
		imageView.setImageBitmap(image);
	}
}
