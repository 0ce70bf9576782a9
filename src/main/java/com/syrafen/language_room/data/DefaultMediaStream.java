/*
 * A singleton that turns media requests into ServerManager calls and wraps each caller's
 * AsyncMediaStreamCompletion in a StreamCompletionCallback. The callback dispatches on the exact
 * class of the completed message. Media results are built into a Media, saved through the media
 * manager and then delivered. Content lists store any non-empty delete token and deliver their ids
 * and deletes, while URL and post results forward their single value. Each content list request
 * sends the stored delete token and asks for at most MAX_WINDOW_SIZE items.
 */
package com.syrafen.language_room.data;

import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.ContentListMessage;
import com.syrafen.language_room.rest.ContentURLMessage;
import com.syrafen.language_room.rest.MediaMessage;
import com.syrafen.language_room.rest.Message;
import com.syrafen.language_room.rest.PostMediaMessage;
import com.syrafen.language_room.rest.ServerManager;

import java.nio.ByteBuffer;

public class DefaultMediaStream implements MediaStream {
	/**
	 * Key used for storing the current delete token
	 */
	private static final String DELETE_TOKEN_KEY = "com.syrafen.DefaultMediaStream.deleteToken";
	
	/**
	 * The greatest number of items requested in one content list call.
	 */
	protected static final int MAX_WINDOW_SIZE = 20;
	protected static DefaultMediaStream singleton = new DefaultMediaStream();

	public class StreamCompletionCallback implements Completion {
		protected AsyncMediaStreamCompletion completion;
		
		StreamCompletionCallback(AsyncMediaStreamCompletion complete){
			completion = complete;
		}
		
		/**
		 * Both an abort and a failure report error code -1 with a fixed description.
		 */
		public void messageAborted(Message m) {
			completion.asyncRequestFailed(-1, "Message aborted");
		}

		public void messageDidCompleteOk(Message m) {
			// The classes are compared exactly, so a message of any other class, subclasses
			// included, reaches none of these branches and the completion gets no callback.
			if(m.getClass() == MediaMessage.class) {
				MediaMessage mm = (MediaMessage)m;
				Media media = new Media(mm.getMedia(), mm.getMediaId(), mm.getMediaType(),
						mm.getMessage(), mm.isPreview(), mm.isContent(), mm.isPrivate());
				// The item is saved before the completion fires, so handlers can read it from the
				// cache.
				Coordinator.getMediaManager().saveMedia(media);
				completion.mediaReceived(new Media[]{media});
			} else if(m.getClass() == ContentListMessage.class) {
				String deleteToken = ((ContentListMessage)m).getDeleteToken();
				// A null or empty token leaves the stored token unchanged.
				if(deleteToken != null && deleteToken.length() > 0) {
					Datastore.sharedInstance().setValueForKey(DELETE_TOKEN_KEY, deleteToken);
				}
				completion.mediaIdListReceived(((ContentListMessage)m).getIds(), ((ContentListMessage)m).getDeletes());
			} else if(m.getClass() == ContentURLMessage.class) {
				completion.contentURLReceived(((ContentURLMessage)m).getURL());
			} else if(m.getClass() == PostMediaMessage.class) {
				completion.mediaSent(((PostMediaMessage)m).getMediaId());
			}
		}

		public void messageDidCompleteWithErrors(Message m) {
			// Only the first error in the message is reported.
			completion.asyncRequestFailed(m.errorAtIndex(0).getErrorCode(), m.errorAtIndex(0).getErrorDescription());
		}

		public void messageFailed(Message m) {
			completion.asyncRequestFailed(-1, "Message failed");
		}
	}
	
	protected DefaultMediaStream() {
		
	}
	
	public static DefaultMediaStream getSharedInstance() {
		return singleton;
	}

	public void asyncGetMediaById(int id, boolean getPreviewImage,
			int maxWidth, int maxHeight,
			AsyncMediaStreamCompletion completion) {
		ServerManager.sharedInstance().getMedia(id, getPreviewImage,
				maxWidth, maxHeight, new StreamCompletionCallback(completion));
	}

	public void asyncGetMediaList(int lastId, boolean older,
			AsyncMediaStreamCompletion completion) {
		// This is null when no token has been stored and is passed on as is.
		String deleteToken = Datastore.sharedInstance().getValueForKey(DELETE_TOKEN_KEY, null);
		// getContentList takes a newer flag, so the older argument is negated.
		ServerManager.sharedInstance().getContentList(lastId,
				!older, MAX_WINDOW_SIZE, deleteToken,
				new StreamCompletionCallback(completion));
	}

	public void asyncGetMediaStreamablePath(int id,
			AsyncMediaStreamCompletion completion) {
		ServerManager.sharedInstance().getContentURL(id, new StreamCompletionCallback(completion));
	}

	public void asyncPostMedia(String message, ByteBuffer media,
			AsyncMediaStreamCompletion complete) {
		// The type is always MEDIA_TYPE_IMAGE.
		ServerManager.sharedInstance().postMedia(
				message,
				MediaManager.MEDIA_TYPE_IMAGE,
				media,
				new StreamCompletionCallback(complete));
	}

	/**
	 * Makes the same server call as asyncGetMediaStreamablePath.
	 */
	public void asyncGetMediaURLById(int id, AsyncMediaStreamCompletion complete) {
		ServerManager.sharedInstance()
		.getContentURL(id, new StreamCompletionCallback(complete));
	}
}
