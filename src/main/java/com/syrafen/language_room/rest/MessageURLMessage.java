/*
 * Sends a message id and reads back the URL for that message.
 */
package com.syrafen.language_room.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageURLMessage extends Message
{
	private final static String MESSAGE_ID_FIELD_KEY = "message_id";
	private final static String URL_FIELD_KEY = "url";
	
	protected int messageId;
	protected String url;
	
	MessageURLMessage(String targetURL, int messageId)
	{
		super(targetURL);
		this.messageId = messageId;
	}
	
	public String getURL()
	{
		return url;
	}

	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
		request.put(MESSAGE_ID_FIELD_KEY, messageId);
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
		// A missing url throws, which Message.complete reports as failure.
		url = response.getString(URL_FIELD_KEY);
	}
}
