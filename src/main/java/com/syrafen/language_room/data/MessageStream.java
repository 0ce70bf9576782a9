package com.syrafen.language_room.data;

import java.nio.ByteBuffer;

public interface MessageStream {

	public void asyncWriteMessage(String message, boolean isPrivate, AsyncMessageStreamCompletion completion);

	public void asyncWriteMessageWithImage(String message, ByteBuffer imageBytes, boolean isPrivate, AsyncMessageStreamCompletion completion);
	
	/**
	 * Reads up to maxMessages after the last public and private ids, or older ones when older is
	 * true, and answers through the completion.
	 */
	public void asyncReadMessages(int lastMessageId, int lastPrivateId, int maxMessages, boolean older, AsyncMessageStreamCompletion completion);
	
}
