/*
 * Hosts the application's tabbed main screen and turns background events from the shared managers
 * into UI changes. Listeners registered in onStart with the managers from Coordinator convert
 * callbacks into message codes for mainScreenHandler, whose handleMessage shows toasts, manages
 * the progress dialog, or appends the More and Songs tabs at runtime. initTabs builds the fixed
 * tabs plus conditional ones and sets the moreShowing and songsTabShowing flags, which the handler
 * checks so each optional tab is added at most once. onCreate sets a short refresh interval and
 * starts updates, onDestroy removes the listeners and restores a long interval, and onPause and
 * onResume start and stop SyrafenService.
 */
package com.syrafen.language_room.activity;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.syrafen.language_room.StaticConfig;
import com.syrafen.language_room.SyrafenService;
import com.syrafen.language_room.R;
import com.syrafen.language_room.data.AmazonMusicManager;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Datastore;
import com.syrafen.language_room.data.EventManager;
import com.syrafen.language_room.data.MediaManagerListener;
import com.syrafen.language_room.data.MessageManagerListener;
import com.syrafen.language_room.data.UserManager;
import com.syrafen.language_room.data.UserManagerListener;
import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.MobileAssetsMessage;
import com.syrafen.language_room.rest.ServerManager;

public class MainScreen extends TabActivity {
	public static String TAG = "com.syrafen.MainScreen";
	
	/**
	 * Menu item ids; onPrepareOptionsMenu and onOptionsItemSelected find items by these values, so
	 * each must stay distinct.
	 */
	private static final int MENU_EXIT_APP		= 1;
	private static final int MENU_USER_LOGIN 	= 2;
	private static final int MENU_USER_LOGOUT 	= 3;
	private static final int MENU_COMPOSE_MESSAGE 	= 4;
	private static final int MENU_COMPOSE_CONTENT 	= 5;
	
	
	
	/**
	 * Values for Message.what sent to mainScreenHandler; the listeners post these codes instead of
	 * touching views themselves, so all UI work runs in handleMessage.
	 */
	private static final int MSG_LOGIN_OK 		= 1;
	private static final int MSG_LOGIN_FAILED 	= 2;
	private static final int MSG_LOGGED_OUT 	= 3;
	private static final int MSG_LOGIN_PENDING 	= 4;
	private static final int MSG_LOGOUT_PENDING = 5;
	private static final int MSG_POSTED_SUCCESS	= 6;
	private static final int MSG_POSTED_FAILURE	= 7;
	private static final int MSG_MEDIA_POST_SUCCESS = 8;
	private static final int MSG_MEDIA_POST_FAILURE = 9;
	private static final int MSG_SHOW_TWITTER_TAB 	= 10;
	private static final int MSG_SHOW_MERCHANT_TAB	= 11;
	private static final int MSG_EVENTS_UPDATED		= 12;
	private static final int MSG_SONGS_UPDATED	= 13;
	
	
	/**
	 * 3*60*1000 = 180,000, the three minutes named in onCreate; the long interval is 3*60*60*1000
	 * = 10,800,000, sixty times longer, and is applied in onDestroy.
	 */
	private static final int SHORT_UPDATE_INTERVAL = 3*60*1000;
	private static final int LONG_UPDATE_INTERVAL = 3*60*60*1000;
	
	/**
	 * Holds the progress dialog opened by a pending login or logout; the result cases dismiss it
	 * and set it back to null so a later result with no dialog skips the dismiss.
	 */
	public ProgressDialog pd;
	/**
	 * Set once the optional Songs or More tab exists, by initTabs or the handler, so a repeated
	 * update message adds nothing.
	 */
	private boolean songsTabShowing = false;
	private boolean moreShowing = false;

