/*
 * Asynchronous contract for reaching the media source. Each call takes an
 * AsyncMediaStreamCompletion and returns nothing, so its result arrives through that completion.
 */
package com.syrafen.language_room.data;

import java.nio.ByteBuffer;

public interface MediaStream {
	
	public void asyncGetMediaStreamablePath(int id, AsyncMediaStreamCompletion completion);
	
	/**
	 * maxWidth and maxHeight are passed along with the id and preview flag.
	 */
	public void asyncGetMediaById(int id, boolean preview, int maxWidth, int maxHeight, AsyncMediaStreamCompletion completion);
	
	public void asyncPostMedia(String message, ByteBuffer imageBytes, AsyncMediaStreamCompletion completion);
	
	/**
	 * Lists media from fromId, with older choosing the direction.
	 */
	public void asyncGetMediaList(int fromId, boolean older, AsyncMediaStreamCompletion completion);
	
	public void asyncGetMediaURLById(int id, AsyncMediaStreamCompletion completion);

}
