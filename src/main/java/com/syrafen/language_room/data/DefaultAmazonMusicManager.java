/*
 * Keeps a local SQLite copy of MP3 entries from the server and mirrors it into an in-memory list
 * for indexed access. It downloads album art on demand into a blob table and plays preview samples
 * through one MediaPlayer at a time. updateMusicList sends a server request whose success callback
 * upserts each song, rebuilds the list and notifies listeners. getAlbumArtForMP3 returns cached
 * art or starts one background download per URL, tracked by fetchQueue. Listeners are notified
 * again once the image is stored, so they can ask for it again.
 */
package com.syrafen.language_room.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import com.syrafen.language_room.rest.AmazonMusicMessage;
import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.ServerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DefaultAmazonMusicManager implements AmazonMusicManager, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = "DefaultAmazonMusicManager";
	/**
	 * Created on the first call to sharedInstance.
	 */
	static DefaultAmazonMusicManager self = null;
	
	/**
	 * Rows of amazon_mp3 ordered by id. updateInfoArray replaces the whole list, so getInfoAtIndex
	 * positions follow that order.
	 */
	protected ArrayList<MP3Info> infos;
	protected ArrayList<AmazonMusicManagerListener> listeners = new ArrayList<AmazonMusicManagerListener>(); 
	/**
	 * Album art URLs whose download has started and has not yet been stored; getAlbumArtForMP3
	 * uses it to avoid starting a second download for the same URL.
	 */
	protected ArrayList<String> fetchQueue;
	
	protected MediaPlayer mp;
	
	protected Completion completor = new Completion() {
		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message m) {
		}
		
		@Override
		public void messageAborted(com.syrafen.language_room.rest.Message m) {
		}

		@Override
		public void messageDidCompleteWithErrors(com.syrafen.language_room.rest.Message m) {
			Log.d(TAG, "MP3 update message failed: " + m.errorAtIndex(0));
		}

		@Override
		public void messageDidCompleteOk(com.syrafen.language_room.rest.Message m) {
			AmazonMusicMessage amm = (AmazonMusicMessage)m;
			// An empty song list leaves the table, the in-memory list and the listeners untouched.
			if (amm.getSongs().size() > 0) {
				for (MP3Info info : amm.getSongs()) {
					Log.d(TAG, "Inserting (" + info.getAmazonId() + ") " + info.getName());
					insertMP3Info(info);
				}
				updateInfoArray();
				notifySongsUpdated();
			}
		}

	};


	protected DefaultAmazonMusicManager() {
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		
		fetchQueue = new ArrayList<String>();
		
		// Both tables must exist before updateInfoArray below queries amazon_mp3.
		db.execSQL("CREATE TABLE IF NOT EXISTS amazon_mp3 (id INTEGER PRIMARY KEY, price REAL, name TEXT, amazon_id TEXT, purchase_url TEXT, preview_url TEXT, album_art_url TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS album_images (url TEXT, image_bytes BLOB)");
		
		updateInfoArray();
	}
	
	public static DefaultAmazonMusicManager sharedInstance() {
		if (self == null) {
			self = new DefaultAmazonMusicManager();
		}
		return self;
	}
	
	
	protected void insertMP3Info(MP3Info info) {
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", info.getId());
		cv.put("price", info.getPrice());
		cv.put("name", info.getName());
		cv.put("amazon_id", info.getAmazonId());
		cv.put("purchase_url", info.getPurchaseURL());
		cv.put("preview_url", info.getPreviewURL());
		cv.put("album_art_url", info.getAlbumArtURL());
		
		// replace works on the id primary key, so a song already stored under that id is
		// overwritten rather than added twice.
		db.replace("amazon_mp3", null, cv);
	}
	
	protected void updateInfoArray() {
		infos = new ArrayList<MP3Info>();
		
		// The projection order fixes the column indexes 0 to 6 read in the loop below.
		Cursor c = Datastore.sharedInstance().getDatabase().query("amazon_mp3", new String[] {
				"id", "price", "name", "amazon_id", "purchase_url", "preview_url", "album_art_url" },
				null, null, null, null, "id");
		
		if (c.moveToFirst()) {
			do {
				MP3Info info = new MP3Info(c.getInt(0), c.getFloat(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6));
				infos.add(info);
			} while (c.moveToNext());
		}
		
		c.close();
	}
	
	protected void notifySongsUpdated() {
		for (AmazonMusicManagerListener listener : listeners) {
			listener.songsUpdated();
		}
	}
	
	protected void fetchAlbumArt(final MP3Info info) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				URL myFileUrl = null;

				try {
					myFileUrl = new URL(info.getAlbumArtURL());
				} catch (MalformedURLException e) {
					// No art can come from this address; the URL stays queued and is not asked again.
					e.printStackTrace();
					return;
				}


				try {
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();

					ContentValues cv = new ContentValues();
					cv.put("url", info.getAlbumArtURL());

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte [] buffer = new byte[4096];
					int read;
					// read returns -1 at end of stream and fills up to 4096 bytes per pass, so the
					// whole image is gathered before it is stored.
					while ((read = is.read(buffer)) != -1) {
						bytes.write(buffer, 0, read);
					}
					byte [] imgData = bytes.toByteArray();
					cv.put("image_bytes", imgData);

					Datastore.sharedInstance().getDatabase().replace("album_images", null, cv);
					// Listeners are notified after the bytes are stored, so their next
					// getAlbumArtForMP3 call finds the cached image. They run on this download
					// thread.
					notifySongsUpdated();
					
					// Removed only after success. After an IOException the URL stays queued, so
					// that URL is not fetched again while this instance lives.
					fetchQueue.remove(info.getAlbumArtURL());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "Album Art Fetch Thread: " + info.getAmazonId());
		
		// The download runs on its own thread, never on the caller's (often the main) thread.
		t.start();
	}
	
	@Override
	public Bitmap getAlbumArtForMP3(MP3Info info) {
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		
		Cursor c = db.query("album_images", new String[] { "image_bytes" },
				"url = ?", new String[] { info.getAlbumArtURL() }, null, null, null);
		if (c.moveToFirst()) {
			// Decodes the stored bytes. The result is null if they are not a readable image.
			Bitmap bitmap = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
			c.close();
			return bitmap;
		} else {
			// Only the first request for a URL starts a download; later calls return null until
			// the image is stored.
			if (!fetchQueue.contains(info.getAlbumArtURL())) {
				fetchQueue.add(info.getAlbumArtURL());
				fetchAlbumArt(info);
			}
		}
		
		c.close();
		return null;
	}
	
	@Override
	public MP3Info getInfoAtIndex(int index) {
		// index must be from 0 to getMP3Count() - 1, or the list throws IndexOutOfBoundsException.
		return infos.get(index);
	}

	@Override
	public int getMP3Count() {
		return infos.size();
	}

	@Override
	public void playMP3Sample(MP3Info info) {
		if (mp != null) {
			// Stops and releases the earlier preview before a new player replaces it.
			onCompletion(mp);
			mp.release();
		}
		
		// The listeners are attached before prepareAsync so that onPrepared can start playback
		// once the source is ready.
		mp = new MediaPlayer();
	    mp.setOnCompletionListener(this);
	    mp.setOnErrorListener(this);
	    mp.setOnPreparedListener(this);
	
	    try {
	      mp.setDataSource(info.getPreviewURL());
	      mp.prepareAsync();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	}

	@Override
	public void updateMusicList() {
		// The result arrives later in completor, which updates the table and the list.
		ServerManager.sharedInstance().getAmazonMusic(completor);
	}

	@Override
	public void addListener(AmazonMusicManagerListener listener) {
		// A listener added twice is held once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(AmazonMusicManagerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// stop throws IllegalStateException when the player is in a state that cannot stop,
			// such as before preparation ends; that is swallowed here.
			mp.stop();
		} catch (Throwable e) {
			// no-op
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false lets MediaPlayer go on to call onCompletion, which stops the player.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
