/*
 * Callbacks before each login or logout attempt, then success or a failure reason.
 */
package com.syrafen.language_room.data;

public interface UserManagerListener {
	
	public void willAttemptUserLogin();
	public void willAttemptUserLogout();
	
	public void userLoggedIn();
	public void userLoggedOut();
	public void userLoginFailed(String reason);

}
