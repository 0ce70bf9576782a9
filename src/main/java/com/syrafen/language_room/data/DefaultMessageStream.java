package com.syrafen.language_room.data;

import android.util.Log;

import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.GetMessagesMessage;
import com.syrafen.language_room.rest.PostMessagesMessage;
import com.syrafen.language_room.rest.ServerErrors;
import com.syrafen.language_room.rest.ServerManager;

import java.nio.ByteBuffer;

/** This class provides an asynchronous API for reading and posting messages to the server. 
 * 
 * This class is a Singleton. The instance is accessed through the sharedInstance() method.
 * 
 */
public class DefaultMessageStream implements MessageStream {

	private static final String TAG = "com.syrafen.data.DefaultMessageStream";
		
	public class SocialMediaPoster implements Completion {

		/**
		 * Messages longer than this are cut to the first 140 UTF-16 chars. A 200-char text keeps
		 * chars 0 to 139.
		 */
		private static final int PUBLIC_POSTING_LIMIT = 140;
		String messageText;
		public SocialMediaPoster(String message) {
			// truncate to the public posting limit
			if(message.length() > PUBLIC_POSTING_LIMIT) 
				messageText = message.substring(0, PUBLIC_POSTING_LIMIT);
			else 
				messageText = message;
		}
		
		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message m) {
			Log.e(TAG, "Failed to get message URL");
		}

		@Override
		public void messageDidCompleteWithErrors(com.syrafen.language_room.rest.Message m) {
			Log.e(TAG, "URL request returned error: "+m.errorAtIndex(0).getErrorDescription());
		}

		@Override
		public void messageDidCompleteOk(com.syrafen.language_room.rest.Message m) { }

