/*
 * Lists the media manager's content items as rows, each showing the item's image and title. The
 * adapter registers itself with the media manager when it is built. When that manager reports a
 * changed content list, the report is posted to a handler, which runs notifyDataSetChanged on the
 * handler's thread. The list then reads its count and rows from the manager again.
 */
package com.syrafen.language_room.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.MediaManagerListener;

public class ContentViewAdapter extends BaseAdapter implements MediaManagerListener {
	protected Activity activity;
	protected LayoutInflater inflater;
	protected static final int UPDATE_REQUEST = 0;
	/**
	 * Built with no looper argument, so it is bound to the looper of the thread that constructs
	 * the adapter.
	 */
	protected Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message m) {
			switch (m.what) {
			case UPDATE_REQUEST:
				notifyDataSetChanged();
				break;
			default:
				break;
			}
			
			super.handleMessage(m);
		}
	};
	
	public void headshotChanged() {}
	public void aboutPageChanged() {}
	public void mediaPostFailure(int errorCode, String description) {}
	public void mediaPosted(int mediaId) {}
	
	/**
	 * Only this callback refreshes the list; the other listener methods above do nothing.
	 */
	public void mediaContentListChanged() {
		this.handler.sendEmptyMessage(UPDATE_REQUEST);		
	}
	
	// constructor
	public ContentViewAdapter(Activity activity, LayoutInflater inflater) {
		this.activity = activity;
		this.inflater = inflater;
		
		Coordinator.getMediaManager().addListener(this);
	}
	
	@Override
	public int getCount() {
		return Coordinator.getMediaManager().getMediaContentItemCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			
			View listItem;

			// A fresh row is inflated on each call, so convertView is not used.
			listItem = inflater.inflate(R.layout.medialistlayout, null);
			
			ImageView media = (ImageView) listItem.findViewById(R.id.media_image);
			
			// display the corresponding media
			media.setImageBitmap(Coordinator.getMediaManager().getMediaImageById(Coordinator.getMediaManager().getMediaContentIdAtIndex(position),true));
			String label = Coordinator.getMediaManager().getMediaTitleById(Coordinator.getMediaManager().getMediaContentIdAtIndex(position));
			// An empty title gets a fixed prompt instead of a blank label.
			if (label.length() == 0) {
				label = "Tap to view full screen";
			}
			
			((TextView) listItem.findViewById(R.id.message_text)).setText(label);

		return listItem;
	}
	
}
