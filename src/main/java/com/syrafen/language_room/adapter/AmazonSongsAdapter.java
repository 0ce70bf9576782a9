/*
 * Binds each song from the music manager into a row showing its name, price and album art. The art
 * button plays a sample, and the purchase button opens the song's purchase link in a viewer. The
 * row count and each row's data are read from the music manager on every call rather than held in
 * the adapter. The constructor registers the adapter with the music manager, so it hears of song
 * updates from its creation on.
 */
package com.syrafen.language_room.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.AmazonMusicManager;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.MP3Info;

/**
 * Shows the music manager's songs. songsUpdated posts to messageHandler, so the redraw runs on the
 * thread that created the adapter.
 */
public class AmazonSongsAdapter extends BaseAdapter implements AmazonMusicManager.AmazonMusicManagerListener {
	private static final int UPDATE_SONGS = 1;
	protected LayoutInflater inflater;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message inbound) {
			switch(inbound.what) {
			case UPDATE_SONGS:
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	public AmazonSongsAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		Coordinator.getAmazonMusicManager().addListener(this);
	}

	@Override
	public int getCount() {
		return Coordinator.getAmazonMusicManager().getMP3Count();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; getView reads each row's MP3Info by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem;
		// A row handed back by the list is reused, so every field and both listeners are set again
		// on each call.
		if(convertView != null) {
			listItem = convertView;
		} else {
			listItem = inflater.inflate(R.layout.amazonmusiclistlayout, null);
		}
		// info is final so the listeners below capture this row's song. Prices get two decimals:
		// 0.99 gives "$0.99" and 1.5 gives "$1.50".
		final MP3Info info = Coordinator.getAmazonMusicManager().getInfoAtIndex(position);
		((TextView)listItem.findViewById(R.id.lbl_song_name)).setText(info.getName());
		((TextView)listItem.findViewById(R.id.lbl_song_price)).setText(String.format("$%.2f", info.getPrice()));

		// The art is null until it has been fetched; the loading image stands in meanwhile.
		Bitmap art = Coordinator.getAmazonMusicManager().getAlbumArtForMP3(info);
		if (art == null) {
			art = Coordinator.getMediaManager().getLoadingImage(true);
		}
		ImageButton albumArt = (ImageButton)listItem.findViewById(R.id.btn_album_art);
		albumArt.setImageBitmap(art);
		albumArt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Coordinator.getAmazonMusicManager().playMP3Sample(info);
			}
		});

		listItem.findViewById(R.id.btn_amazon_purchase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getPurchaseURL()));
				// Started from the clicked view's context, as the adapter holds no Context of its
				// own.
				v.getContext().startActivity(i);
			}
		});

		return listItem;
	}

	@Override
	public void songsUpdated() {
		this.messageHandler.sendEmptyMessage(UPDATE_SONGS);
	}
}
