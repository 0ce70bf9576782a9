package com.syrafen.language_room.data;

import java.util.ArrayList;

/**
 * Callbacks through which asynchronous MediaStream tasks report results or failure to the caller.
 */
public interface AsyncMediaStreamCompletion {
	public void mediaIdListReceived(ArrayList<Integer> friendIds, ArrayList<Integer> friendMediaCount);
	public void mediaReceived(Media[] media);
	public void contentURLReceived(String url);
	public void mediaSent(int messageId);
	public void asyncRequestFailed(int mediaId, String reason);
}