		@Override
		public void messageAborted(com.syrafen.language_room.rest.Message m) { }
	}
	
	/**
	 * Internal class to implement the Completion interface from the rest client layer
	 */
	public class MessageReceiverCallback implements Completion {
	
		private AsyncMessageStreamCompletion completion;
		
		public MessageReceiverCallback(AsyncMessageStreamCompletion complete) {
			this.completion = complete;
		}
		
		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message m) {
			// Negative codes are produced locally: -2 when the server gave no error details and -1
			// when the request was aborted.
			if(m.errorCount()!=0)
				completion.asyncRequestFailed(m.errorAtIndex(0).getErrorCode(), m.errorAtIndex(0).getErrorDescription());
			else
				completion.asyncRequestFailed(-2, "Unknown error occured");
		}
		
		@Override
		public void messageDidCompleteWithErrors(final com.syrafen.language_room.rest.Message m) {	
			// ERR_NO_MORE_MESSAGES becomes an empty success. The manager's early return then ends
			// follow-up fetches without stopping the polling worker.
			if(m.errorCount()!=0) {
				if(m.errorAtIndex(0).getErrorCode() == ServerErrors.ERR_NO_MORE_MESSAGES)
					completion.messagesReceived(new Message[0], new int[0]); // there are for sure no new messages 
				else
					completion.asyncRequestFailed(m.errorAtIndex(0).getErrorCode(), m.errorAtIndex(0).getErrorDescription());
			} else
				completion.asyncRequestFailed(-2, "Unknown error occured");
		}
		
		@Override
		public void messageDidCompleteOk(final com.syrafen.language_room.rest.Message m) {
			// The cast relies on requestMessages completing with a GetMessagesMessage; any other
			// type throws ClassCastException.
			GetMessagesMessage gmm = (GetMessagesMessage) m;
			// The delete token is saved before messages are delivered, so the next
			// asyncReadMessages sends it back to the server.
			Datastore.sharedInstance().setValueForKey(CHAT_DELETE_TOKEN_KEY, gmm.getDeleteToken());
			Message[] messages = new Message[gmm.getMessages().size()];
			for (int i = 0; i < messages.length; i++) {
				// Messages keep the server's order. Sorting by id happens later, in the cache.
				GetMessagesMessage.MessageTuple mt = gmm.getMessages().get(i);
				messages[i] = new Message(mt.isPrivate, mt.messageId, mt.mediaId, mt.messageText, mt.timestamp);
			}
			completion.messagesReceived(messages, gmm.getDeletedIds());
		}
		
		@Override
		public void messageAborted(final com.syrafen.language_room.rest.Message m) {
			completion.asyncRequestFailed(-1, "Message aborted");
		}
	}
	
	public class MessageSenderCallback implements Completion {
		
		private AsyncMessageStreamCompletion completion;
		
		public MessageSenderCallback(AsyncMessageStreamCompletion complete) {
			this.completion = complete;
		}
		
		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message m) {
			if(m.errorCount()!=0)
				completion.asyncRequestFailed(m.errorAtIndex(0).getErrorCode(), m.errorAtIndex(0).getErrorDescription());
			else
				completion.asyncRequestFailed(-2, "Unknown error occured");
		}
		
		@Override
		public void messageDidCompleteWithErrors(final com.syrafen.language_room.rest.Message m) {			
			if(m.errorCount()!=0) {
				completion.asyncRequestFailed(m.errorAtIndex(0).getErrorCode(), m.errorAtIndex(0).getErrorDescription());
			} else
				completion.asyncRequestFailed(-2, "Unknown error occured");
		}
		
		@Override
		public void messageDidCompleteOk(final com.syrafen.language_room.rest.Message m) {
			// The cast relies on postMessage and postMessageWithImage completing with a
			// PostMessagesMessage.
			PostMessagesMessage msg = (PostMessagesMessage) m;
			completion.messagesSent(msg.getPostedMessageId(), msg.getPostedMediaId());
		}
		
		@Override
		public void messageAborted(final com.syrafen.language_room.rest.Message m) {
			completion.asyncRequestFailed(-1, "Message aborted");
		}
	}
	
	// ------------------------------------------------------------------------
	// Private Members
	// ------------------------------------------------------------------------
	
	/** Key for the delete token */
	private static final String CHAT_DELETE_TOKEN_KEY = "delete_token";
	
	/** Singleton instance */
	private static final DefaultMessageStream singleton = new DefaultMessageStream();
	
	
	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	
	/**
	 * Empty constructor for singleton pattern
	 */
	protected DefaultMessageStream() {	}	
	
	/** 
	 * Returns a pointer to the singleton instance of the class 
	 * 
	 * @return Pointer to the MessageStream singleton object
	 */
	public static DefaultMessageStream sharedInstance() {
		return singleton;
	}
	
	/**
	 * Asynchronously requests messages from the server. The client is notified of completion by its 
	 * completion object's delegate methods. On success the stored delete token is updated.
	 * 
	 * @param completion AsyncCompletion object that will be used to notify the caller of completion
	 * 
	 * @see Completion
	 * @see Message
	 */
	public void asyncReadMessages(int fromExternalMessageId, int fromExternalPrivateId, int maxMessagesToFetch, boolean fetchBackwardsFromNewestMessage, AsyncMessageStreamCompletion completion) {
		// Sends the token saved by the last successful read. Until one succeeds, the stored
		// default is sent.
		String deleteToken = Datastore.sharedInstance().getValueForKey(CHAT_DELETE_TOKEN_KEY, "");
		ServerManager.sharedInstance().requestMessages(fromExternalMessageId, fromExternalPrivateId, maxMessagesToFetch, fetchBackwardsFromNewestMessage, deleteToken, new MessageReceiverCallback(completion));		
	}
	
	
	/**
	 * Asynchronously posts a message to the server. The client is notified of completion by its 
	 * completion object's delegate methods.
	 * 
	 * @param completion AsyncCompletion object that will be used to notify the caller of completion
	 * 
	 * @see Completion
	 * @see Message
	 */
	public void asyncWriteMessage(String newMessage, boolean isPrivate, AsyncMessageStreamCompletion completion) {
		ServerManager.sharedInstance().postMessage(newMessage, isPrivate, new MessageSenderCallback(completion));
	}
	
	public void asyncWriteMessageWithImage(String newMessage, ByteBuffer imageData, boolean isPrivate, AsyncMessageStreamCompletion completion) {
		ServerManager.sharedInstance().postMessageWithImage(newMessage, imageData, isPrivate, new MessageSenderCallback(completion));
	}

}
