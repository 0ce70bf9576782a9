/*
 * Shows the event manager's event list as rows of location, name and date, plus an optional price,
 * age note, ticket button and venue button. Registering with the event manager at construction
 * lets eventsUpdated post a message to the handler. The handler calls notifyDataSetChanged on its
 * own thread, so the list reads the manager's list again by position. Count and rows come straight
 * from that list on each call, and the adapter keeps no copy of the events.
 */
package com.syrafen.language_room.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Event;
import com.syrafen.language_room.data.EventManager;

public class EventListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, EventManager.EventManagerListener {
	private static final int UPDATE_EVENTS = 1;
	ProgressDialog pd;
	protected LayoutInflater inflater;
	
	/**
	 * Bound to the looper of the thread that creates the adapter, since it is constructed with no
	 * looper.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message inbound) {
			switch(inbound.what) {
			case UPDATE_EVENTS:
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	public EventListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		Coordinator.getEventManager().addListener(this);
		
	}

	@Override
	public int getCount() {
		return Coordinator.getEventManager().getEventList().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, and hasStableIds reports ids as stable.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem;
		// Rows are reused, so each optional part below is set to VISIBLE or GONE on every bind.
		// Without this, a recycled row would keep the previous event's price, age note or buttons.
		if(convertView != null) {
			listItem = convertView;
		}
		else {
			listItem = inflater.inflate(R.layout.eventlistlayout, null);
		}
		// The event is final so the click listeners below can read its links when the buttons are
		// tapped.
		final Event e = Coordinator.getEventManager().getEventList().get(position);
		((TextView)listItem.findViewById(R.id.lbl_event_location)).setText(e.getLocation());
		((TextView)listItem.findViewById(R.id.lbl_event_name)).setText(e.getName());
		((TextView)listItem.findViewById(R.id.lbl_event_date)).setText(e.getDateTime());
		
		// Ticket price
		if(e.getTicketPrice().length()>0) {
			TextView price = (TextView)listItem.findViewById(R.id.lbl_event_ticket_price);
			price.setVisibility(View.VISIBLE);
			price.setText(e.getTicketPrice());
		} else {
			((TextView)listItem.findViewById(R.id.lbl_event_ticket_price)).setVisibility(View.GONE);
		}
		
		// Age
		if(e.getAgeMessage().length()>0) {
			TextView ageMessage = (TextView)listItem.findViewById(R.id.lbl_event_age_limit);
			ageMessage.setVisibility(View.VISIBLE);
			ageMessage.setText(e.getAgeMessage());
		} else {
			((TextView)listItem.findViewById(R.id.lbl_event_age_limit)).setVisibility(View.GONE);			
		}
		
		// Ticket Link
		if(e.getTicketLink().length()>0) {
			listItem.findViewById(R.id.btn_event_ticket).setVisibility(View.VISIBLE);
			// Replacing the listener on each bind ties a recycled button to this row's event
			// rather than an earlier one.
			listItem.findViewById(R.id.btn_event_ticket).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
					// Opens the link with ACTION_VIEW, so the system picks the app that handles
					// the URI.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(e.getTicketLink()));					
					v.getContext().startActivity(i);

				}
				
			});
		} else {
			listItem.findViewById(R.id.btn_event_ticket).setVisibility(View.GONE);
		}
		
		// Venue Link
		if(e.getVenueLink().length()>0) {
			listItem.findViewById(R.id.btn_event_venue).setVisibility(View.VISIBLE);
			listItem.findViewById(R.id.btn_event_venue).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(e.getVenueLink()));					
					v.getContext().startActivity(i);

				}
				
			});
		} else {
			listItem.findViewById(R.id.btn_event_venue).setVisibility(View.GONE);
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
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {

	}

	@Override
	public void eventsUpdated() {
		this.messageHandler.sendEmptyMessage(UPDATE_EVENTS);
		
	}

}
