/*
 * Relays content updates to the status bar as a started service. Starting it registers it as a
 * listener on the media and message managers from Coordinator, and it unregisters when destroyed.
 * When either manager reports that its list changed, it posts a notification that opens
 * MainScreen. Each kind of update has its own fixed notification ID, so a new one replaces the one
 * already showing, and onDestroy can cancel both. The other callbacks have empty bodies and raise
 * nothing.
 */
package com.syrafen.language_room;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syrafen.language_room.activity.MainScreen;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.MediaManagerListener;
import com.syrafen.language_room.data.MessageManagerListener;

/**
 * Long-running service that listens for message changes from the MessageManager and media changes
 * from the MediaManager and then fires notifications indicating that content has been
 * updated.
 */
public class SyrafenService extends Service implements MediaManagerListener, MessageManagerListener {
	
	/**
	 * Fixed IDs mean a second media or message update replaces the earlier notification instead of
	 * adding another.
	 */
	protected static final int MEDIA_NOTIFICATION_ID = 1;
	protected static final int MESSAGE_NOTIFICATION_ID = 2;
	
	// The tag to use when sending debug logging messages.
	private static final String TAG="com.syrafen.language_room.SyrafenService";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops either manager from calling back into a service that has been
		// destroyed.
		Coordinator.getMediaManager().removeListener(this);
		Coordinator.getMessageManager().removeListener(this);
		NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Clears both notifications so none outlives the service.
		nm.cancel(SyrafenService.MEDIA_NOTIFICATION_ID);
		nm.cancel(SyrafenService.MESSAGE_NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Syrafen service started...");
		// Registration runs on every start request, not once in onCreate.
		Coordinator.getMediaManager().addListener(this);
		Coordinator.getMessageManager().addListener(this);
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after killing it, which calls
		// onStartCommand again and so redoes the registration.
		return START_STICKY;
	}

	/**
	 * The posting-result callbacks raise no notification; only the two list-change callbacks do.
	 */
	@Override
	public void messagePosted(int newMessageId, int newMediaId) {
		
	}

	@Override
	public void messagePostFailed(int errorCode, String errorText) {
		
	}

	@Override
	public void messagesChanged() {
		// Post a notification indicating that new messages have been posted.
		Log.d(TAG,"Messages updated");
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notice = new Notification(R.drawable.icon,"New messages have arrived.",System.currentTimeMillis());
		Intent intent = new Intent(this,MainScreen.class);
		// With request code 0 and flags 0, both notification types resolve to the same
		// PendingIntent for MainScreen.
		PendingIntent pending = PendingIntent.getActivity(this,0,intent,0);
		// The body text is the celeb_name string resource followed by a fixed phrase.
		notice.setLatestEventInfo(this, "New Message", getString(R.string.celeb_name)+" has posted new messages.", pending);
		// Reusing MESSAGE_NOTIFICATION_ID replaces any message notification still on screen.
		nm.notify(SyrafenService.MESSAGE_NOTIFICATION_ID, notice);
	}

	@Override
	public void mediaPosted(int mediaId) {
		
	}

	@Override
	public void mediaPostFailure(int errorCode, String description) {
		
	}

	@Override
	public void mediaContentListChanged() {
		// Post a notification indicating that there is new media available.
		Log.d(TAG,"Media upated");
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notice = new Notification(R.drawable.icon,"New media has arrived.",System.currentTimeMillis());
		Intent intent = new Intent(this,MainScreen.class);
		PendingIntent pending = PendingIntent.getActivity(this,0,intent,0);
		notice.setLatestEventInfo(this, "New Media", getString(R.string.celeb_name)+" has posted new media.", pending);
		// Reusing MEDIA_NOTIFICATION_ID replaces any media notification still on screen.
		nm.notify(SyrafenService.MEDIA_NOTIFICATION_ID, notice);
	}

	@Override
	public void headshotChanged() {
		
	}

	@Override
	public void aboutPageChanged() {
		
	}

}
