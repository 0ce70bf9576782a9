/*
 * Plain value set once by the constructor: the message id, the attached media id, the text, a
 * timestamp kept as a string and a private flag.
 */
package com.syrafen.language_room.data;

/**
 * Holds information about a message retrieved from the server.
 */
public class Message {
	
	protected boolean isPrivateMessage;
	protected int messageId;
	protected int mediaId;
	protected String timestamp;
	protected String message;
	
	/**
	 * Parameter order (private, id, media, text, time) differs from field order. id and media are
	 * adjacent ints, so swapping them compiles silently.
	 */
	public Message(boolean isPrivate, int id, int media, String msgText, String time) {
		super();
		this.isPrivateMessage = isPrivate;
		this.mediaId = media;
		this.messageId = id;
		this.message = msgText;
		this.timestamp = time;
	}
	
	public String getMessageText() {
		return this.message;
	}
	
	public String getTimeStamp() {
		return this.timestamp;
	}
	
	public int getId() {
		return this.messageId;
	}
	
	public int getMediaId() {
		return this.mediaId;
	}
	
	public boolean isPrivate() {
		return this.isPrivateMessage;
	}
}
