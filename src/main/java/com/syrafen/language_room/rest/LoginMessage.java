/*
 * Logs in by sending the user name with an MD5 hex digest of the password, then reads the session
 * key, its timeout and five permission flags from the reply. Each flag is granted only when the
 * server sends ALLOW.
 */
package com.syrafen.language_room.rest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMessage extends Message
{
	private final static String USERNAME_FIELD_KEY = "username";
	private final static String PASSWORD_FIELD_KEY = "password";
	private final static String SESSION_FIELD_KEY = "session_key";
	private final static String SESSION_TIMEOUT_FIELD_KEY = "session_timeout";
	private final static String SEE_MEDIA_FIELD_KEY = "see_media";
	private final static String SEE_PRIVATE_MESSAGES_FIELD_KEY = "see_priv_msg";
	private final static String POST_PUBLIC_MESSAGE_FIELD_KEY = "post_public_msg";
	private final static String POST_PRIVATE_MESSAGE_FIELD_KEY = "post_priv_msg";
	private final static String POST_MEDIA_FIELD_KEY = "post_media";
	
	private final static String IS_ALLOWED = "ALLOW";
	
	protected String username;
	protected String password;
	protected String sessionKey;
	protected int sessionTimeout;
	protected boolean seeMedia;
	protected boolean seePrivate;
	protected boolean postPublic;
	protected boolean postPrivate;
	protected boolean postMedia;

	LoginMessage(String targetURL, String username, String password)
	{
		super(targetURL);
		this.username = username;
		try
		{
			MessageDigest m = MessageDigest.getInstance("MD5");
			// The 1 makes BigInteger read the digest bytes as a positive number, so the hex has no
			// minus sign; getBytes uses the platform default charset.
			this.password = new BigInteger(1, m.digest(password.getBytes())).toString(16);
			// Leading zero bytes are kept: the digest is always sent as 32 hex digits.
			while(this.password.length() < 32) this.password = "0" + this.password;  
		}catch(NoSuchAlgorithmException e){
			// If the digest is unavailable the trace is printed and password stays null.
			e.printStackTrace();
		}
	}
	
	public String getUserName(){
		return username;
	}
	
	public String getPassword(){
		return password;
	}
	
	public String getSessionKey(){
		return sessionKey;
	}
	
	public int getSessionTimeout(){
		return sessionTimeout;
	}
	
	public boolean canSeeMedia(){
		return seeMedia;
	}

	public boolean canSeePrivateMessages(){
		return seePrivate;
	}

	public boolean canPostPublicMessages(){
		return postPublic;
	}

	public boolean canPostPrivateMessages(){
		return postPrivate;
	}
	
	public boolean canPostMedia(){
		return postMedia;
	}

	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
		request.put(USERNAME_FIELD_KEY, username);
		request.put(PASSWORD_FIELD_KEY, password);
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
		// Every key here is required; a missing one throws JSONException, which Message.complete
		// reports as failure.
		sessionKey = response.getString(SESSION_FIELD_KEY);
		sessionTimeout = response.getInt(SESSION_TIMEOUT_FIELD_KEY);
		// Comparison ignores case; any value other than ALLOW, such as DENY, leaves the flag
		// false.
		seeMedia = response.getString(SEE_MEDIA_FIELD_KEY).equalsIgnoreCase(IS_ALLOWED);
		seePrivate = response.getString(SEE_PRIVATE_MESSAGES_FIELD_KEY).equalsIgnoreCase(IS_ALLOWED);
		postPublic = response.getString(POST_PUBLIC_MESSAGE_FIELD_KEY).equalsIgnoreCase(IS_ALLOWED);
		postPrivate = response.getString(POST_PRIVATE_MESSAGE_FIELD_KEY).equalsIgnoreCase(IS_ALLOWED);
		postMedia = response.getString(POST_MEDIA_FIELD_KEY).equalsIgnoreCase(IS_ALLOWED);
	}
}
