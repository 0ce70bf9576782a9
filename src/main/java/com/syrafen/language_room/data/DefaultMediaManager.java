/*
 * A singleton media manager that serves reads from the media cache and sends network requests
 * through the media stream, both reached through Coordinator. Completion objects turn request
 * results into cache updates and listener notifications. Two IntervalWorker pollers, started by
 * beginUpdates and stopped by endUpdates, fetch the content id list and the mobile assets. The
 * content poll reads a stored direction to choose older or newer items, deletes the ids the server
 * reports, and then fetches each new id as a small preview. The asset poll downloads only the
 * assets whose server id differs from the cache's current one, sized from the screen size given to
 * setScreenSize.
 */
package com.syrafen.language_room.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.syrafen.language_room.misc.IntervalWorker;
import com.syrafen.language_room.misc.IntervalWorkerTask;
import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.Message;
import com.syrafen.language_room.rest.MobileAssetsMessage;
import com.syrafen.language_room.rest.ServerErrors;
import com.syrafen.language_room.rest.ServerManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DefaultMediaManager implements MediaManager {
	private static final String TAG = "com.syrafen.data.DefaultMediaManager";
	private static final String FETCH_DIRECTION_KEY = "com.nouvs.data.DefaultMediaManager.fetchDirection";
	private static final String MEDIA_UPDATE_THREAD_NAME = "Media Update Thread";
	private static final String ASSET_UPDATE_THREAD_NAME = "Asset Update Thread";
	/**
	 * These values are stored under FETCH_DIRECTION_KEY in Datastore, and UpdateTask reads
	 * FETCH_OLDER when nothing has been stored yet.
	 */
	private static final int FETCH_OLDER = 0;
	private static final int FETCH_NEWER = 1;
	/**
	 * These bound the sizes of requested images and keep these defaults until setScreenSize is
	 * called.
	 */
	protected int screenWidth = 480;
	protected int screenHeight = 800;
	/**
	 * 180000 ms is 3 minutes; setUpdateInterval replaces it.
	 */
	private static long mediaPollInterval = 180000;
	/**
	 * 24480000 ms is 408 minutes, or 6.8 hours, between asset polls.
	 */
	private static long assetPollInterval = 24480000L;
	// Built after the intervals above are set, so both pollers get them.
	private static DefaultMediaManager singleton = new DefaultMediaManager();
	
	/**
	 * Handles postMedia results only: it passes the new id or the failure to every listener and
	 * ignores the other callbacks.
	 */
	protected AsyncMediaStreamCompletion postCompletion = new AsyncMediaStreamCompletion() {
		public void mediaReceived(Media[] msg){}
		public void mediaIdListReceived(ArrayList<Integer> ids, ArrayList<Integer>deletes){}
		public void contentURLReceived(String url) {}
		
		public void mediaSent(int newId) {
			for(MediaManagerListener ml : listeners) {
				ml.mediaPosted(newId);
			}
		}
		
		public void asyncRequestFailed(int errorCode, String errorDescription) {
			for(MediaManagerListener ml : listeners) {
				ml.mediaPostFailure(errorCode, errorDescription);
			}
		}
	};
	
	/**
	 * Shared by the list request from UpdateTask and by each per-id fetch that the list result
	 * starts.
	 */
	protected AsyncMediaStreamCompletion pollCompletion = new AsyncMediaStreamCompletion() {
		public void asyncRequestFailed(int errorCode, String errorDescription) {
			// On ERR_NO_MORE_MEDIA the stored direction flips to FETCH_NEWER, so every later poll
			// asks for newer items.
			if(errorCode == ServerErrors.ERR_NO_MORE_MEDIA){
				Datastore.sharedInstance().setValueForKey(FETCH_DIRECTION_KEY, FETCH_NEWER);
			}
			Log.d(TAG, "Media request failed with error: " + errorCode + " - " + errorDescription);
		}

		// StreamCompletionCallback saves the item through saveMedia before calling this, so
		// listeners that re-read the cache see it.
		public void mediaReceived(Media[] media) {
			for(MediaManagerListener ml : listeners) {
				ml.mediaContentListChanged();
			}
		}

		public void mediaSent(int newId) {
			
		}

		// Deletions run before new ids are fetched, and listeners hear of them here. Each fetch
		// reuses this completion, so received items notify listeners through mediaReceived.
		public void mediaIdListReceived(ArrayList<Integer> ids, ArrayList<Integer> deletes) {
			for(Integer i: deletes){
				Coordinator.getMediaCache().deleteMedia(i);
			}
			if(!deletes.isEmpty()) {
				for(MediaManagerListener ml : listeners) {
					ml.mediaContentListChanged();
				}
			}
			for(Integer i : ids) {
				// Previews are requested square at screenHeight / 7, so with the default height of
				// 800 each side is at most 114 after integer division.
				Coordinator.getMediaCache().attemptUpdateLastContentId(i);
				Coordinator.getMediaStream()
				.asyncGetMediaById(i, true, screenHeight / 7, screenHeight / 7, this);
			}
		}

		public void contentURLReceived(String url) {}
	};
	
	protected Completion mobileAssetRequestCompletion = new Completion() {
		public void messageFailed(Message m) {/* Silent failure */}
		public void messageDidCompleteWithErrors(Message m) {/* Silent failure */}
		public void messageAborted(Message m) {/* Silent failure */}
		
		// pWidth is the shorter screen side and lWidth the longer one. With the default 480x800,
		// portrait assets are capped at 480x800 and landscape assets at 800x480, while the
		// headshot is always 72x72.
		public void messageDidCompleteOk(Message m) {
			MobileAssetsMessage msg = (MobileAssetsMessage)m;
			MediaCache cache = Coordinator.getMediaCache();
			int pWidth = screenHeight > screenWidth ? screenWidth : screenHeight;
			int lWidth = screenHeight > screenWidth ? screenHeight : screenWidth;
			int lHeight = pWidth;
			
			// An id of 0 is skipped, and so is an id equal to the cache's current id for that
			// slot. Each poll therefore downloads only changed assets, and the same test guards
			// every asset below.
			if(msg.headshotId() != 0 && (msg.headshotId() != cache.getCurrentAssetId(MediaCache.ASSET_HEADSHOT))) {
				Coordinator.getMediaStream()
				.asyncGetMediaById(msg.headshotId(), false, 72, 72,
						new MobileAssetUpdateCompletion(MediaCache.ASSET_HEADSHOT));
			}
			
			if(msg.aboutMediaId(true) != 0 && (msg.aboutMediaId(true) != cache.getCurrentAssetId(MediaCache.ASSET_ABOUT_PORTRAIT))) {
				Coordinator.getMediaStream()
				.asyncGetMediaById(msg.aboutMediaId(true), false, pWidth, lWidth,
						new MobileAssetUpdateCompletion(MediaCache.ASSET_ABOUT_PORTRAIT));
			}
			
			if(msg.aboutMediaId(false) != 0 && (msg.aboutMediaId(false) != cache.getCurrentAssetId(MediaCache.ASSET_ABOUT_LANDSCAPE))) {
				Coordinator.getMediaStream()
				.asyncGetMediaById(msg.aboutMediaId(false), false, lWidth, lHeight,
						new MobileAssetUpdateCompletion(MediaCache.ASSET_ABOUT_LANDSCAPE));
			}
			
			if(msg.splashMediaId(true) != 0 && (msg.splashMediaId(true) != cache.getCurrentAssetId(MediaCache.ASSET_SPLASH_PORTRAIT))) {
				Coordinator.getMediaStream()
				.asyncGetMediaById(msg.splashMediaId(true), false, pWidth, lWidth,
						new MobileAssetUpdateCompletion(MediaCache.ASSET_SPLASH_PORTRAIT));
			}

			if(msg.splashMediaId(false) != 0 && (msg.splashMediaId(false) != cache.getCurrentAssetId(MediaCache.ASSET_SPLASH_LANDSCAPE))) {
				Coordinator.getMediaStream()
				.asyncGetMediaById(msg.splashMediaId(false), false, lWidth, lHeight,
						new MobileAssetUpdateCompletion(MediaCache.ASSET_SPLASH_LANDSCAPE));
			}
		}
	};
	
	/**
	 * Both are created in the constructor, so the methods below can use them without creating them
	 * first.
	 */
	protected IntervalWorker newMediaPoll;
	protected IntervalWorker newAssetsPoll;
	protected ArrayList<MediaManagerListener> listeners = new ArrayList<MediaManagerListener>();
	/**
	 * Held only in memory by this instance and not passed to the cache.
	 */
	protected ByteBuffer transientData;
	
	/**
	 * Both pollers are built here and started by beginUpdates.
	 */
	protected DefaultMediaManager() {
		newMediaPoll = new IntervalWorker(new UpdateTask(),
				mediaPollInterval);
		newMediaPoll.setName(MEDIA_UPDATE_THREAD_NAME);
		
		newAssetsPoll = new IntervalWorker(new AssetUpdateTask(),
				assetPollInterval);
		newAssetsPoll.setName(ASSET_UPDATE_THREAD_NAME);
	}
	
	public static MediaManager sharedInstance() {
		return singleton;
	}
	
	/**
	 * Starts both pollers; endUpdates stops them from repeating.
	 */
	public void beginUpdates() {
		newMediaPoll.start();
		newAssetsPoll.start();
	}
	
	public void endUpdates() {
		newMediaPoll.stopRepeating();
		newAssetsPoll.stopRepeating();
	}
	
	/**
	 * Asks the media poller to run UpdateTask now through performImmediate, outside its interval.
	 */
	public void forceFetchFromServer() {
		if(newMediaPoll != null) {
			newMediaPoll.performImmediate();
		}
	}

	public Bitmap getPortraitAboutPage() {
		return Coordinator.getMediaCache().getAboutPageImage(true);
	}

	public Bitmap getLandscapeAboutPage() {
		return Coordinator.getMediaCache().getAboutPageImage(false);
	}

	public Bitmap getHeadshot() {
		return Coordinator.getMediaCache().getHeadshotIcon(true);
	}

	public int getMediaContentItemCount() {
		return Coordinator.getMediaCache().getContentPageMediaCount();
	}

	public int getMediaContentIdAtIndex(int index) {
		return Coordinator.getMediaCache().getContentPageImageId(index);
	}
	
	public String getMediaTypeForId(int id) {
		return Coordinator.getMediaCache().getMediaTypeForId(id);
	}
	
	public Uri getMediaURIForId(int id) {
		return Coordinator.getMediaCache().getMediaURIForId(id, false);
	}

	public ParcelFileDescriptor getMediaPFDForId(int id, boolean preview) {
		return Coordinator.getMediaCache().getMediaPFDForId(id, preview);
	}

	public Bitmap getMediaImageById(int id, boolean preview) {
		return Coordinator.getMediaCache().getImageMediaForId(id, preview);
	}

	public Bitmap getPortraitSplashScreen() {
		return Coordinator.getMediaCache().getSplashImage(true);
	}

	public Bitmap getLandscapeSplashScreen() {
		return Coordinator.getMediaCache().getSplashImage(false);
	}

	public void postMedia(String message, String mediaType, ByteBuffer data) {
		Coordinator.getMediaStream().asyncPostMedia(message, data, postCompletion);
	}

	/**
	 * Previews are square at screenHeight / 7, while full images are bounded by the screen size,
	 * which is 480x800 by default.
	 */
	public void requestMediaById(int mediaId, boolean getPreview, AsyncMediaStreamCompletion completion) {
		Coordinator.getMediaStream()
		.asyncGetMediaById(mediaId, getPreview, getPreview ? screenHeight / 7 : screenWidth,
				getPreview ? screenHeight / 7 : screenHeight, completion);
	}

	public void requestMediaURL(int mediaId, URLRequestCallback completion) {
		Coordinator.getMediaStream().asyncGetMediaStreamablePath(mediaId, new AsyncURLCompletion(completion));
	}

	public Bitmap getLoadingImage(boolean preview) {
		return Coordinator.getMediaCache().getLoadingImage(preview);
	}
	
	/**
	 * The cache gets the new size first, and then the fields that size later requests are updated.
	 */
	public void setScreenSize(int width, int height) {
		Coordinator.getMediaCache().setScreenSize(width, height);
		screenWidth = width;
		screenHeight = height;
	}
	
	/**
	 * The contains check keeps a listener from being added twice and then notified twice per
	 * event.
	 */
	public void addListener(MediaManagerListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(MediaManagerListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Updates both the static interval and the worker that is already built.
	 */
	public void setUpdateInterval(long milliseconds) {
		mediaPollInterval = milliseconds;
		newMediaPoll.setInterval(milliseconds);
	}
	
	public void saveCameraShot(ByteBuffer bytes) {
		Coordinator.getMediaCache().saveCameraShot(bytes);
	}
	
	public Bitmap getCameraShotImage(int width, int height) {
		return Coordinator.getMediaCache().getCameraShotImage(width, height);
	}
	
	public ByteBuffer getCameraImageBytes() {
		return Coordinator.getMediaCache().getCameraImageBytes();
	}
	
	public void setTransientImageBytes(ByteBuffer data) {
		transientData = data;
	}

	public ByteBuffer getTransientImageBytes() {
		return transientData;
	}
	
	/**
	 * Only previews trigger mediaContentListChanged; saving a full-size item notifies no one.
	 */
	public void saveMedia(Media media) {
		Coordinator.getMediaCache().saveMedia(media);
		if(media.preview){
			for(MediaManagerListener ml : listeners) {
				ml.mediaContentListChanged();
			}
		}
	}
	
	public String getMediaTitleById(int id) {
		return Coordinator.getMediaCache().getMediaTitleForId(id);
	}
	
	public class UpdateTask implements IntervalWorkerTask {
		public void performTask() {
			int requestBackwards = Datastore.sharedInstance().getValueForKey(FETCH_DIRECTION_KEY, FETCH_OLDER);
			// For newer items the request starts at the highest cached id. For older items it
			// starts at the lowest cached id, and a result of -1 is replaced by Integer.MAX_VALUE
			// so the request starts from the top.
			int requestFrom = Coordinator.getMediaCache().getMaxAvailableId();
			if(requestBackwards == FETCH_OLDER) {
				requestFrom = Coordinator.getMediaCache().getMinAvailableId();
				if(requestFrom == -1) requestFrom = Integer.MAX_VALUE;
			}
			
			// The second argument is true when fetching older items.
			Coordinator.getMediaStream().asyncGetMediaList(requestFrom, requestBackwards == FETCH_OLDER, pollCompletion);
		}
	}
	
	public class AssetUpdateTask implements IntervalWorkerTask {
		public void performTask() {
			ServerManager.sharedInstance()
			.getMobileAssets(mobileAssetRequestCompletion);
		}
	}
	
	/**
	 * Adapts URL results from the stream to a URLRequestCallback; only the URL and failure
	 * callbacks are forwarded.
	 */
	protected class AsyncURLCompletion implements AsyncMediaStreamCompletion {
		private URLRequestCallback callback;
		protected AsyncURLCompletion(URLRequestCallback callback){
			this.callback = callback;
		}
		public void mediaReceived(Media[] msg) {/* Not implemented for this type*/}
		public void mediaSent(int newId){/* Not implemented for this type*/}
		public void mediaIdListReceived(ArrayList<Integer> ids, ArrayList<Integer> deletes){/* Not implemented for this type*/}

		public void contentURLReceived(String url) {
			callback.requestCompleted(url);
		}

		public void asyncRequestFailed(int errorCode, String errorDescription) {
			callback.requestFailed(errorCode, errorDescription);
		}
	}
	
	/**
	 * Remembers which asset slot this fetch fills, so the received media id can be recorded for
	 * that slot.
	 */
	protected class MobileAssetUpdateCompletion implements AsyncMediaStreamCompletion {
		protected int which;
		
		public MobileAssetUpdateCompletion(int whichAsset) {
			which = whichAsset;
		}
		
		public void mediaReceived(Media[] msg) {
			// Only the first item is read; StreamCompletionCallback always delivers a one-element
			// array.
			Coordinator.getMediaCache().updateAsset(which,
					msg[0].getMediaId());
		}

		public void mediaSent(int newId){/* Not implemented for this type*/}
		public void mediaIdListReceived(ArrayList<Integer> ids, ArrayList<Integer> deletes){/* Not implemented for this type*/}
		public void contentURLReceived(String url) {}
		public void asyncRequestFailed(int errorCode, String errorDescription) {/* Silent failure*/}
	}
}
