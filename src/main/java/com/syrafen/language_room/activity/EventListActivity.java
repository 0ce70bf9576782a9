/*
 * Builds a full-screen list whose rows come from EventListAdapter, which also receives the list's
 * item clicks.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.syrafen.language_room.adapter.EventListAdapter;

/**
 * Lists the known events; each row's ticket and venue buttons open their links.
 */
public class EventListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventListAdapter eventListAdapter = new EventListAdapter(getLayoutInflater());

		ListView listview = new ListView(this);
		// The standard list id lets other code find this view with
		// findViewById(android.R.id.list).
		listview.setId(android.R.id.list);

		setContentView(listview);
		listview.setAdapter(eventListAdapter);
		listview.setOnItemClickListener(eventListAdapter);
	}
}
