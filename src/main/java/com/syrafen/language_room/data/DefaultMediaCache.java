/*
 * Keeps the app's images and media in one place. A media_cache SQLite table maps each external id
 * to either a drawable resource name (version -1) or a file under the external-storage cache
 * directory, and the singleton decodes those entries into Bitmaps, URIs or file descriptors on
 * request. Construction creates the table and directory, seeds sample rows when the table is
 * empty, then loads the content id list and the five chosen asset ids from the Datastore key-value
 * store. Decoded bitmaps are held through weak references, so repeat lookups reuse them while
 * memory allows. saveMedia and deleteMedia keep the table, the files and the in-memory id list in
 * step, and a single temp file holds the latest camera shot.
 */
package com.syrafen.language_room.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.syrafen.language_room.SyrafenBase;
import com.syrafen.language_room.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;

public class DefaultMediaCache implements MediaCache {
	private static final String TAG = "com.syrafen.language_room.data.MediaCache";
	private static final String MEDIA_CACHE_PATH = "/syrafen/cache/language_room";
	/**
	 * Built when the class is first used, so the Datastore database and external storage must be
	 * reachable by then; all setup runs once in the constructor.
	 */
	private static final DefaultMediaCache instance = new DefaultMediaCache();

	/**
	 * Negative external ids of the seeded sample rows: generateDefaultEntries numbers SAMPLE_MEDIA
	 * from -1 downward, so -1 is about_portrait, -3 is headshot_portrait and -6 is
	 * splash_landscape.
	 */
	private static final int DEFAULT_ABOUT_PORTRAIT_PAGE_ID = -1;
	private static final int DEFAULT_ABOUT_LANDSCAPE_PAGE_ID = -2;
	private static final int DEFAULT_HEADSHOT_PORTRAIT_ID = -3;
	private static final int DEFAULT_SPLASH_PORTRAIT_PAGE_ID = -5;
	private static final int DEFAULT_SPLASH_LANDSCAPE_PAGE_ID = -6;
	/**
	 * Ids below this bound count as content in loadContentIds; with eight sample names the seeded
	 * ids stop at -8, so none of them qualifies.
	 */
	private static final int SAMPLE_CONTENT_END_ID = -9;
	
	private static final String PREVIEW_MOVIE_RESOURCE_NAME = "preview_movie";
	private static final String PREVIEW_AUDIO_RESOURCE_NAME = "preview_audio";
	
	/**
	 * Target preview height in pixels, used as the divisor for the preview sample size.
	 */
	private static final int MAX_PREVIEW_HEIGHT = 72;
	private static final String TEMP_CAMERA_IMAGE = "temp";
	
	/**
	 * Drawable resource names in seeding order; each name's position fixes its negative id (index
	 * 0 gets -1).
	 */
	private final String[] SAMPLE_MEDIA = new String[] {
			"about_portrait", "about_landscape",
			"headshot_portrait", "headshot_landscape",
			"splash_portrait", "splash_landscape",
			PREVIEW_MOVIE_RESOURCE_NAME,
			PREVIEW_AUDIO_RESOURCE_NAME
	};
	
	protected int aboutPortraitId;
	protected int aboutLandscapeId;
	
	protected int headshotId;
	
	protected int splashPortraitId;
	protected int splashLandscapeId;
	
	/**
	 * Both stay 0 until setScreenSize runs; while the width is 0, full-size decodes are not
	 * downscaled.
	 */
	protected int screenHeight;
	protected int screenWidth;
	
	protected File externalCache;
	/**
	 * Decoded placeholder drawables for getLoadingImage, rebuilt whenever the collector has
	 * cleared the referent.
	 */
	WeakReference<Bitmap> loadingPlaceholder = null;
	WeakReference<Bitmap> loadingFullPlaceholder = null;
	
	/**
	 * Content external ids in descending order, filled from the table by loadContentIds and
	 * extended by saveMedia.
	 */
	protected ArrayList<Integer> contentIds;
	protected int lastActualContentId;
	
	/**
	 * Decoded bitmaps by external id, shared by preview and full lookups; keys and bitmaps are
	 * both held weakly, so an entry can vanish once nothing else holds it.
	 */
	WeakHashMap<Integer, WeakReference<Bitmap>> explodedReferences;
	
