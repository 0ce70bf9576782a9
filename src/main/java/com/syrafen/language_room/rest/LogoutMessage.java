/*
 * Sends only the shared header, which carries the current session key when there is one, and reads
 * nothing back.
 */
package com.syrafen.language_room.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutMessage extends Message
{

	public LogoutMessage(String targetURL)
	{
		super(targetURL);
	}

	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
		
	}

}
