/*
 * Requests one media item by id, as a preview or at full size, for the given screen resolution.
 * The reply yields the raw decoded bytes, the media type, a Base64-encoded caption, and content
 * and private flags.
 */
package com.syrafen.language_room.rest;

import android.os.Debug;

import com.syrafen.language_room.misc.Base64Coder;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMessage extends Message
{
	private final static String MEDIA_FIELD_KEY = "media";
	private final static String MEDIA_TYPE_FIELD_KEY = "media_type";
	private final static String MEDIA_IS_CONTENT_FIELD_KEY = "is_content";
	private final static String MEDIA_IS_PRIVATE_FIELD_KEY = "is_private";
	private final static String MEDIA_SIZE_FIELD_KEY = "size";
	private final static String MEDIA_ID_FIELD_KEY = "requested_id";
	private final static String MEDIA_MESSAGE_FIELD_KEY = "message";
	private final static String MEDIA_RESOLUTION_KEY = "resolution";

	// incoming data
	protected String mediaType;
	/**
	 * Kept as the decoded ByteBuffer, not turned into a String, since it holds binary media.
	 */
	protected ByteBuffer media;
	protected String message;
	protected boolean content;
	protected boolean privateMedia;
	
	// outgoing data
	protected boolean wantPreview;
	protected int mediaId;
	protected String screenResolution;

	MediaMessage(String targetURL, boolean requestPreview, int mobileScreenWidth, int mobileScreenHeight, int mediaId)
	{
		super(targetURL);
		wantPreview = requestPreview;
		this.mediaId = mediaId;
		// Width 480 and height 800 send 480:800.
		screenResolution = mobileScreenWidth + ":" + mobileScreenHeight;
	}

	public String getMediaType()
	{
		return mediaType;
	}

	public ByteBuffer getMedia()
	{
		return media;
	}

	/**
	 * Returns the id that was requested, not one read from the reply.
	 */
	public int getMediaId()
	{
		return mediaId;
	}

	public String getMessage()
	{
		return message;
	}

	public boolean isPrivate()
	{
		return privateMedia;
	}

	public boolean isContent()
	{
		return content;
	}
	
	/**
	 * Reflects what was asked for, not what the server sent.
	 */
	public boolean isPreview()
	{
		return wantPreview;
	}

	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
		request.put(MEDIA_ID_FIELD_KEY, mediaId);
		request.put(MEDIA_SIZE_FIELD_KEY, wantPreview ? "PREVIEW" : "FULL");
		request.put(MEDIA_RESOLUTION_KEY, screenResolution);
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
	    // Android allocation counting is on only around the media decode, the one large allocation
	    // here.
	    Debug.startAllocCounting();
		media = Base64Coder.decodeLines(response.getString(MEDIA_FIELD_KEY));
		Debug.stopAllocCounting();
		mediaType = response.getString(MEDIA_TYPE_FIELD_KEY);
		message = new String(Base64Coder.decodeLines(response.getString(MEDIA_MESSAGE_FIELD_KEY)).array());
		// Both flags are true only for YES in any case.
		content = response.getString(MEDIA_IS_CONTENT_FIELD_KEY).equalsIgnoreCase("YES");
		privateMedia = response.getString(MEDIA_IS_PRIVATE_FIELD_KEY).equalsIgnoreCase("YES");
	}
}
