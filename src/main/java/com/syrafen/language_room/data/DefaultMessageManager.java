package com.syrafen.language_room.data;

import android.util.Log;

import com.syrafen.language_room.misc.IntervalWorker;
import com.syrafen.language_room.misc.IntervalWorkerTask;
import com.syrafen.language_room.rest.ServerErrors;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The DefaultMessageManager object provides a default implementation of the MessageManager interface.
 * It provides an asynchronous API allowing clients to receive updates when relevant message events occur.
 *
 */
public class DefaultMessageManager implements MessageManager {
	private static final String TAG = "com.syrafen.data.DefaultMessageManager";

	/** Name used for the update thread */
	private static final String MESSAGE_MANAGER_UPDATE_THREAD_NAME = "Message Manager Update Thread";

	/** Pointer to the locally stored messages */
	protected MessageCache cached = null;

	/** Interval for message updates */
	private static long pollInterval = 1 * 60 * 3 * 1000;

	/** number of messages to fetch with each update */
	private static int fetchWindowSize = 500;

	/** Obect listeners who should be notified when messages are updated */
	protected ArrayList<MessageManagerListener> listeners = new ArrayList<MessageManagerListener>();

	/**
	 * Stays null until beginUpdates runs. endUpdates, postMessage, postMessageWithImage and
	 * messagesReceived dereference it without a check, so beginUpdates must be called first.
	 */
	protected IntervalWorker worker = null;

	protected boolean isWaitingForMedia;

	/** Singleton instance */
	protected static DefaultMessageManager singleton = new DefaultMessageManager();

	// ------------------------------------------------------------------------
	// Private Nested Classes
	// ------------------------------------------------------------------------

	public class UpdateTask implements IntervalWorkerTask {

		/**
		 * When run, it checks the server for messages and adds those that it does not already have to the underlying storage
		 */
		public void performTask() {
			// Asks only for messages after the newest cached public and private ids, at most
			// fetchWindowSize (500) per request. The false flag means the fetch does not run
			// backwards from the newest message.
			Coordinator.getMessageStream().asyncReadMessages(Coordinator.getMessageCache().getLastCachedMessageId(),
					Coordinator.getMessageCache().getLastCachedPrivateMessageId(), fetchWindowSize, false, new AsyncReadCompletionHandler());
		}
	}
	
	/**
	 * This class is used by the MessageStream object to alert the MessageManager that the asyncReadMessages() request has finished.
	 */
	public class AsyncReadCompletionHandler implements AsyncMessageStreamCompletion {

		/**
		 * Called if the async read fails
		 * @param errorCode
		 * 			If error code corresponds to "no new chat content" the request will just be ignored, everything else stops the updates.
		 * @param errorDescription
		 * 			Description for the error that just occured
		 */
		public void asyncRequestFailed(int errorCode, String errorDescription) {
			if(errorCode != ServerErrors.ERR_NO_MORE_MESSAGES) {
				// Any other error stops the repeating worker. Polling resumes only through
				// beginUpdates.
				endUpdates();
			}
		}

		/**
		 * Called after messages are successfully fetched from the server. Applies deletions and additions to the
		 * local storage and notifies listeners. If nothing changed it simply returns.
		 */
		public void messagesReceived(Message[] newMessages, int[] deletedMessageIds) {
			// An empty result returns before performImmediate. This ends the chain of immediate
			// follow-up fetches and leaves polling at the normal interval.
			if(newMessages.length ==0 && deletedMessageIds.length==0) return;
			// Deletions are applied before additions, so an id that is both deleted and re-sent in
			// one batch ends up stored.
			for(int del : deletedMessageIds)
				Coordinator.getMessageCache().removeMessage(del);
			Coordinator.getMessageCache().addMessages(newMessages);

			// Listeners are told only after the cache holds the new state. The immediate re-fetch
			// that follows keeps pulling windows until a fetch returns nothing.
			for(MessageManagerListener listen:listeners)
				listen.messagesChanged();
			
			// auto check if there are more messages after this one
			worker.performImmediate();
		}
		
		/**
		 * Does nothing. Required for superclass interface.
		 */
		@Override
		public void messagesSent(int externalMessageId, int externalImageId) {
		}
	}
	
	/**
	 * This inner class is used by the MessageManager object to alert itself that the asyncWriteMessage() request has finished.
	 */
	public class AsyncWriteCompletionHandler implements AsyncMessageStreamCompletion {

		/**
		 * Called if the async write failes. This function sends appropriate updates to any listeners
		 * @param errorCode
		 * 			Error code for request
		 * @param errorDescription
		 * 			Description of the error that just occured
		 */
		@Override
		public void asyncRequestFailed(int errorCode, String errorDescription) {
			// Every registered listener receives the server's error code and description for a
			// failed post.
			for(MessageManagerListener listen:listeners)
				listen.messagePostFailed(errorCode, errorDescription);
		}

		/**
		 * Does nothing. This is here to satisfy the interface
		 */
		@Override
		public void messagesReceived(Message[] newMessages, int[] deletedMessageIds) { }

		@Override
		public void messagesSent(int externalMessageId, int externalImageId) {
			// The ids passed on are the ones the server assigned to the posted message and its
			// image.
			for(MessageManagerListener listen:listeners)
				listen.messagePosted(externalMessageId, externalImageId);
		}
	}

