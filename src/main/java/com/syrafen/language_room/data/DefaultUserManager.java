/*
 * Keeps the current user's name, session key and permission bits, loading them from the Datastore
 * when the single instance is built and changing them when a login or logout request completes.
 * login and logout tell each listener that an attempt is starting, then pass the request to
 * ServerManager with the shared umCompletion. On success, that completion either saves the
 * credentials and starts message and media fetches, or clears the credentials. Failures, errors
 * and aborts reach listeners as login failures. Each change to the session key is passed on to
 * ServerManager.
 */
package com.syrafen.language_room.data;

import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.LoginMessage;
import com.syrafen.language_room.rest.ServerManager;

import java.util.ArrayList;

public class DefaultUserManager implements UserManager {

	private static final String SESSION_KEY = "data.usermanager.session";
	private static final String USERNAME_KEY = "data.usermanager.username";
	private static final String PASSWORD_KEY = "data.usermanager.password";
	private static final String PERMISSIONS_SET_KEY = "data.usermanager.permissions";
	
	/**
	 * Each permission is one bit, so they can be OR-ed into one int and tested separately: media
	 * plus private access gives 0x1 | 0x2 = 3.
	 */
	private static final int CAN_GET_NEW_CONTENT = 0x1;
	private static final int CAN_SEE_PRIVATE = 0x2;
	private static final int CAN_POST_MESSAGES = 0x4;
	
	/**
	 * Built during class initialization, so the constructor reads the Datastore at that moment,
	 * and the Datastore must already be usable.
	 */
	private static final DefaultUserManager singleton = new DefaultUserManager();
	
	protected String username;
	protected String password;
	protected String sessionId;
	protected int permissions;
	
	/**
	 * Shared by login and logout. A failed, erroring or aborted logout also reaches listeners as
	 * userLoginFailed.
	 */
	protected Completion umCompletion = new Completion() {

		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message m) {
			for(UserManagerListener listener : listeners)
				listener.userLoginFailed("Server internal error");
		}

		@Override
		public void messageDidCompleteWithErrors(com.syrafen.language_room.rest.Message m) {
			// Only the description at index 0 is passed on, so an erroring message must carry at
			// least one error.
			for(UserManagerListener listener : listeners) 
				listener.userLoginFailed(m.errorAtIndex(0).getErrorDescription());
		}

		@Override
		public void messageDidCompleteOk(com.syrafen.language_room.rest.Message m) {
			// Compares exact classes rather than using instanceof. Only a LoginMessage counts as a
			// login, and every other successful message takes the logout branch.
			if (m.getClass() == LoginMessage.class) {
				saveUserCredentials((LoginMessage)m);
				// Runs after saveUserCredentials, so the new session key is already set on
				// ServerManager when these fetches start.
				Coordinator.getMessageManager().forceFetchFromServer();
				Coordinator.getMediaManager().forceFetchFromServer();
				for(UserManagerListener listener : listeners)
					listener.userLoggedIn();
			} else {
				deleteUserCredentials();
				for(UserManagerListener listener : listeners)
					listener.userLoggedOut();
			}
		}

