/*
 * Lists up to three links, Shop, Twitter and Events, each shown only when its data exists. Shop
 * needs a merchant URL and Twitter a handle in the datastore, and Events needs a non-empty event
 * list. getCount rebuilds tabSet, the table from position to tab, and getView and onItemClick read
 * that table. They therefore rely on getCount having run since the data last changed. When the
 * event manager reports new events, the handler rebuilds the table and then notifies the list.
 */
package com.syrafen.language_room.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.activity.EventListActivity;
import com.syrafen.language_room.activity.MerchandiseActivity;
import com.syrafen.language_room.activity.TwitterActivity;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Datastore;
import com.syrafen.language_room.data.EventManager;

import java.util.ArrayList;

public class MoreListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,EventManager.EventManagerListener {
	private static final int SHOP_TAB = 11;
	private static final int TWITTER_TAB = 10;
	private static final int EVENTS_TAB = 12;
	private static final int UPDATE_SET = 1;
	protected LayoutInflater inflater;
	ProgressDialog pd;
	/**
	 * Tab codes in display order, rebuilt on each getCount call.
	 */
	ArrayList<Integer> tabSet; 
	
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message inbound) {
			switch(inbound.what) {
			case UPDATE_SET:
				// The return value is unused; the call rebuilds tabSet before the list is told to
				// refresh.
				getCount();
				notifyDataSetChanged();
				break;
			default:
				break;
			}			
		}
	};
	
	protected int getTabFromPosition(int position) {
		return tabSet.get(position);
	}
	public MoreListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		tabSet = new ArrayList<Integer>();
		Coordinator.getEventManager().addListener(this);
	}

	@Override
	public int getCount() {
		// Clearing first keeps the table from gaining duplicates across calls. Example: with no
		// merchant URL, a Twitter handle set and three events, tabSet becomes [10, 12], so
		// position 0 shows Twitter and position 1 shows Events.
		tabSet.clear();
		if(Datastore.sharedInstance().getValueForKey("merchant_url", "").length()>0) {
			tabSet.add(SHOP_TAB);
		}
		
		// twitter tab
		if (Datastore.sharedInstance().getValueForKey("twitter_handle", "").length()> 0) {
			tabSet.add(TWITTER_TAB);
		}
		
		// Event tab
		if(Coordinator.getEventManager().getEventList().size()>0) {
			tabSet.add(EVENTS_TAB);
		}
		
		return tabSet.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem;
		if(convertView != null) {
			listItem = convertView;
		} else {
			listItem = inflater.inflate(R.layout.morelistlayout, null);
		}
		// The position is looked up in tabSet, so a position beyond the size from the last
		// getCount makes the ArrayList throw.
		int tab = getTabFromPosition(position);

		
		
		if(tab == TWITTER_TAB){
			((TextView)listItem.findViewById(R.id.lbl_more_label)).setText("Twitter");
			((ImageButton) listItem.findViewById(R.id.btn_more_action)).setImageResource(R.drawable.ic_tab_twitter_white);
			// The label carries its own listener, which opens the same activity that onItemClick
			// opens for this row.
			listItem.findViewById(R.id.lbl_more_label).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(), TwitterActivity.class);
					v.getContext().startActivity(i);
				}
			});			
		} else if (tab == SHOP_TAB) {
			((TextView)listItem.findViewById(R.id.lbl_more_label)).setText("Shop");
			((ImageButton) listItem.findViewById(R.id.btn_more_action)).setImageResource(R.drawable.ic_tab_merch_white);
			listItem.findViewById(R.id.lbl_more_label).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(), MerchandiseActivity.class);
					v.getContext().startActivity(i);
				}
			});			
		} else {
			((TextView)listItem.findViewById(R.id.lbl_more_label)).setText("Events");
			((ImageButton) listItem.findViewById(R.id.btn_more_action)).setImageResource(R.drawable.ic_tab_events_white);
			listItem.findViewById(R.id.lbl_more_label).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(), EventListActivity.class);
					v.getContext().startActivity(i);
				}
			});
		}
		
		return listItem;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		
		// The position indexes tabSet, so the row opens the tab it shows.
		int tab = getTabFromPosition(position);
		// Uses the same fall-through as getView: any tab that is not Twitter or Shop opens the
		// event list.
		Intent i = new Intent(v.getContext(), tab == TWITTER_TAB ? TwitterActivity.class : tab == SHOP_TAB ? MerchandiseActivity.class : EventListActivity.class);
		v.getContext().startActivity(i);

	}
	
	public void eventsUpdated() {
		this.messageHandler.sendEmptyMessage(UPDATE_SET);
	}

}
