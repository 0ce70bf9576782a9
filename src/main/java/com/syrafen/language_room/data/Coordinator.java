package com.syrafen.language_room.data;

/**
 * UI entry point to Server access components
 * 
 * Will provide access to the following capabilities:
 *
 * Message Manager
 * 
 * Message Cache
 * 
 * Message Stream
 * 
 * User Manager 
 * 
 * 
 */

public class Coordinator {
	
	/**
	 * Provides access to the Message Manager component.
	 * 
	 * @return The Message Manager implementation.
	 */
	public static MessageManager getMessageManager() {
		// Every accessor forwards to a static factory on the default implementation; this class
		// keeps no state, so callers can call these repeatedly.
		return DefaultMessageManager.sharedInstance();
	}
	
	/**
	 * Provides access to the Message Cache component.
	 * 
	 * @return The Message Cache implementation.
	 */
	public static MessageCache getMessageCache() {
		return DefaultMessageCache.sharedInstance();
	}

	/**
	 * Provides access to the Message Stream component.
	 * 
	 * @return The Message Stream implementation.
	 */
	public static MessageStream getMessageStream() {
		return DefaultMessageStream.sharedInstance();
	}
	
	/**
	 * Provides access to the Media Manager component.
	 * 
	 * @return The Media Manager implementation.
	 */
	public static MediaManager getMediaManager() {
		return DefaultMediaManager.sharedInstance();
	}
	
	/**
	 * Provides access to the Media Cache component.
	 * 
	 * @return The Media Cache implementation.
	 */
	public static MediaCache getMediaCache() {
		return DefaultMediaCache.sharedInstance();
	}

	/**
	 * Provides access to the Media Stream component.
	 * 
	 * @return The Media Stream implementation.
	 */
	public static MediaStream getMediaStream() {
		// The media stream implementation exposes getSharedInstance rather than sharedInstance.
		return DefaultMediaStream.getSharedInstance();
	}
	
	/**
	 * Provides access to the User Manager component.
	 * 
	 * @return The User Manager implementation.
	 */
	public static UserManager getUserManager() {
		return DefaultUserManager.sharedInstance();
	}
	/**
	 * Provides access to the Event Manager component.
	 * 
	 * @return The Event Manager implementation.
	 */
	public static EventManager getEventManager() {
		return DefaultEventManager.sharedInstance();
	}
	
	
	/**
	 * Provides access to the Amazon music component; on first call it creates its tables and loads
	 * songs already stored.
	 */
	public static AmazonMusicManager getAmazonMusicManager() {
		return DefaultAmazonMusicManager.sharedInstance();
	}

}
