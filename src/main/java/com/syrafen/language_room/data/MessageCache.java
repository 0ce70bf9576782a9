/*
 * Contract for locally cached messages: adding batches, counts and lookup by id or by position in
 * the public and private sequences. It also gives first and last cached ids, and supports removal
 * and flushing reusable caches.
 */
package com.syrafen.language_room.data;

public interface MessageCache {

	void addMessages(Message[] messages);
	int getMessageCount();
	int getFirstCachedMessageId();
	int getLastCachedMessageId();
	int getLastCachedPrivateMessageId();
	int getPrivateMessageCount();
	Message getMessageById(int messageId);
	Message getMessageAtIndex(int index);
	Message getPrivateMessageAtIndex(int index);
	void flushReusableCaches();
	void removeMessage(int messageId);
	
}