	/**
	 * Completion handler for media requests. Notifies listeners when media has been received.
	 */
	public class AsyncMediaCompletionHandler implements AsyncMediaStreamCompletion {
	

		@Override
		public void mediaIdListReceived(ArrayList<Integer> newMediaId, ArrayList<Integer> deleteMediaId) {
		}
		
		@Override
		public void contentURLReceived(final String result) { }

		@Override
		public void asyncRequestFailed(int errorCode, String errorDescription) {
			Log.d(TAG, "Request for media failed with error: "+errorDescription);
		}

		@Override
		public void mediaReceived(final Media[] media) {
			// Any media arrival is reported as a message change, so listeners refresh their
			// message views.
			for(MessageManagerListener listen:listeners)
				listen.messagesChanged();
		}
		@Override
		public void mediaSent(int newMediaId) {
		}
	}

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	/**
	 * Empty constructor for singleton pattern
	 */
	protected DefaultMessageManager() {
		
	}

	static DefaultMessageManager sharedInstance() {		
		return singleton;
	}
	
	// ------------------------------------------------------------------------
	// Mutators
	// ------------------------------------------------------------------------

	public void beginUpdates() {
		// An existing worker is reused. A new one is created only on the first call.
		if (worker != null) {
			worker.start();
		} else {
			// The default interval is 1 * 60 * 3 * 1000 = 180000 ms, which is three minutes,
			// unless setUpdateInterval ran earlier.
			worker = new IntervalWorker(new UpdateTask(), pollInterval);
			worker.setName(MESSAGE_MANAGER_UPDATE_THREAD_NAME);
			worker.start();
		}
	}
	
	/**
	 * Stops updates. Should be called whenever connectivity is damaged
	 */
	public void endUpdates() {
		// Throws NullPointerException if beginUpdates was never called.
		worker.stopRepeating();
	}
	
	// ------------------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------------------

	/**
	 * Fetches the message with the requested ID from the local storage.
	 * 
	 * @param id Id of the message to fetch
	 */
	public Message getMessageById(int id) {
		return Coordinator.getMessageCache().getMessageById(id);
	}
	
	/**
	 * Fetches the message at the requested index in the local storage.
	 * 
	 * @param index Index of the message to fetch
	 */
	public Message getMessageAtIndex(int index) {
		return Coordinator.getMessageCache().getMessageAtIndex(index);
	}
	
	/**
	 * Fetches the private message at the requested index from the local storage.
	 * 
	 * @param index Index of the private message to fetch
	 */
	public Message getPrivateMessageAtIndex(int index) {
		return Coordinator.getMessageCache().getPrivateMessageAtIndex(index);
	}
	
	/**
	 * Gets the total number of messages currently in the local storage. Used by controller objects to determine the number of messages to display.
	 * 
	 * @return Returns the number of message currently in the local storage
	 */
	public int getCachedMessageCount() {
		return Coordinator.getMessageCache().getMessageCount();
	}
	
	/**
	 * Gets the total number of private messages currently in the local storage. Used by controller objects to determine the number of private messages to display.
	 * 
	 * @return Returns the number of private message currently in the local storage
	 */
	public int getCachedPrivateMessageCount() {
		return Coordinator.getMessageCache().getPrivateMessageCount();
	}
	
	
	public int getFirstCachedMessageId() {
		return Coordinator.getMessageCache().getFirstCachedMessageId();
	}
	
	public int getLastCachedMessageId() {
		return Coordinator.getMessageCache().getLastCachedMessageId();
	}

	/**
	 * Asynchronously posts a message to the MessageStream. It then calls MessageStream's asyncWriteMessage() method.
	 * 
	 * @param messageText New message to be posted
	 * @param isPrivate True if the message is private, false otherwise
	 */
	public void postMessage(String messageText, boolean isPrivate) {
		// Triggers a fetch without waiting for the post to complete, so the posted message may
		// only arrive on a later fetch.
		Coordinator.getMessageStream().asyncWriteMessage(messageText, isPrivate, new AsyncWriteCompletionHandler());
		worker.performImmediate();
	}
	
	
	public void postMessageWithImage(String messageText, boolean isPrivate, ByteBuffer image) {
		Coordinator.getMessageStream().asyncWriteMessageWithImage(messageText, image, isPrivate, new AsyncWriteCompletionHandler());
		worker.performImmediate();
	}
	 		
	/**
	 * Adds a class to the listeners. This class should be notified when the local storage is updated so that is can retrieve new messages and update view.
	 * 
	 * @param listener Object that wishes to be notified when the local storage is updated
	 */
	public void addListener(MessageManagerListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a class from the listeners.
	 * 
	 * @param listener Object that no longer wishes to be notified when the local storage is updated
	 */
	public void removeListener(MessageManagerListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Sets the interval in milliseconds at which the MessageManager will attempt to check for new messages on the server
	 * 
	 * @param milliseconds Length of interval between checking the server for new messages
	 */
	public void setUpdateInterval(long milliseconds) {
		// The value is kept in a static field, so a worker created later by beginUpdates uses it
		// too.
		pollInterval = milliseconds;
		if(worker != null) 
			worker.setInterval(pollInterval);
	}
	
	/**
	 * Forces the worker to perform an update immediately.
	 */
	public void forceFetchFromServer(){
		if(worker != null)
			worker.performImmediate();
	}
}