	protected DefaultMediaCache() {
		externalCache = new File(Environment.getExternalStorageDirectory() + MEDIA_CACHE_PATH);
		contentIds = new ArrayList<Integer>();
		explodedReferences = new WeakHashMap<Integer, WeakReference<Bitmap>>();
		
		// The table must exist before checkNeedsDefaultEntries counts its rows, and the id list is
		// read only after any seeding.
		initDB(Datastore.sharedInstance().getDatabase());
		initFS();
		if (checkNeedsDefaultEntries(Datastore.sharedInstance().getDatabase())) {
			generateDefaultEntries(Datastore.sharedInstance().getDatabase());
		}
		loadContentIds();
	}
	
	public static DefaultMediaCache sharedInstance() {
		return instance;
	}
	
	/**
	 * IF NOT EXISTS lets this run at every start without error; the index serves the lookups
	 * below, which all filter on external_id.
	 */
	protected void initDB(SQLiteDatabase db) {
		String table = "CREATE TABLE IF NOT EXISTS media_cache (id INTEGER PRIMARY KEY, " +
				"external_id INTEGER, " +
				"media_type TEXT, " +
				"media_message TEXT, " +
				"is_content INTEGER, " +
				"is_private INTEGER, " +
				"is_preview INTEGER, " +
				"fs_path TEXT, " +
				"version INTEGER)";
		db.execSQL(table);
		
		String index = "CREATE INDEX IF NOT EXISTS media_cache_index ON media_cache (external_id)";
		db.execSQL(index);
	}
	
	protected void initFS() {
		if (!externalCache.exists()) {
			externalCache.mkdirs();
		}
	}
	
	/**
	 * True only when the table holds no rows, so seeding happens once on a fresh database.
	 */
	protected boolean checkNeedsDefaultEntries(SQLiteDatabase db) {
		Cursor cursor = db.query("media_cache", new String[] { "count(id)" },
				null, null, null, null, null);
		boolean needsDefaults = true;
		if (cursor.moveToFirst()) {
			needsDefaults = cursor.getInt(0) == 0;
		}
		cursor.close();
		return needsDefaults;
		
	}
	
	protected void generateDefaultEntries(SQLiteDatabase db) {
		ContentValues cvmap = new ContentValues();
		// Version -1 marks a row whose fs_path is a drawable resource name rather than a cache
		// file; the readers below test for a negative version.
		cvmap.put("version", -1);
		cvmap.put("is_private", 0);
		
		int idx = -1;
		
		for (String name : SAMPLE_MEDIA) {
			cvmap.put("external_id" , idx);
			cvmap.put("fs_path", name);
			if (idx > SAMPLE_CONTENT_END_ID) {
				cvmap.put("is_content", 0);
			} else {
				cvmap.put("is_content", 1);
			}
			cvmap.put("media_type", "PNG");
			cvmap.put("media_message", "");
			cvmap.put("is_preview", 0);
			idx--;
			
			// Each sample is written twice from the same values, first as the full row, then as
			// the preview row after is_preview flips to 1, so both lookup modes find it.
			db.insert("media_cache", null, cvmap);
			
			// regurgitate the media as a preview image
			cvmap.put("is_preview",1);
			db.insert("media_cache", null, cvmap);
		}
	}
	
