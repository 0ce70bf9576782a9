package com.syrafen.language_room.data;

/**
 * The AsyncMessageStreamCompletion interface provides an interface for passing asynchronous MessageStream tasks back up
 * to the original caller.
 *
 */
public interface AsyncMessageStreamCompletion {
	public void messagesReceived(Message[] messages, int[] deletedMessages);
	public void messagesSent(int sent, int deleted);
	/**
	 * Failure path of the asynchronous tasks, carrying a numeric code and a readable reason.
	 */
	public void asyncRequestFailed(int code, String reason);
}
