/*
 * Plays a video from a URL passed in the intent extras, full screen and in landscape, with a media
 * controller and a buffering dialog. Once the player is prepared, the video view is resized to
 * keep the video's aspect ratio and centred in the window. If the size isn't known yet, the same
 * sizing runs later from onVideoSizeChanged. pd is created in onCreate, cancelled by onPrepared or
 * onError, and dismissed in onDestroy.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.syrafen.language_room.R;

public class MoviePlaybackActivity
		extends
			Activity
		implements
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnErrorListener {

	protected MediaPlayer mp;
	public static final String EXTRAS_MOVIE_URL_KEY = "movie_url";

	ProgressDialog pd;

	private static final String TAG = "com.syrafen.language_room.activity.MoviePlaybackActivity";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.movieplaybacklayout);

		//Use landscape view to make the best use of screen real estate
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		//Start video
		VideoView vv = (VideoView) findViewById(R.id.video_surface);

		// The intent must carry the URL under EXTRAS_MOVIE_URL_KEY, which MessageDetailActivity
		// fills from the media manager's reply.
		String vidAddress = getIntent().getExtras().getString(
				EXTRAS_MOVIE_URL_KEY);
		Uri vidUri = Uri.parse(vidAddress);
		vv.setVideoURI(vidUri);

		vv.setMediaController(new MediaController(this));
		vv.setOnPreparedListener(this);
		vv.setOnErrorListener(this);

		// The dialog is shown before start() so it covers the buffering until onPrepared cancels
		// it.
		pd = ProgressDialog.show(this, "", "Buffering...");
		vv.start();

	}

	//Stop the video when the activity is paused away
	@Override
	protected void onPause() {
		VideoView vv = (VideoView) findViewById(R.id.video_surface);
		vv.pause();
		super.onPause();
	}

	// The buffering dialog goes with the screen, also when the landscape request recreates it.
	@Override
	protected void onDestroy() {
		pd.dismiss();
		super.onDestroy();
	}

	public void onPrepared(MediaPlayer mp) {

		pd.cancel();

		//Set video view proportional to the original video format
		if (mp.getVideoHeight() == 0) {
			//Wait until we can obtain video size
			mp.setOnVideoSizeChangedListener(this);
		} else {
			VideoView vv = (VideoView) findViewById(R.id.video_surface);

			int winHeight = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay().getHeight();
			int winWidth = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay().getWidth();

			// Height is fitted to the window first and width follows the video's ratio; for
			// example, a 640x480 video in an 800x480 window gets 640x480 with an 80-pixel left
			// margin.
			int playerHeight = winHeight;
			int playerWidth = (int) ( mp.getVideoWidth() * ( (float) playerHeight / mp.getVideoHeight() ) );

			// When that width overflows the window, width is clamped to it and height is scaled
			// down by the same factor; a 1280x480 video in an 800x480 window becomes 800x300 with
			// a 90-pixel top margin.
			if (playerWidth > winWidth) {
				playerHeight = (int) (winHeight * ((float) winWidth / playerWidth));
				playerWidth = winWidth;
			}

			RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(
					playerWidth, playerHeight);
			// The margins split the leftover space evenly, which centres the view in its
			// RelativeLayout.
			paramsRelative.leftMargin = (winWidth - playerWidth) / 2;
			paramsRelative.topMargin = (winHeight - playerHeight) / 2;
			vv.setLayoutParams(paramsRelative);
			vv.forceLayout();
		}

	}

	/**
	 * Repeats the sizing from onPrepared, reading the size from the player rather than from the
	 * width and height arguments. This activity registers it only when onPrepared saw a height of
	 * zero.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG,
				"Video size changed : " + mp.getVideoHeight() + " : "
						+ mp.getVideoWidth());
		VideoView vv = (VideoView) findViewById(R.id.video_surface);

		int winHeight = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
		int winWidth = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();

		int playerHeight = winHeight;
		int playerWidth = (int) ( mp.getVideoWidth() * ( (float) playerHeight / mp.getVideoHeight() ) );

		if (playerWidth > winWidth) {
			playerHeight = (int) (winHeight * ((float) winWidth / playerWidth));
			playerWidth = winWidth;
		}

		RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(
				playerWidth, playerHeight);
		paramsRelative.leftMargin = (winWidth - playerWidth) / 2;
		paramsRelative.topMargin = (winHeight - playerHeight) / 2;
		vv.setLayoutParams(paramsRelative);
		vv.forceLayout();

	}

	/**
	 * The dialog is cancelled only if it is still showing, since onPrepared may already have
	 * cancelled it; returning false leaves VideoView to apply its own error handling after the
	 * log.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "Error on playback " + what + " extras : " + extra);

		if (pd.isShowing()) {
			pd.cancel();
		}

		// TODO Inform user somehow?

		return false;
	}

}
