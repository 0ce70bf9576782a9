/*
 * Describes one media item: either its bytes in memory or a path to them, plus its id, type,
 * message text and preview, content and private flags.
 */
package com.syrafen.language_room.data;

import java.nio.ByteBuffer;

public class Media {

	protected ByteBuffer imageData;
	protected String imagePath;
	protected String mediaType;
	protected String message;
	/**
	 * These four fields are package-private, so other classes in this package can read and change
	 * them directly.
	 */
	boolean preview;
	int id;
	boolean content;
	boolean privateOnly;
	
	/**
	 * Byte-backed constructor; imagePath stays null.
	 */
	public Media(ByteBuffer bytes, int mediaId, String mediaType, String message, boolean preview, boolean isContent, boolean isPrivate) {
		this.imageData = bytes;
		this.id = mediaId;
		this.content = isContent;
		this.privateOnly = isPrivate;
		this.mediaType = mediaType;
		this.message = message;
		this.preview = preview;
	}
	
	/**
	 * Path-backed constructor; imageData stays null. For these objects getMediaBytes returns null,
	 * and no getter returns the path.
	 */
	public Media(String path, int mediaId, String mediaType, String message, boolean preview, boolean isContent, boolean isPrivate) {
		this.imagePath = path;
		this.id = mediaId;
		this.content = isContent;
		this.privateOnly = isPrivate;
		this.mediaType = mediaType;
		this.message = message;
		this.preview = preview;
	}
	
	public ByteBuffer getMediaBytes() {
		return this.imageData;
	}
	
	public String getMediaType() {
		return this.mediaType;
	}
	
	public int getMediaId() {
		return this.id;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public boolean isContent() {
		return this.content;
	}
	
	public boolean isPrivate() {
		return this.privateOnly;
	}
	
	public boolean isPreview() {
		return this.preview;
	}
	
}
