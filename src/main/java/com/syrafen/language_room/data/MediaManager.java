/*
 * Contract for the app-facing media layer. It covers listeners, timed updates with a settable
 * interval, and content items by index. It gives images, titles, types, file descriptors and URIs
 * by id. It also handles posting new media, camera and transient image buffers, and the fixed
 * headshot, about, splash and loading images.
 */
package com.syrafen.language_room.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;

public interface MediaManager {

	/**
	 * Type string for images, as passed in mediaType when posting.
	 */
	public static final String MEDIA_TYPE_IMAGE = "JPEG";
	
	public void beginUpdates();
	public void setUpdateInterval(long milliseconds);
	public void endUpdates();
	public void addListener(MediaManagerListener listener);
	public void removeListener(MediaManagerListener listener);
	
	public int getMediaContentItemCount();
	
	public Bitmap getHeadshot();
	public int getMediaContentIdAtIndex(int index);
	public Bitmap getMediaImageById(int mediaId, boolean preview);
	public String getMediaTitleById(int mediaId);
	/**
	 * Returns nothing; the result arrives later through the completion.
	 */
	public void requestMediaById(int mediaId, boolean preview, AsyncMediaStreamCompletion completion);
	
	public void postMedia(String message, String mediaType, ByteBuffer imageBytes);
	
	public ByteBuffer getCameraImageBytes();
	public void saveCameraShot(ByteBuffer imageBytes);
	public Bitmap getCameraShotImage(int jpegLat, int jpegWidth);
	public void setTransientImageBytes(ByteBuffer imageBytes);
	public ByteBuffer getTransientImageBytes();
	
	public Bitmap getPortraitAboutPage();
	public Bitmap getPortraitSplashScreen();
	public Bitmap getLandscapeAboutPage();	
	public Bitmap getLandscapeSplashScreen();
	public Bitmap getLoadingImage(boolean landscape);
	
	public void forceFetchFromServer();

	public void saveMedia(Media media);

	public ParcelFileDescriptor getMediaPFDForId(int id, boolean preview);
	
	public String getMediaTypeForId(int id);
	
	/**
	 * Answers through the callback: requestCompleted with a path, or requestFailed with a code and
	 * reason.
	 */
	public void requestMediaURL(int id, URLRequestCallback callback);
	
	/**
	 * Unlike the MediaCache method of the same name, takes no preview flag.
	 */
	public Uri getMediaURIForId(int id);
	
	public void setScreenSize(int width, int height);
	
	public interface URLRequestCallback {
		
		public void requestCompleted(String path);
		
		public void requestFailed(int errorCode, String reason);
		
	}
	
}
