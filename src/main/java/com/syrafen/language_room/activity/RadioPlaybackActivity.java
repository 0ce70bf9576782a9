package com.syrafen.language_room.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syrafen.language_room.R;

public class RadioPlaybackActivity
extends Activity
implements View.OnClickListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnErrorListener {

	private MediaPlayer mp = null;

	private ProgressDialog pd = null;

	protected static final int STREAM_TOGGLE_BUTTON_ID = 8192;

	protected Button streamToggleButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.radioplaybacklayout);

		findViewById(R.id.btn_stream_toggle).setOnClickListener(this);
	}

	public void onClick(final View v) {
		if(v.getId() == R.id.btn_stream_toggle) {

			// A non-null mp means the stream is playing or preparing, so this tap stops it and
			// returns the button to play.
			if(mp != null) {
				mp.stop();

				//Reset button to initial state
				v.setBackgroundResource(R.drawable.syrafen_playbutton);

				// The player is reset, released and cleared so that the next tap builds a fresh
				// one.
				mp.reset();
				mp.release();
				mp = null;
			} else {
				mp = new MediaPlayer();
				try {
					mp.setDataSource("http://www.live365.com/play/samplestation");

					mp.setOnPreparedListener(this);
					mp.setOnErrorListener(this);

					// The button stays unclickable until onPrepared runs, which blocks a second
					// tap during buffering.
					v.setClickable(false);
					v.setBackgroundResource(R.drawable.syrafen_stopbutton);

					//Show preparing dialog
					pd = ProgressDialog.show(RadioPlaybackActivity.this, "", "Buffering live radio...");
					mp.prepareAsync();

				} catch (Exception e) {

					// The failure may happen before the dialog was shown.
					if(pd != null) {
						pd.dismiss();
					}
					pd = null;

					e.printStackTrace();
				}

			}
		}
	}

	public void onPrepared(final MediaPlayer mp) {

		if(pd != null) {
			pd.cancel();
			pd = null;
		}

		mp.start();

		findViewById(R.id.btn_stream_toggle).setClickable(true);

	}

	/**
	 * A stream that can't be reached or played ends as a tap on stop does: the dialog goes, the
	 * player is released and the button offers play again.
	 */
	public boolean onError(final MediaPlayer mp, int what, int extra) {
		if(pd != null) {
			pd.cancel();
			pd = null;
		}
		mp.release();
		this.mp = null;
		findViewById(R.id.btn_stream_toggle).setBackgroundResource(R.drawable.syrafen_playbutton);
		findViewById(R.id.btn_stream_toggle).setClickable(true);
		return true;
	}

	// Leaving the screen stops the stream and releases the player.
	@Override
	protected void onDestroy() {
		if(mp != null) {
			mp.release();
			mp = null;
		}
		if(pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}


}
