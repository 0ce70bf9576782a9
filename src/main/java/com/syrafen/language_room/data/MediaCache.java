/*
 * Contract for local media storage: saving and deleting by id, decoding stored images to Bitmaps
 * at full or preview size, and exposing files as descriptors or URIs. It also holds a camera shot
 * and tracks which media ids fill the headshot, about and splash slots.
 */
package com.syrafen.language_room.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;

public interface MediaCache {

	/**
	 * Small codes for the kind of media.
	 */
	public final static int AUDIO = 3;	
	public final static int VIDEO = 2;	
	public final static int PICTURE = 1;	
	/**
	 * A single high bit, apart from the small kind codes, so it can be OR-ed with them: PICTURE |
	 * PREVIEW_IMAGE = 0x10000001.
	 */
	public final static int PREVIEW_IMAGE = 0x10000000;
	
	/**
	 * Slot numbers for whichAsset in getCurrentAssetId and updateAsset. They share values with the
	 * kind codes above (1 to 3), so the two sets cannot be told apart by value.
	 */
	public final static int ASSET_HEADSHOT = 1;
	public final static int ASSET_ABOUT_PORTRAIT = 2;
	public final static int ASSET_ABOUT_LANDSCAPE = 3;
	public final static int ASSET_SPLASH_PORTRAIT = 4;
	public final static int ASSET_SPLASH_LANDSCAPE = 5;
	
	public void saveMedia(Media newMedia);
	
	public Bitmap getImageMediaForId(int id, boolean preview);
	
	public ByteBuffer getCameraImageBytes();
	
	public void saveCameraShot(ByteBuffer bytes);
	
	public Bitmap getCameraShotImage(int jpegLat, int jpegWid);
	
	public Bitmap getLoadingImage(boolean landscape);

	public Bitmap getAboutPageImage(boolean landscape);

	public Bitmap getSplashImage(boolean landscape);

	public Bitmap getHeadshotIcon(boolean preview);
	
	public void deleteMedia(int id);
	
	public int getMaxAvailableId();
	
	public int getMinAvailableId();
	
	public ParcelFileDescriptor getMediaPFDForId(int id, boolean preview);
	
	public String getMediaTypeForId(int id);
	
	public int getCurrentAssetId(int whichAsset);
	
	public void updateAsset(int whichAsset, int refId);

	public void attemptUpdateLastContentId(int contentId);
	
	public Uri getMediaURIForId(int id, boolean preview);
	
	public String getMediaTitleForId(int id);
	
	public int getContentPageMediaCount();
	
	public int getContentPageImageId(int index);
	
	public void setScreenSize(int width, int height);
	
}
