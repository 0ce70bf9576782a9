package com.syrafen.language_room.data;

import java.nio.ByteBuffer;

public interface MessageStream {

	public void asyncWriteMessage(String message, boolean isPrivate, AsyncMessageStreamCompletion completion);

	public void asyncWriteMessageWithImage(String message, ByteBuffer imageBytes, boolean isPrivate, AsyncMessageStreamCompletion completion);
	
	/**
	 * Reads up to maxMessages from the private set when isPrivate is true and answers through the
	 * completion.
	 */
	public void asyncReadMessages(int lastCachedIndex, int topMostIndex, int maxMessages, boolean isPrivate, AsyncMessageStreamCompletion completion);
	
}