	/**
	 * Relays each user manager callback as a message code; the handler pairs the pending codes
	 * (dialog shown) with the result codes (dialog dismissed, toast shown).
	 */
	UserManagerListener umListener = new UserManagerListener() {
		
		@Override
		public void willAttemptUserLogin() {
			mainScreenHandler.sendEmptyMessage(MSG_LOGIN_PENDING);
			
		}
		
		@Override
		public void willAttemptUserLogout() {
			mainScreenHandler.sendEmptyMessage(MSG_LOGOUT_PENDING);
			
		}
		
		@Override
		public void userLoginFailed(String reason) {
			// The failure reason travels in msg.obj. A null reason shows as "Login failed: null".
			Message msg = new Message();
			msg.what = MSG_LOGIN_FAILED;
			msg.obj = reason;
			mainScreenHandler.sendMessage(msg);
			
		}
		
		@Override
		public void userLoggedOut() {
			mainScreenHandler.sendEmptyMessage(MSG_LOGGED_OUT);
			
		}
		
		@Override
		public void userLoggedIn() {
			mainScreenHandler.sendEmptyMessage(MSG_LOGIN_OK);
		}
	};
	
	/**
	 * Only post outcomes reach the UI; messagesChanged does nothing here.
	 */
	MessageManagerListener mmListener = new MessageManagerListener() {
		
		
		@Override
		public void messagesChanged() {
			
			
		}
		public void messagePosted(int newMessageId, int newMediaId) {

			// Display "message posted succesfully" message
			mainScreenHandler.sendEmptyMessage(MSG_POSTED_SUCCESS);
			
		}
		public void messagePostFailed(int errorCode, String errorText) {
			
			// Display "message post failed" message.
			mainScreenHandler.sendEmptyMessage(MSG_POSTED_FAILURE);
			
		}
		
	};
	
	/**
	 * Only the media post result produces a toast; the other media notifications are ignored by
	 * this screen.
	 */
	MediaManagerListener medListener = new MediaManagerListener() {
		
		@Override
		public void headshotChanged() {
			
		}
		
		@Override
		public void aboutPageChanged() {
			
		}
		
		@Override
		public void mediaPostFailure(int errorCode, String description) {
			
			mainScreenHandler.sendEmptyMessage(MSG_MEDIA_POST_FAILURE);
			
		}
		
		@Override
		public void mediaPosted(int mediaId) {
			mainScreenHandler.sendEmptyMessage(MSG_MEDIA_POST_SUCCESS);
			
		}
		
		@Override
		public void mediaContentListChanged() {
			
		}
	};
	
	/**
	 * An events update is one of the three triggers for adding the More tab.
	 */
	EventManager.EventManagerListener eventListener = new EventManager.EventManagerListener() {
		@Override
		public void eventsUpdated() {
			mainScreenHandler.sendEmptyMessage(MSG_EVENTS_UPDATED);
		}
	};

	/**
	 * Any songs update leads to the Songs tab being added if it is not already shown.
	 */
	AmazonMusicManager.AmazonMusicManagerListener musicListener = new AmazonMusicManager.AmazonMusicManagerListener() {
		@Override
		public void songsUpdated() {
			mainScreenHandler.sendEmptyMessage(MSG_SONGS_UPDATED);
		}
	};
	
	/**
	 * Handles the mobile assets reply; only a completion without errors stores values, and the
	 * failure, error and abort paths change nothing.
	 */
	Completion mobileAssetsCompleter = new Completion() {
		
		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message msg) {
			
		}
		
		@Override
		public void messageDidCompleteWithErrors(com.syrafen.language_room.rest.Message msg) {
			
		}
		
		@Override
		public void messageDidCompleteOk(com.syrafen.language_room.rest.Message msg) {
			// The previous stored values are read, with "" as default, before any write, so the
			// code can tell when a value goes from empty to set.
			MobileAssetsMessage mobileAssets = (MobileAssetsMessage)msg;
			String oldURL = Datastore.sharedInstance().getValueForKey("merchant_url", "");
			String oldHandle = Datastore.sharedInstance().getValueForKey("twitter_handle", "");
			
			// An empty value from the server leaves the stored one as it was. Example: stored ""
			// and reply "abc" saves "abc" and sends MSG_SHOW_TWITTER_TAB; stored "abc" and reply
			// "xyz" saves "xyz" but sends nothing, since the tab already exists.
			if (mobileAssets.getTwitterHandle().length() > 0) {
				Datastore.sharedInstance().setValueForKey("twitter_handle", mobileAssets.getTwitterHandle());
				
				// If we didn't have handle prior to this notification arriving then we need to show the tab
				if (oldHandle.length()==0) {
					// Twitter handle is good, show the tab if it's not currently visible
					mainScreenHandler.sendEmptyMessage(MSG_SHOW_TWITTER_TAB);
				}
				
			}
			
			// Same rule for the merchant URL: it is saved only when non-empty, and the tab message
			// is sent only when nothing was stored before.
			if (mobileAssets.getMerchantURL().length() > 0) {
				Datastore.sharedInstance().setValueForKey("merchant_url", mobileAssets.getMerchantURL());
				
				// If we didn't have a merchant URL prior to this notification arriving then we need to show the tab
				if (oldURL.length()==0) {
					// Merchant URL is good, show the tab if it's not currently visible
					mainScreenHandler.sendEmptyMessage(MSG_SHOW_MERCHANT_TAB);
				}
				
			}
				
			
		}
		
