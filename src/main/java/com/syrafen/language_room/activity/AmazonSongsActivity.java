package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.syrafen.language_room.adapter.AmazonSongsAdapter;

/**
 * The Songs tab: one row a song, with its album art, name, price and a purchase button.
 */
public class AmazonSongsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AmazonSongsAdapter songsAdapter = new AmazonSongsAdapter(getLayoutInflater());

		ListView listview = new ListView(this);
		listview.setId(android.R.id.list);

		setContentView(listview);
		listview.setAdapter(songsAdapter);
	}
}
