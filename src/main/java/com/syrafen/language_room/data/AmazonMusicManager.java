/*
 * Defines the contract for a component that keeps an indexed list of MP3 entries, gives album art
 * as a Bitmap, plays samples, refreshes the list, and tells registered listeners when songs
 * change.
 */
package com.syrafen.language_room.data;

import android.graphics.Bitmap;

public interface AmazonMusicManager {
    public interface AmazonMusicManagerListener {
        public void songsUpdated();
    }

    public void playMP3Sample(MP3Info info);
    public MP3Info getInfoAtIndex(int index);
    public Bitmap getAlbumArtForMP3(MP3Info info);
    public int getMP3Count();
    public void updateMusicList();

    public void addListener(AmazonMusicManagerListener listener);
    public void removeListener(AmazonMusicManagerListener listener);
}
