/*
 * Callbacks for headshot, about page and content list changes, and for the result of a media post:
 * the new id or an error code and reason.
 */
package com.syrafen.language_room.data;

public interface MediaManagerListener {

	public void headshotChanged();
	public void aboutPageChanged();
	public void mediaContentListChanged();
	
	public void mediaPosted(int id);
	public void mediaPostFailure(int errorCode, String reason);
	
}
