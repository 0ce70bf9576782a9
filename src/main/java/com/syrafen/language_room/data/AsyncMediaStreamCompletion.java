/*
 * Callback contract through which asynchronous media stream requests report id lists with
 * deletions, received media, a content URL, a new media id, or a failure.
 */
package com.syrafen.language_room.data;

import java.util.ArrayList;

public interface AsyncMediaStreamCompletion {
	public void mediaIdListReceived(ArrayList<Integer> ids, ArrayList<Integer> deletes);
	public void mediaReceived(Media[] media);
	public void contentURLReceived(String url);
	public void mediaSent(int newId);
	public void asyncRequestFailed(int errorCode, String reason);
}
