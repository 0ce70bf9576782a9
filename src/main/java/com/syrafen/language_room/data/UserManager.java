/*
 * Contract for login state: logging in and out, permission checks, the current session key, and
 * listeners that hear results through UserManagerListener.
 */
package com.syrafen.language_room.data;

public interface UserManager {
	
	public void addListener(UserManagerListener listener);
	public void removeListener(UserManagerListener listener);
	
	public void login(String username, String password);
	public void logout();
	
	public boolean canGetNewContent();
	public boolean canPostImages();
	public boolean canPostMessages();
	public boolean canSeePrivateData();
	
	public boolean isLoggedIn();
	public String getLoggedInSession();
	
}