	protected void loadContentIds() {
		// load all content ids, newest first, into the content id list
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		// The bound excludes the seeded samples, so only positive ids and ids below
		// SAMPLE_CONTENT_END_ID are listed; DISTINCT collapses the preview and full rows of one
		// id.
		Cursor cursor = db.query("media_cache", new String[] {
				"DISTINCT external_id"
		},
				"is_content = 1 AND (external_id > 0 OR external_id < ?)", new String[] { Integer
						.toString(SAMPLE_CONTENT_END_ID) }, null, null, "external_id desc");
		
		if (cursor.moveToFirst()) {
			// Rows are appended to the list, not replacing it; this is only reached with a fresh
			// or empty list.
			do {
				contentIds.add(cursor.getInt(0));
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		lastActualContentId = Datastore.sharedInstance().getValueForKey("media_cache_last_content_id", 0);
		
		// Each asset id comes from a stored string, falling back to the matching seeded sample id
		// when the key is unset; a non-numeric stored value makes parseInt throw.
		headshotId = Integer.parseInt(Datastore.sharedInstance().getValueForKey("asset1", Integer.toString(DEFAULT_HEADSHOT_PORTRAIT_ID)));
		aboutLandscapeId = Integer.parseInt(Datastore.sharedInstance().getValueForKey("asset3", Integer.toString(DEFAULT_ABOUT_LANDSCAPE_PAGE_ID)));
		aboutPortraitId = Integer.parseInt(Datastore.sharedInstance().getValueForKey("asset2", Integer.toString(DEFAULT_ABOUT_PORTRAIT_PAGE_ID)));
		
		splashLandscapeId = Integer.parseInt(Datastore.sharedInstance().getValueForKey("asset5", Integer.toString(DEFAULT_SPLASH_LANDSCAPE_PAGE_ID)));
		splashPortraitId = Integer.parseInt(Datastore.sharedInstance().getValueForKey("asset4", Integer.toString(DEFAULT_SPLASH_PORTRAIT_PAGE_ID)));
	}
	
	/**
	 * Returns the weakly held bitmap while it is alive, otherwise decodes and stores a new weak
	 * reference; a null result is stored too and simply misses next time.
	 */
	protected Bitmap loadOrFetchFromCache(int id, boolean preview) {
		Bitmap bmp = null;
		if (explodedReferences.containsKey(id) && explodedReferences.get(id).get() != null) {
			bmp = explodedReferences.get(id).get();
		} else {
			bmp = getImageMediaForId(id, preview);
			explodedReferences.put(id, new WeakReference<Bitmap>(bmp));
		}
		return bmp;
	}
	
	@Override
	public Bitmap getAboutPageImage(boolean portraitOriented) {
		return loadOrFetchFromCache(portraitOriented ? aboutPortraitId : aboutLandscapeId, false);
	}
	
	@Override
	public Bitmap getHeadshotIcon(boolean portraitOriented) {
		// we have known, exploded references for the about page/headshot cases
		return loadOrFetchFromCache(headshotId, false);
	}
	
	@Override
	public Bitmap getSplashImage(boolean portraitOriented) {
		// Splash images bypass loadOrFetchFromCache, so each call decodes afresh and nothing
		// enters the weak map.
		if (portraitOriented) {
			return getImageMediaForId(splashPortraitId, false);
		} else {
			return getImageMediaForId(splashLandscapeId, false);
		}
	}
	
	@Override
	public Bitmap getLoadingImage(boolean preview) {
		Bitmap bmp = null;
		
		if (preview) {
			// Decoded on first use and again whenever the collector has cleared the earlier
			// bitmap.
			if (loadingPlaceholder == null || loadingPlaceholder.get() == null) {
				loadingPlaceholder = new WeakReference<Bitmap>(BitmapFactory.decodeResource(SyrafenBase.getAppContext().getResources(),
						R.drawable.loading_placeholder_preview));
				
			} 
			bmp = loadingPlaceholder.get();
		} else {
			
			if (loadingFullPlaceholder == null || loadingFullPlaceholder.get() == null) {
				loadingFullPlaceholder = new WeakReference<Bitmap>(BitmapFactory.decodeResource(SyrafenBase.getAppContext().getResources(),
						R.drawable.loading_placeholder));
				
			}
			bmp = loadingFullPlaceholder.get();
		}
		
		return bmp;
	}

	@Override
	public Uri getMediaURIForId(int id, boolean previewMode) {
		Uri retval = null;
		// Matches on external_id alone, so whichever of the preview and full rows comes first is
		// used.
		Cursor cursor = Datastore.sharedInstance().getDatabase().query("media_cache",
				new String[] { "fs_path", "version" },
				"external_id=" + Integer.toString(id), null, null, null, null);
		if (cursor.moveToFirst()) {
			// Resource-bundle rows get a content URI built from the id; file rows get a file URI
			// only when the file exists, otherwise null.
			if (cursor.getInt(1) < 0) {
				retval = Uri.parse("content://com.syrafen.language_room/" + id);
			} else {
				File path = new File(externalCache.getAbsolutePath() + "/"
						+ cursor.getString(0));
				if (path.exists()) {
					retval = Uri.fromFile(path);
				}
			}
		}
		cursor.close();
		return retval;
	}
	
	@Override
	public ParcelFileDescriptor getMediaPFDForId(int id, boolean previewMode) {
		ParcelFileDescriptor retval = null;
		Cursor cursor = Datastore.sharedInstance().getDatabase().query(
				"media_cache", new String[] { "fs_path", "version" },
				"external_id=" + Integer.toString(id), null, null, null, null);
		if (cursor.moveToFirst()) {
			// Only resource-bundle rows yield a descriptor, opened on the named drawable;
			// getIdentifier gives 0 for an unknown name and openRawResourceFd then throws. File
			// rows and unknown ids return null.
			if (cursor.getInt(1) < 0) {
				int resourceId = SyrafenBase.getAppContext().getResources().getIdentifier(
						cursor.getString(0), "drawable", "com.syrafen.language_room");
				retval = SyrafenBase.getAppContext().getResources().openRawResourceFd(resourceId)
						.getParcelFileDescriptor();
			} else {
				retval = null;
			}
		}
		cursor.close();
		return retval;
	}

	@Override
	public Bitmap getImageMediaForId(int id, boolean preview) {
		Bitmap retval = null;
		
		// only find it in the cache if previwe and preview is available.
		if (!preview || !explodedReferences.containsKey(id) || explodedReferences.get(id).get() == null) {
			Log.d(TAG, "Loading " + id + " in " + (preview ? "preview" : "full") + " mode");
			
			Cursor cursor = Datastore.sharedInstance().getDatabase().query(
					"media_cache", new String[] { "fs_path", "version" },
					"external_id=" + Integer.toString(id) + " AND is_preview = " + (preview ? "1" : "0"), null, null, null, null);
			
			// No row for this id and mode leaves the result null.
			if (cursor.moveToFirst()) {
				if (cursor.getInt(1) < 0) {
					// negative is a resource bundle
					Log.d(TAG, "Returning image " + cursor.getString(0));
					int resourceId = SyrafenBase.getAppContext().getResources().getIdentifier(
							cursor.getString(0), "drawable", "com.syrafen.language_room");
					retval = BitmapFactory.decodeResource(SyrafenBase.getAppContext().getResources(), resourceId);
					// TODO figure out setting the sample size
				} else {
					File path = new File(externalCache.getAbsolutePath() + "/"
							+ cursor.getString(0));
					if (path.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// The first pass fills only outHeight without allocating pixels; the
						// second decodes with the chosen sample size.
						BitmapFactory.decodeFile(path.getAbsolutePath(), options);
						options.inJustDecodeBounds = false;
						options.inSampleSize = 1;
						// Preview example: outHeight 720 gives inSampleSize 10; images under 72
						// pixels give 0, which BitmapFactory treats as 1.
						if (screenWidth == 0 || preview) {
							if (preview) {
								// downscale based on the max prewview height
								options.inSampleSize = options.outHeight / MAX_PREVIEW_HEIGHT;
							}
							
						} else {
							// Halves the height until it fits the screen, adding one per halving:
							// 2000 on an 800-pixel screen goes 2000, 1000, 500, giving
							// inSampleSize 3.
							int scaledHeight = options.outHeight;
							while (scaledHeight > screenHeight) {
								scaledHeight = scaledHeight / 2;
								options.inSampleSize++;
							}
						}
						retval = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
						System.gc();
					} else {
						// A file row whose file is gone yields the loading placeholder instead of
						// null.
						retval = getLoadingImage(preview);
					}
				}
			}
			
			cursor.close();

			// TODO clear out media cache based on an LRU
			if (preview && retval != null) {
				// this should hit the in-memory cache if it was saved temporarily
				
				explodedReferences.put(id, new WeakReference<Bitmap>(retval));
			}
		} else {
			retval = explodedReferences.get(id).get();
		}
		return retval;
	}

	@Override
	public String getMediaTypeForId(int id) {
		String retval = null;
		// Reads the preview row only, so an id saved only in full mode returns null.
		Cursor cursor = Datastore.sharedInstance().getDatabase().query(
				"media_cache", new String[] { "media_type" },
				"external_id=" + Integer.toString(id) + " AND is_preview = 1", null, null, null, null);
		if (cursor.moveToFirst()) {
			retval = cursor.getString(0);
		}
		cursor.close();
		return retval;
	}
	
	@Override
	public int getContentPageMediaCount() {
		// Reloads from the table whenever the list is empty, such as after every content id was
		// deleted.
		if (contentIds.size() == 0) {
			loadContentIds();
		}
		return contentIds.size();
	}
	
	@Override
	public int getContentPageImageId(int index) {
		if (contentIds.size() == 0) {
			loadContentIds();
		}
		
		// Index 0 is the newest id; an out-of-range index throws IndexOutOfBoundsException.
		return contentIds.get(index);
	}
	
	@Override
	public int getMaxAvailableId() {
		// Returns the persisted high-water mark rather than the largest listed id, and 0 when no
		// content is known.
		if (contentIds.size() == 0) {
			return 0;
		}
		
		return lastActualContentId;
	}
	
	@Override
	public void attemptUpdateLastContentId(int updateId) {
		// Only ever raises the mark, storing it under the key loadContentIds reads.
		if (updateId > lastActualContentId) {
			lastActualContentId = updateId;
			Datastore.sharedInstance().setValueForKey("media_cache_last_content_id", lastActualContentId);
		}
	}
	
	@Override
	public int getMinAvailableId() {
		if (contentIds.size() == 0) {
			return -1;
		}
		
		// The list is descending, so its last element is the smallest id; -1 signals an empty
		// list.
		return contentIds.get(contentIds.size() - 1);
		
	}
	
	@Override
	public void updateAsset(int asset, int mediaId) {
		boolean save = false;
		// Unknown asset codes change nothing and are not persisted.
		switch (asset) {
		case ASSET_HEADSHOT:
			headshotId = mediaId;
			save = true;
			break;
		case ASSET_ABOUT_PORTRAIT:
			aboutPortraitId = mediaId;
			save = true;
			break;
		case ASSET_ABOUT_LANDSCAPE:
			aboutLandscapeId = mediaId;
			save = true;
			break;
		case ASSET_SPLASH_PORTRAIT:
			splashPortraitId = mediaId;
			save = true;
			break;
		case ASSET_SPLASH_LANDSCAPE:
			splashLandscapeId = mediaId;
			save = true;
			break;
		default:
			break;
		}
		if (save) {
			// Stored as a string, matching the parseInt reads in loadContentIds.
			Datastore.sharedInstance().setValueForKey("asset" + asset, Integer.toString(mediaId));
		}
	}
	
	@Override
	public int getCurrentAssetId(int asset) {
		// Unknown asset codes yield 0.
		int assetId = 0;
		switch (asset) {
		case ASSET_HEADSHOT:
			assetId = headshotId;
			break;
		case ASSET_ABOUT_PORTRAIT:
			assetId = aboutPortraitId;
			break;
		case ASSET_ABOUT_LANDSCAPE:
			assetId = aboutLandscapeId;
			break;
		case ASSET_SPLASH_PORTRAIT:
			assetId = splashPortraitId;
			break;
		case ASSET_SPLASH_LANDSCAPE:
			assetId = splashLandscapeId;
			break;
		}
		return assetId;
	}
	
	@Override
	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}
	
	@Override
	public void saveCameraShot(ByteBuffer bytes) {
		try {
			// Each shot overwrites the same temp file, read back by getCameraShotImage and
			// getCameraImageBytes.
			FileOutputStream fos = new FileOutputStream(externalCache.getAbsoluteFile() + "/" + TEMP_CAMERA_IMAGE);
			try {
				// array() writes the whole backing array regardless of position and limit, and
				// throws for buffers without an accessible array.
				fos.write(bytes.array());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed also when the write fails.
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public Bitmap getCameraShotImage(int width, int height) {
		Bitmap retval = null;
		File path = new File(externalCache.getAbsolutePath() + "/"
				+ TEMP_CAMERA_IMAGE);
		if (path.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path.getAbsolutePath(), options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			
			int scaledHeight = options.outHeight;
			// Same halving as full-size decodes, against the requested height: 1600 against 500
			// goes 1600, 800, 400, giving inSampleSize 3.
			while (scaledHeight > height) {
				scaledHeight = scaledHeight / 2;
				options.inSampleSize++;
			}
			
			retval = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
			// keep things tight in memory
			System.gc();
		}
		return retval;
	}

	@Override
	public ByteBuffer getCameraImageBytes() {
		ByteBuffer retval = null;
		File path = new File(externalCache.getAbsolutePath() + "/"
				+ TEMP_CAMERA_IMAGE);
		if (path.exists()) {
			try {
				// Buffer sized from the file length and filled by one read call.
				byte[] buffer = new byte[(int) path.length()];
				
				FileInputStream fis = new FileInputStream(path);
				
				fis.read(buffer);
				fis.close();
				retval = ByteBuffer.wrap(buffer);
			} catch (FileNotFoundException e) {
				// shouldn't ever happen per our exists check
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return retval;
	}
	
	@Override
	public void saveMedia(Media m) {
		Log.d(TAG, "Saving media " + m.id + " is content = " + m.isContent());
		
		// Preview and full copies of one id get separate P_ and F_ files, which deleteMedia
		// removes by the same names.
		String filename = (m.isPreview() ? "P_" : "F_") + m.getMediaId();
		ContentValues cvmap = new ContentValues();
		cvmap.put("is_private", m.isPrivate());
		cvmap.put("is_preview", m.isPreview() ? 1 : 0);
		cvmap.put("external_id", m.getMediaId());
		cvmap.put("is_content", m.isContent());
		cvmap.put("media_type", m.getMediaType());
		cvmap.put("media_message", m.getMessage());
		
		// A movie without bytes, and any audio item, point at a bundled placeholder drawable
		// instead of writing a file.
		if (m.mediaType.equalsIgnoreCase("MOVIE") && m.getMediaBytes().capacity() == 0) {
			cvmap.put("version", -1);
			cvmap.put("fs_path", PREVIEW_MOVIE_RESOURCE_NAME);
		} else if (m.mediaType.equalsIgnoreCase("AUDIO")) {
			cvmap.put("version", -1);
			cvmap.put("fs_path", PREVIEW_AUDIO_RESOURCE_NAME);
		} else {
			cvmap.put("version", 0);
			cvmap.put("fs_path", filename);
			
			try {
				FileOutputStream fos = new FileOutputStream(externalCache.getAbsoluteFile() + "/" + filename);
				try {
					fos.write(m.getMediaBytes().array());
				} finally {
					// Closed also when the write fails.
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// On a write failure the method returns before inserting, so no row points at a
				// missing file.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Inserts a new row each call; saving the same id and mode twice leaves two matching rows,
		// and lookups use whichever the cursor returns first.
		Datastore.sharedInstance().getDatabase().insert("media_cache", null, cvmap);
		// Only preview content rows extend the list; sorting then reversing keeps it descending,
		// as loadContentIds builds it.
		if (m.isPreview() && m.isContent() && !contentIds.contains(m.getMediaId())) {
			// local cache this guy
			contentIds.add(m.getMediaId());
			Collections.sort(contentIds);
			Collections.reverse(contentIds);
		}
	}
	
	@Override
	public void deleteMedia(int id) {
		Log.d(TAG, "Deleting media id " + id);
		
		String deleteWhere = "external_id = " + id;
		// Removes every row for the id, preview and full alike.
		int deleted = Datastore.sharedInstance().getDatabase()
				.delete("media_cache", deleteWhere, null);
		// The cast to Object removes by id, not by position.
		contentIds.remove((Object) id);
		// Its decoded bitmap and its preview and full files go too.
		explodedReferences.remove(id);
		// Resource-bundle entries have no such files, so delete just returns false for them.
		new File(externalCache, "P_" + id).delete();
		new File(externalCache, "F_" + id).delete();
		
		Log.d(TAG, "Deleted " + deleted + " elements.");
		
	}
	
	@Override
	public String getMediaTitleForId(int id) {
		String retval = null;
		// Matches on external_id alone; null when the id is unknown.
		Cursor cursor = Datastore.sharedInstance().getDatabase().query(
				"media_cache", new String[] { "media_message" },
				"external_id=" + Integer.toString(id), null, null, null, null);
		
		if (cursor.moveToFirst()) {
			retval = cursor.getString(0);
		}
		cursor.close();
		return retval;
	}
}