		@Override
		public void messageAborted(com.syrafen.language_room.rest.Message msg) {
			
		}
	};
	
	/**
	 * Created during field initialisation, so this no-argument Handler is bound to the looper of
	 * the thread that builds the activity; every message code is processed there.
	 */
	private Handler mainScreenHandler = new Handler() {
		public void handleMessage(Message msg) {
		
			
			switch (msg.what) {
			// The three result cases each close any open progress dialog before showing their
			// toast.
			case MSG_LOGIN_OK:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Toast.makeText(MainScreen.this, "Logged in successfully", Toast.LENGTH_SHORT).show();
				
				break;
			case MSG_LOGIN_FAILED:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				// msg.obj is the reason string set in userLoginFailed, concatenated as is.
				Toast.makeText(MainScreen.this, "Login failed: " + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGGED_OUT:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Toast.makeText(MainScreen.this, "Logged out successfully", Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_PENDING:
				pd = ProgressDialog.show(MainScreen.this, "", "Logging in...", true);
				break;
			case MSG_LOGOUT_PENDING:
				pd = ProgressDialog.show(MainScreen.this, "", "Logging out...", true);
				break;
			case MSG_POSTED_SUCCESS:
				Toast.makeText(MainScreen.this, "Your message was successfully posted.", Toast.LENGTH_SHORT).show();
				break;
			case MSG_POSTED_FAILURE:
				Toast.makeText(MainScreen.this, "Your message posting failed, please try again later.", Toast.LENGTH_SHORT).show();
				break;
			case MSG_MEDIA_POST_SUCCESS:
				Toast.makeText(MainScreen.this, "Your content was successfully posted.", Toast.LENGTH_SHORT).show();
				break;
			case MSG_MEDIA_POST_FAILURE:
				Toast.makeText(MainScreen.this, "Your content posting failed, please try again later.", Toast.LENGTH_SHORT).show();
				break;
			
			// All three codes lead to the same More tab, mirroring initTabs, which shows it when
			// the merchant URL, the handle or the event list is non-empty.
			case MSG_SHOW_TWITTER_TAB:
			// Fall-through to next tab.
			case MSG_SHOW_MERCHANT_TAB:
			// Fall-through to next tab.
			case MSG_EVENTS_UPDATED:
				if (!moreShowing) {
					
					Intent moreIntent = new Intent(MainScreen.this, MoreActivity.class);
					TabHost.TabSpec tab = getTabHost().newTabSpec("More");
					tab.setIndicator("More", getResources().getDrawable(R.drawable.ic_tab_more));
					tab.setContent(moreIntent);
					// Tabs added here come after every tab added in initTabs, including Radio when
					// it is configured.
					getTabHost().addTab(tab);
				
					
					getTabHost().refreshDrawableState();
					moreShowing = true;
				}
				break;
			// Adds the same Songs tab that initTabs adds when songs already exist at creation.
			case  MSG_SONGS_UPDATED:
				if (!songsTabShowing) {
					Intent songsIntent = new Intent(MainScreen.this, AmazonSongsActivity.class);
					TabHost.TabSpec tab = getTabHost().newTabSpec("Songs");
					tab.setIndicator("Songs", getResources().getDrawable(R.drawable.ic_tab_music));
					tab.setContent(songsIntent);
					getTabHost().addTab(tab);
				
					
					getTabHost().refreshDrawableState();
					songsTabShowing = true;
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The main layout is set before initTabs because getTabHost works on the TabHost inside
        // the content view.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
    
        initTabs();
        
        // Gives the media manager the default display's width and height in pixels.
        Coordinator.getMediaManager().setScreenSize(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
        
        // 3 minute update interval while the UI is active
        Coordinator.getMessageManager().setUpdateInterval(SHORT_UPDATE_INTERVAL);
        Coordinator.getMediaManager().setUpdateInterval(SHORT_UPDATE_INTERVAL);
        
        // Updates start only after the short intervals are set; the event manager gets no interval
        // from this screen.
        Coordinator.getMessageManager().beginUpdates();
        Coordinator.getMediaManager().beginUpdates();
		Coordinator.getEventManager().beginUpdates();
		
    }

    
    /**
     * The background service runs only while this screen is not in the foreground. onResume stops
     * it again.
     */
    @Override
    protected void onPause() {
    	// Start the background service while in background
        Intent ni = new Intent(this, SyrafenService.class);
    	startService(ni);
    	super.onPause();
    }

    @Override
    protected void onResume() {
        // Stop the background service while in foreground, it is restarted in onPause.
        Intent ni = new Intent(this, SyrafenService.class);
    	stopService(ni);
    	super.onResume();
    }


	@Override
    protected void onStart() {
		// Listeners are attached on every start and detached only in onDestroy.
		Coordinator.getUserManager().addListener(umListener);
		Coordinator.getMessageManager().addListener(mmListener);
		Coordinator.getMediaManager().addListener(medListener);
		Coordinator.getEventManager().addListener(eventListener);
		Coordinator.getAmazonMusicManager().addListener(musicListener);

		// These requests come after the listeners are added, so their completions reach
		// musicListener and mobileAssetsCompleter, which may add the Songs or More tab.
		Coordinator.getAmazonMusicManager().updateMusicList();
		ServerManager.sharedInstance().getMobileAssets(mobileAssetsCompleter);
		
    	
		super.onStart();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Every item is always created; onPrepareOptionsMenu decides which ones are visible each
		// time the menu opens.
		menu.add(Menu.NONE, MENU_USER_LOGOUT, Menu.NONE, "Logout");
		menu.add(Menu.NONE, MENU_USER_LOGIN, Menu.NONE, "Login");
		menu.add(Menu.NONE, MENU_EXIT_APP, Menu.NONE, "Exit");
		menu.add(Menu.NONE, MENU_COMPOSE_MESSAGE, Menu.NONE, "New Message");
		menu.add(Menu.NONE, MENU_COMPOSE_CONTENT, Menu.NONE, "New Content");
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		UserManager um = Coordinator.getUserManager();
		// Login and Logout are exclusive, one visible per login state; the compose items depend on
		// the user's posting rights, not just on being logged in.
		menu.findItem(MENU_USER_LOGIN).setVisible(!um.isLoggedIn());
		menu.findItem(MENU_USER_LOGOUT).setVisible(um.isLoggedIn());
		
		menu.findItem(MENU_COMPOSE_CONTENT).setVisible(um.canPostImages());
		menu.findItem(MENU_COMPOSE_MESSAGE).setVisible(um.canPostMessages());
		
		return super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case MENU_USER_LOGIN:
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				break;
			case MENU_USER_LOGOUT:
				// The outcome comes back through umListener: a pending code opens the dialog and
				// the logged-out code closes it with a toast.
				Coordinator.getUserManager().logout();
				
				break;
			case MENU_EXIT_APP:
				finish();
				break;
			case MENU_COMPOSE_MESSAGE:
				beginComposingActivity(true);
				break;
			case MENU_COMPOSE_CONTENT:
				beginComposingActivity(false);
				break;
		}
		// Reports every selection as handled, including ids not listed above.
		return true;
	}
	
	/**
	 * Tab order follows the addTab calls: About, Stream, Media, then Songs, More and Radio when
	 * their conditions hold.
	 */
	protected void initTabs() {
		// Initialize the tabs
		// The resources we're going to reuse
		Resources res = getResources();
		TabHost tabHost = getTabHost();
		
		// About Tab
		Intent aboutIntent = new Intent(this, AboutActivity.class);
		
		TabHost.TabSpec aboutSpec = tabHost.newTabSpec("About");
		aboutSpec.setIndicator("About", res.getDrawable(R.drawable.ic_tab_about));
		aboutSpec.setContent(aboutIntent);
		tabHost.addTab(aboutSpec);
		
		// Public Content Tab
		Intent publicStreamIntent = new Intent(this, PublicStreamActivity.class);
		
		TabHost.TabSpec publicSpec = tabHost.newTabSpec("Public");
		publicSpec.setIndicator("Stream", res.getDrawable(R.drawable.ic_tab_public));
		publicSpec.setContent(publicStreamIntent);
		tabHost.addTab(publicSpec);
		
		// Media page tab
		Intent mediaIntent = new Intent(this, MediaSelectActivity.class);
		
		TabHost.TabSpec mediaSpec = tabHost.newTabSpec("Media");
		mediaSpec.setIndicator("Media", res.getDrawable(R.drawable.ic_tab_media));
		mediaSpec.setContent(mediaIntent);
		tabHost.addTab(mediaSpec);
		

		// With no MP3s at creation the Songs tab is skipped here and added later by
		// MSG_SONGS_UPDATED once the music list updates.
		if (Coordinator.getAmazonMusicManager().getMP3Count() > 0) {
			Intent musicIntent = new Intent(this, AmazonSongsActivity.class);
			TabHost.TabSpec musicSpec = getTabHost().newTabSpec("Songs");
			musicSpec.setIndicator("Songs", getResources().getDrawable(R.drawable.ic_tab_music));
			musicSpec.setContent(musicIntent);
			getTabHost().addTab(musicSpec);
			
			getTabHost().refreshDrawableState();
			songsTabShowing = true;
		}
		
		

		// Logic to decide if the twitter/merchant tab needs to be shown.
		if (	(Datastore.sharedInstance().getValueForKey("merchant_url", "").length() > 0) ||
				(Datastore.sharedInstance().getValueForKey("twitter_handle", "").length() > 0) ||
				(Coordinator.getEventManager().getEventList().size() > 0)
			) {
			Intent moreIntent = new Intent(this, MoreActivity.class);
			
			TabHost.TabSpec moreSpec = tabHost.newTabSpec("More");
			moreSpec.setIndicator("More", res.getDrawable(R.drawable.ic_tab_more));
			moreSpec.setContent(moreIntent);
			tabHost.addTab(moreSpec);
			moreShowing = true;
		}


		// Radio depends only on a static flag, so it never appears later at runtime.
		if (StaticConfig.hasLiveInternetRadioStreamTab) {
			Intent radioIntent = new Intent(this, RadioPlaybackActivity.class);

			TabHost.TabSpec radioSpec = tabHost.newTabSpec("Radio");
			radioSpec.setIndicator("Radio", res.getDrawable(R.drawable.ic_tab_radio));
			radioSpec.setContent(radioIntent);
			tabHost.addTab(radioSpec);
		}

		tabHost.refreshDrawableState();

	}
	
	protected void removeAllTabs() {
		getTabHost().removeAllViews();
	}
	
	/**
	 * Example: "New Content" passes false, so POST_MODE is 1.
	 */
	protected void beginComposingActivity(boolean messageMode) {
		Intent intent = new Intent(this, ComposingActivity.class);
		
		Bundle b = new Bundle();
		// 0 = message mode, 1 = media mode
		b.putInt(ComposingActivity.POST_MODE, messageMode?0:1);
		intent.putExtras(b);
		
		startActivity(intent);
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Detaching mirrors the adds in onStart; the updates keep running, and only their interval
		// is stretched to the long value.
		Coordinator.getUserManager().removeListener(umListener);
		Coordinator.getMessageManager().removeListener(mmListener);
		Coordinator.getMediaManager().removeListener(medListener);
		Coordinator.getEventManager().removeListener(eventListener);
		Coordinator.getAmazonMusicManager().removeListener(musicListener);
		Coordinator.getMessageManager().setUpdateInterval(LONG_UPDATE_INTERVAL);
		Coordinator.getMediaManager().setUpdateInterval(LONG_UPDATE_INTERVAL);
		
		super.onDestroy();
	}
}
