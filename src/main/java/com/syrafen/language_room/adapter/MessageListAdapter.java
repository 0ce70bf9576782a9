/*
 * Shows cached messages, either all of them or only private ones, as rows with text, a time, a
 * background that depends on privacy and, when a message has media, a thumbnail. A missing
 * thumbnail is requested from the media manager once per id, and the completion posts a refresh to
 * the handler. Tapping a thumbnail opens an image viewer directly. For movie and audio, it first
 * asks the media manager for a stream URL while a progress dialog shows. The URL callback posts a
 * message, and the handler closes the dialog and starts the playback activity, with pd and
 * contextView carrying that state from the click to the handler.
 */
package com.syrafen.language_room.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.activity.AudioPlaybackActivity;
import com.syrafen.language_room.activity.ImageViewActivity;
import com.syrafen.language_room.activity.MessageDetailActivity;
import com.syrafen.language_room.activity.MoviePlaybackActivity;
import com.syrafen.language_room.data.AsyncMediaStreamCompletion;
import com.syrafen.language_room.data.Coordinator;
import com.syrafen.language_room.data.Media;
import com.syrafen.language_room.data.MediaManager;
import com.syrafen.language_room.data.MessageManager;
import com.syrafen.language_room.data.MessageManagerListener;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, MessageManagerListener {
	/**
	 * Longer texts are cut in getView; see the worked example there.
	 */
	private static final int MAX_DISPLAY_LENGTH = 145;
	private static final int UPDATE_MESSAGE = 1;
	private static final int MSG_URL_ARRIVED = 2;
	private static final int MSG_URL_FAILED = 3;
	private static final String TAG = "com.syrafen.ListViewMessageAdapter";
	protected LayoutInflater inflater;
	protected boolean showAllMessages;
	/**
	 * Media ids with a request in flight, so binding the same row again does not request the same
	 * media twice.
	 */
	private ArrayList<Integer> requestedMediaIds = new ArrayList<Integer>();
	
	View contextView;
	ProgressDialog pd;
	
	/**
	 * UI steps triggered by the message, media and URL callbacks run here, on the looper of the
	 * thread that built the adapter.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message inbound) {
			switch(inbound.what) {
			case UPDATE_MESSAGE:
				notifyDataSetChanged();
				break;
			case MSG_URL_FAILED:
				// A failed URL request only closes and drops the dialog; no activity is launched.
				pd.cancel();
				pd = null;
				break;
			case MSG_URL_ARRIVED:
				pd.cancel();
				Bundle bundle = new Bundle();
				Intent i;
				
				// The keys read here are the ones written by URLCallback.requestCompleted, and
				// is_audio picks between the audio and movie players.
				if (inbound.getData().getBoolean("is_audio")) {
					bundle.putString(AudioPlaybackActivity.EXTRAS_AUDIO_URL_KEY, inbound.getData().getString("url_key"));
					i = new Intent(contextView.getContext(), AudioPlaybackActivity.class);
				} else {
					bundle.putString(MoviePlaybackActivity.EXTRAS_MOVIE_URL_KEY, inbound.getData().getString("url_key"));					
					i = new Intent(contextView.getContext(), MoviePlaybackActivity.class);
				}
				
				i.putExtras(bundle);

				contextView.getContext().startActivity(i);
				// contextView is cleared once the activity starts, so it holds the clicked view
				// only while a URL request is pending.
				contextView = null;
				break;
			default:
				break;
			}
			
			super.handleMessage(inbound);
		}
	};

	private AsyncMediaStreamCompletion mediaCompletion = new AsyncMediaStreamCompletion() {
			public void mediaSent(int returnId) {}
			public void mediaIdListReceived(ArrayList<Integer> mediaIds, ArrayList<Integer> deletedIds) {}
			// The failure names no id, so every id may be requested again at its row's next bind.
			public void asyncRequestFailed(int errorCode, String errorDescription) {
				requestedMediaIds.clear();
			}
			public void contentURLReceived(String url) {}			
			public void mediaReceived(Media[] media) {
				// Boxing the id makes this remove(Object), which drops the id itself rather than
				// the element at that index. Only the first element of the array is read, so the
				// array must not be empty.
				requestedMediaIds.remove(new Integer(media[0].getMediaId()));
				// The refresh makes the list bind its rows again, which asks the media manager for
				// the image anew.
				messageHandler.sendEmptyMessage(UPDATE_MESSAGE);

			}
		};
		
	public MessageListAdapter(boolean showAllMessages, LayoutInflater inflater) {
		this.inflater = inflater;
		this.showAllMessages = showAllMessages;

		Coordinator.getMessageManager().addListener(this);
		
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		// The flag chosen at construction decides which cache backs the list for the adapter's
		// whole life.
		return this.showAllMessages ? Coordinator.getMessageManager().getCachedMessageCount() : Coordinator.getMessageManager().getCachedPrivateMessageCount();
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
		
		com.syrafen.language_room.data.Message msg = null;
		if (this.showAllMessages) {
			msg = Coordinator.getMessageManager().getMessageAtIndex(position);
		} else {
			msg = Coordinator.getMessageManager().getPrivateMessageAtIndex(position);
		}
		
		// Type 0 uses the plain layout and type 1 the layout with an image, matching the two view
		// types. As a result, a recycled convertView always has the layout its message needs.
		if (msg.getMediaId() == MessageManager.NO_ASSOCIATED_MEDIA) {
			return 0;
		} else {
			return 1;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		com.syrafen.language_room.data.Message msg = null;
		if (this.showAllMessages) {
			msg = Coordinator.getMessageManager().getMessageAtIndex(position);
		} else {
			msg = Coordinator.getMessageManager().getPrivateMessageAtIndex(position);
		}

		View listItem;
		if (convertView == null) {

			if (msg.getMediaId() == MessageManager.NO_ASSOCIATED_MEDIA) {
				listItem = inflater.inflate(R.layout.messagelistlayout, null);
			} else {
				listItem = inflater.inflate(R.layout.messagelistwithimagelayout, null);
			}
			
			// load the headshot background
			ImageView headShot = (ImageView) listItem.findViewById(R.id.headshot);
			// The headshot is set only when a row is inflated; recycled rows keep the one they
			// already show.
			headShot.setImageBitmap(Coordinator.getMediaManager().getHeadshot());
			
		}
		else {
			listItem = convertView;
		}

		// trim to maximum length
		String messageText = msg.getMessageText();
		// Example: a 200-character text becomes its first 144 characters plus "...", 147
		// characters in all. A text of exactly 145 characters is left whole.
		if (messageText.length() > MAX_DISPLAY_LENGTH) {
			messageText = messageText.substring(0, (MAX_DISPLAY_LENGTH-1));
			messageText += "...";
		}
		
		if (msg.isPrivate()) {
			// Both branches set the background, so a recycled row never keeps the other kind's
			// look.
			listItem.findViewById(R.id.msg_cell_outer_layout).setBackgroundResource(R.drawable.private_background);
			
		} else {
			listItem.findViewById(R.id.msg_cell_outer_layout).setBackgroundResource(R.drawable.public_background);
		}
		
		((TextView) listItem.findViewById(R.id.message_text)).setText(messageText);
		((TextView) listItem.findViewById(R.id.time_label)).setText(msg.getTimeStamp());
		

		
		// load the media into the message, if needed						
		if (msg.getMediaId() != MessageManager.NO_ASSOCIATED_MEDIA) {
			ImageView iv = (ImageView) listItem.findViewById(R.id.media_image);
			
			// display the corresponding media
			Bitmap img = Coordinator.getMediaManager().getMediaImageById(msg.getMediaId(), true);
			// A null image means the media is not loaded yet. A loading image is shown and, unless
			// a request is already pending, the media is requested with mediaCompletion.
			if (img == null) {
				img = Coordinator.getMediaManager().getLoadingImage(true);
				Integer i = new Integer(msg.getMediaId());
				if (!this.requestedMediaIds.contains(i)) {
					this.requestedMediaIds.add(i);
					Coordinator.getMediaManager().requestMediaById(msg.getMediaId(), true, mediaCompletion);
				}
			}
			
			iv.setImageBitmap(img);
		
			// if there is media, setup listener so that it is launched in a new view when clicked
			iv.setOnClickListener(new MediaDisplayHelper(msg.getMediaId()));
					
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
		Log.d(TAG, "OnItemClick received for position "+position);
		
		Bundle b = new Bundle();
		
		// Uses the same index lookup as getView, so the detail activity receives the tapped row's
		// message id.
		int msgId = this.showAllMessages ? Coordinator.getMessageManager().getMessageAtIndex(position).getId() : Coordinator.getMessageManager().getPrivateMessageAtIndex(position).getId();
		
		b.putInt(MessageDetailActivity.MESSAGE_ID, msgId);
		Intent i = new Intent(v.getContext(), MessageDetailActivity.class);
		i.putExtras(b);
		v.getContext().startActivity(i);
		
	}
	
	public void messagesChanged() {
		this.messageHandler.sendEmptyMessage(UPDATE_MESSAGE);
	}
	
	public void messagePosted(int messageId, int returnId) {}
	
	public void messagePostFailed(int returnId, String errMsg) {}
	
	/**
	 * Chooses how a tapped thumbnail opens, based on the media type the media manager reports; a
	 * null type does nothing.
	 */
	protected class MediaDisplayHelper implements View.OnClickListener {
		int media;
		
		public MediaDisplayHelper(int mediaId) {
			media = mediaId;
		}
		
		public void onClick(View v) {
			
			String type = Coordinator.getMediaManager().getMediaTypeForId(media);
			if (type != null) {
				if ( type.equalsIgnoreCase("MOVIE") || type.equalsIgnoreCase("AUDIO") ) {
					
					// begin asynch playback procedure
					pd = ProgressDialog.show(v.getContext(), "", "Aquiring stream...");
					// contextView must be set before the URL is requested, because the handler
					// starts playback from its context when the URL arrives.
					contextView = v;
					if ( type.equalsIgnoreCase("MOVIE") ) {
						// The flag tells URLCallback whether the stream is audio, and that later
						// selects the player.
						Coordinator.getMediaManager().requestMediaURL(media, new URLCallback(false));
					} else {
						Coordinator.getMediaManager().requestMediaURL(media, new URLCallback(true));
					}
					
				} else {


					/* Add the requested index to the bundle */
					Bundle bundle = new Bundle();
					// Images need no URL step, so the viewer gets the media id under image_id.
					bundle.putInt("image_id", this.media);

					/* Start the image view activity */
					Intent i = new Intent(v.getContext(), ImageViewActivity.class);
					i.putExtras(bundle);
					v.getContext().startActivity(i);		
				}
			}
		}		
	}
	
	/**
	 * Turns the media manager's URL result into a handler message, so closing the dialog and
	 * launching the activity happen on the handler's thread.
	 */
	private class URLCallback implements MediaManager.URLRequestCallback {
		protected boolean isAudio;
		
		public URLCallback(boolean mediaIsAudio) {
			this.isAudio = mediaIsAudio;
		}
		
		public void requestFailed(int errorCode, String errorDescription) {
			messageHandler.sendEmptyMessage(MSG_URL_FAILED);
		}
		
		public void requestCompleted(String url) {
			Message msg = new Message();
			msg.what = MSG_URL_ARRIVED;
			
			Bundle b = new Bundle();
			b.putString("url_key", url);
			b.putBoolean("is_audio", isAudio);
			msg.setData(b);
			
			messageHandler.sendMessage(msg);
		}

	}

}
