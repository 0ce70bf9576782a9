package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.syrafen.language_room.adapter.MessageListAdapter;

/**
 * The Stream tab: every cached message, newest first. The adapter also handles taps on a row.
 */
public class PublicStreamActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MessageListAdapter messageListAdapter = new MessageListAdapter(true, getLayoutInflater());

		ListView listview = new ListView(this);
		listview.setId(android.R.id.list);

		setContentView(listview);
		listview.setAdapter(messageListAdapter);
		listview.setOnItemClickListener(messageListAdapter);
	}
}
