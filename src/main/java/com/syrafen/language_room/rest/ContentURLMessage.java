/*
 * Sends a media id and reads back the URL for that item.
 */
package com.syrafen.language_room.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentURLMessage extends Message
{
	private final static String MEDIA_ID_FIELD_KEY = "media_id";
	private final static String URL_FIELD_KEY = "url";
	
	protected int mediaId;
	protected String url;
	
	ContentURLMessage(String targetURL, int mediaId)
	{
		super(targetURL);
		this.mediaId = mediaId;
	}
	
	public String getURL()
	{
		return url;
	}

	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
		request.put(MEDIA_ID_FIELD_KEY, mediaId);
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
		url = response.getString(URL_FIELD_KEY);
	}
}
