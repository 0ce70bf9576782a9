/*
 * Pages through content ids from a last id in a chosen direction, and keeps deletions in step
 * through a token that is sent back on each request. Each response appends ids and deleted ids and
 * replaces the token.
 */
package com.syrafen.language_room.rest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentListMessage extends Message
{
	private final static String LAST_ID_FIELD_KEY = "last_id";
	private final static String DIRECTION_FIELD_KEY = "direction";
	private final static String WINDOW_SIZE_FIELD_KEY = "window_size";
	private final static String ID_LIST_FIELD_KEY = "id_list";
    private final static String DELETE_LIST_FIELD_KEY = "deletes";
    private final static String DELETE_TOKEN_FIELD_KEY = "delete_token";

	protected int lastId;
    protected String deleteToken;
	protected int windowSize;
	protected boolean moveForward;
	protected ArrayList<Integer> ids;
    protected ArrayList<Integer> deletes;
	
	/**
	 * Package-private, so these messages are built only inside the rest package.
	 */
	ContentListMessage(String targetURL, int lastId, boolean forward, String deleteToken, int windowSize)
	{
		super(targetURL);
		this.lastId = lastId;
		moveForward = forward;
		this.windowSize = windowSize;
		ids = new ArrayList<Integer>();
        deletes = new ArrayList<Integer>();
        this.deleteToken = deleteToken;
	}
	
	public ArrayList<Integer> getIds()
	{
		return ids;
	}
	
    public ArrayList<Integer> getDeletes()
    {
        return deletes;
    }
    
    public String getDeleteToken()
    {
        return deleteToken;
    }
    
	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
		request.put(LAST_ID_FIELD_KEY, lastId);
		// The forward flag becomes F, otherwise R.
		request.put(DIRECTION_FIELD_KEY, moveForward?"F":"R");
		request.put(WINDOW_SIZE_FIELD_KEY, windowSize);
		// The token is left out when null or empty, as on a first request.
		if(deleteToken != null && deleteToken.length() > 0){
		    request.put(DELETE_TOKEN_FIELD_KEY, deleteToken);
		}
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
		// id_list is required; its absence throws and fails the message, while deletes below is
		// optional. Entries are appended to the lists made in the constructor.
		JSONArray arr = response.getJSONArray(ID_LIST_FIELD_KEY);
		for(int i=0;i<arr.length();i++)
		{
			ids.add(arr.getInt(i));
		}
		JSONArray dels = response.optJSONArray(DELETE_LIST_FIELD_KEY);
        if(dels != null){
            for(int i=0;i<dels.length();i++){
                deletes.add(dels.getInt(i));
            }
        }
        // optString yields an empty string when the key is missing, so the next request built from
        // this token leaves the field out.
        deleteToken = response.optString(DELETE_TOKEN_FIELD_KEY);
	}
}
