package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.syrafen.language_room.adapter.MoreListAdapter;

/**
 * The More tab: Shop, Twitter and Events rows. Each row, and its label through the listener the
 * adapter sets on it, opens its screen.
 */
public class MoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MoreListAdapter moreListAdapter = new MoreListAdapter(getLayoutInflater());

		ListView listview = new ListView(this);
		listview.setId(android.R.id.list);

		setContentView(listview);
		listview.setAdapter(moreListAdapter);
		listview.setOnItemClickListener(moreListAdapter);
	}
}
