/*
 * Callbacks for message list changes and for a post's outcome: ids on success, an error code and
 * reason on failure.
 */
package com.syrafen.language_room.data;

public interface MessageManagerListener {

	void messagesChanged();
	
	void messagePosted(int messageId, int mediaId);
	
	void messagePostFailed(int errorCode, String reason);
	
}
