/*
 * Contract for the app-facing message layer: timed and forced server fetches, listeners, and
 * posting text or text with an image as public or private. It also reads cached messages by index
 * or id.
 */
package com.syrafen.language_room.data;

import java.nio.ByteBuffer;

public interface MessageManager {

	/**
	 * Media id 0 marks a message with no media, so real media ids must be nonzero.
	 */
	public static final int NO_ASSOCIATED_MEDIA = 0;
	
	void beginUpdates();
	
	void setUpdateInterval(long milliseconds);
	
	void endUpdates();
	
	public void forceFetchFromServer();
	
	void addListener(MessageManagerListener listener);
	
	void removeListener(MessageManagerListener listener);
	
	void postMessage(String message, boolean isPrivate);

	void postMessageWithImage(String message, boolean isPrivate, ByteBuffer imageBytes);
	
	Message getMessageAtIndex(int index);
	
	Message getPrivateMessageAtIndex(int index);
	
	Message getMessageById(int id);
	
	int getFirstCachedMessageId();
	
	int getLastCachedMessageId();
	
	int getCachedMessageCount();
	
	int getCachedPrivateMessageCount();
}