		@Override
		public void messageAborted(com.syrafen.language_room.rest.Message m) {
			for(UserManagerListener listener : listeners)
				listener.userLoginFailed("Operation aborted");
		}
		
	};
	
	/**
	 * Kept in registration order. addListener skips duplicates, so each listener hears each event
	 * once.
	 */
	protected ArrayList<UserManagerListener> listeners = new ArrayList<UserManagerListener>();
	
	protected DefaultUserManager() {
		initFromDB();
	}
	
	public static DefaultUserManager sharedInstance() {
		return singleton;
	}
	
	/**
	 * The password is not restored: it is blanked in memory and overwritten in storage on every
	 * construction.
	 */
	protected void initFromDB() {
		Datastore ds = Datastore.sharedInstance();
		this.username = ds.getValueForKey(USERNAME_KEY, "");
		this.password = "";
		ds.setValueForKey(PASSWORD_KEY, "");
		this.sessionId = ds.getValueForKey(SESSION_KEY, "");
		ServerManager.sharedInstance().setCurrentSessionKey(this.sessionId);
		// A missing key defaults to "0", meaning no permissions. A non-numeric stored value makes
		// parseInt throw NumberFormatException from the constructor.
		this.permissions = Integer.parseInt(ds.getValueForKey(PERMISSIONS_SET_KEY, "0"));
	}
	
	protected void saveUserCredentials(LoginMessage lm) {
		Datastore ds = Datastore.sharedInstance();
		ds.setValueForKey(USERNAME_KEY, lm.getUserName());
		ds.setValueForKey(PASSWORD_KEY, "");
		ds.setValueForKey(SESSION_KEY, lm.getSessionKey());
		// For example, media plus public posting gives 0x1 | 0x4 = 5, which is stored as the
		// string "5".
		int permission = 0;
		if (lm.canSeeMedia())
			permission |= CAN_GET_NEW_CONTENT;
		if (lm.canPostPublicMessages())
			permission |= CAN_POST_MESSAGES;
		if (lm.canSeePrivateMessages())
			permission |= CAN_SEE_PRIVATE;
		ds.setValueForKey(PERMISSIONS_SET_KEY, Integer.toString(permission));
		
		this.username = lm.getUserName();
		// The password is held in memory from the message, but the stored password key is blanked
		// above.
		this.password = lm.getPassword();
		this.sessionId = lm.getSessionKey();
		ServerManager.sharedInstance().setCurrentSessionKey(this.sessionId);
		this.permissions = permission;
	}
	
	/**
	 * Reverses saveUserCredentials in storage, in memory and on ServerManager, so isLoggedIn
	 * returns false afterwards.
	 */
	protected void deleteUserCredentials() {
		Datastore ds = Datastore.sharedInstance();
		ds.setValueForKey(USERNAME_KEY, "");
		ds.setValueForKey(PASSWORD_KEY, "");
		ds.setValueForKey(SESSION_KEY, "");
		ds.setValueForKey(PERMISSIONS_SET_KEY, "0");
		
		this.username = "";
		this.password = "";
		this.sessionId = "";
		ServerManager.sharedInstance().setCurrentSessionKey(this.sessionId);
		this.permissions = 0;
	}
	
	@Override
	public void login(String username, String password) {
		// Listeners hear this synchronously before the request is sent. The outcome arrives later
		// through umCompletion.
		for(UserManagerListener listener : listeners)
			listener.willAttemptUserLogin();
		
		ServerManager.sharedInstance().loginUser(username, password, umCompletion);
	}

	@Override
	public void logout() {
		for(UserManagerListener listener : listeners)
			listener.willAttemptUserLogout();	
			
		ServerManager.sharedInstance().logoutUser(umCompletion);
	}

	@Override
	public boolean canGetNewContent() {
		return (permissions & CAN_GET_NEW_CONTENT) != 0;
	}

	/**
	 * Tests the same bit as canPostMessages; there is no separate image flag.
	 */
	@Override
	public boolean canPostImages() {
		return (permissions & CAN_POST_MESSAGES) != 0;
	}

	@Override
	public boolean canPostMessages() {
		return (permissions & CAN_POST_MESSAGES) != 0;
	}

	@Override
	public boolean canSeePrivateData() {
		return (permissions & CAN_SEE_PRIVATE) != 0;
	}

	@Override
	public boolean isLoggedIn() {
		// Logged in means a non-null, non-empty session key.
		return this.sessionId != null && this.sessionId.length() != 0;
	}

	@Override
	public String getLoggedInSession() {
		return this.sessionId;
	}

	@Override
	public void addListener(UserManagerListener listener) {
		// contains uses equals, so a listener equal to one already registered is not added again.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeListener(UserManagerListener listener) {
		listeners.remove(listener);
	}

}
