package com.syrafen.language_room.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syrafen.language_room.R;

/**
 * Full screen view that plays back an audio track from the URL passed in the intent extras.
 */
public class AudioPlaybackActivity extends Activity implements OnPreparedListener, OnErrorListener {

	public static final String EXTRAS_AUDIO_URL_KEY ="audio_url";
	
	protected ProgressDialog pd;
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.audioplaybacklayout);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Requires extras that contain EXTRAS_AUDIO_URL_KEY. With no extras, getExtras() returns
        // null and this throws.
        String url = this.getIntent().getExtras().getString(EXTRAS_AUDIO_URL_KEY);
        
        VideoView vv = (VideoView)this.findViewById(R.id.audio_surface);
        vv.setMediaController(new MediaController(this));
        vv.setVideoURI(Uri.parse(url));
        // The listeners are set before start() so the buffering dialog is always dismissed once
        // playback is prepared, or preparing fails.
        vv.setOnPreparedListener(this);
        vv.setOnErrorListener(this);
        // The dialog stays up until onPrepared or onError cancels it.
        pd = ProgressDialog.show(this, "", "Buffering...");
        vv.start();
    }
    
    @Override
    public void onPause(){
    	VideoView vv = (VideoView)this.findViewById(R.id.audio_surface);
    	vv.pause();
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	pd.dismiss();
    	super.onDestroy();
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		pd.cancel();
	}

	/**
	 * Returning false leaves the error to VideoView's default handling.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		pd.cancel();
		return false;
	}
}
