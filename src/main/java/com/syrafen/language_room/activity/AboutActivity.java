/*
 * Shows the about image that matches the display rotation. The portrait image is used at
 * ROTATION_0 and the landscape image at any other rotation. Accelerometer events act as ticks that
 * re-check the rotation and swap the image when it has changed. The cached display and
 * currentOrientation fields carry that state from onCreate to onSensorChanged. On each resume, a
 * Datastore flag decides whether the one-time first-load toast still needs to appear.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Datastore;

/**
 * Activity presenting an "About" screen for the application.
 */
public class AboutActivity extends Activity implements GlobalConstants, SensorEventListener {

	/**
	 * A stored 0, or no stored value, means the first-load toast has not appeared yet; 1 means it
	 * has.
	 */
	private static final String LONG_FIRST_LOAD_MESSAGE_SHOWN_KEY="com.syrafen.activity.AboutActiviy.longFirstLoadMessageShown";
	
	/**
	 * Cached in onCreate so each sensor event can read the rotation without looking up the window
	 * service again.
	 */
	protected Display display;
	
	/**
	 * The rotation the displayed image was chosen for; onSensorChanged reloads only when the
	 * display differs from it.
	 */
	protected int currentOrientation;
	
	// The tag to use when sending debug messages.
	private static final String TAG="com.syrafen.activity.AboutActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aboutlayout);
		ImageView imageView = (ImageView)findViewById(R.id.about_image);
		display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		currentOrientation = display.getOrientation(); 
		// Only ROTATION_0 counts as portrait; rotations of 90, 180 and 270 all get the landscape
		// image.
		if(display.getOrientation()==Surface.ROTATION_0){
			Log.d(TAG,"Displaying portrait about screen");
			imageView.setImageBitmap(Coordinator.getMediaManager().getPortraitAboutPage());
		} else {
			Log.d(TAG,"Displaying landscape about screen");
			imageView.setImageBitmap(Coordinator.getMediaManager().getLandscapeAboutPage());
		}
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The sensor's readings are never used; each event only triggers a rotation check.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	protected void onResume(){
		super.onResume();
		// The default of 0 makes a fresh install show the toast on its first resume.
		if(Datastore.sharedInstance().getValueForKey(LONG_FIRST_LOAD_MESSAGE_SHOWN_KEY,0)==0){
			Toast t = Toast.makeText(this,
					"Since this is the first time you're running the app, it may take a little while to load all the media and messages.  " +
						"Thanks for your patience while we load some great content!", 
						Toast.LENGTH_LONG);
			t.show();
			// Writing 1 after showing stops every later resume from showing it again.
			Datastore.sharedInstance().setValueForKey(LONG_FIRST_LOAD_MESSAGE_SHOWN_KEY, 1);
		}
	}
	
	// The accelerometer listener registered in onCreate goes with the screen.
	@Override
	protected void onDestroy() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		super.onDestroy();
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//No action
	}


	public void onSensorChanged(SensorEvent event) {
		// Turning from ROTATION_0 to ROTATION_90 makes the two values differ, so one event loads
		// the landscape image and stores 90. Later events then skip until the rotation changes
		// again.
		if(currentOrientation!=display.getOrientation() && event.sensor == ((SensorManager) getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)){
			ImageView imageView = (ImageView)findViewById(R.id.about_image);
			currentOrientation = display.getOrientation(); 
			if(display.getOrientation()==Surface.ROTATION_0){
				Log.d(TAG,"Displaying portrait about screen");
				imageView.setImageBitmap(Coordinator.getMediaManager().getPortraitAboutPage());
			} else { 
				Log.d(TAG,"Diaplaying landscape about screen");
				imageView.setImageBitmap(Coordinator.getMediaManager().getLandscapeAboutPage());
			}
			// Asks the view to redraw with the new bitmap.
			imageView.invalidate();
		}
	}
}
