/*
 * Fetches a window of messages on either side of a cursor made of the last public and last private
 * message ids, along with ids deleted since the delete token was issued. Each response replaces
 * the token, the message list and, when present, the deletion list.
 */
package com.syrafen.language_room.rest;

import com.syrafen.language_room.misc.Base64Coder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesMessage extends Message
{
	private final static String LAST_INDEX_FIELD_KEY = "last_id";
	private final static String DIRECTION_FIELD_KEY = "direction";
	private final static String WINDOW_SIZE_FIELD_KEY = "window_size";
	private final static String MESSAGE_LIST_FIELD_KEY = "messages";
	
	/**
	 * Plain holder for one parsed message.
	 */
	public class MessageTuple
	{
		public int mediaId;
		public String messageText;
		public String timestamp;
		public int messageId;
		public boolean isPrivate;
	}
	
	private int lastIndex;
	private int windowSize;
	private boolean getOlder;
	private ArrayList<MessageTuple> messages;

	private final static String DELETE_TOKEN_FIELD_KEY = "delete_token";
	private final static String DELETE_FIELD_KEY = "deletes";
    private int lastPrivate;
    private String deleteToken;
    /**
     * Starts as an empty array, so getDeletedIds never returns null; replaced only when a response
     * carries deletes.
     */
    int[] deleteList;
	
	GetMessagesMessage(String targetURL, int lastId, int lastPrivate, int windowSize, boolean older, String deleteToken)
	{
		super(targetURL);
		lastIndex = lastId;
		this.lastPrivate = lastPrivate;
		this.windowSize = windowSize;
		getOlder = older;
		this.deleteToken = deleteToken;
		deleteList = new int[0];
	}
	
	/**
	 * Null until a response has been parsed.
	 */
	public ArrayList<MessageTuple> getMessages()
	{
		return messages;
	}
	
	
	public int[] getDeletedIds(){
	    return deleteList;
	}
	
	public String getDeleteToken(){
	    return deleteToken;
	}

	@Override
	protected void extractDataFromResponse(JSONObject response) throws JSONException
	{
	    // Read before the messages, so the token is replaced even if parsing stops on a bad
	    // message; a missing token becomes an empty string and is then left out of the next
	    // request.
	    deleteToken = response.optString(DELETE_TOKEN_FIELD_KEY);
        JSONArray arr = response.getJSONArray(MESSAGE_LIST_FIELD_KEY);
		messages = new ArrayList<GetMessagesMessage.MessageTuple>();
		for(int i=0;i<arr.length();i++)
		{
			JSONObject msg = arr.getJSONObject(i);
			
			MessageTuple mt = new MessageTuple();
			
			// optInt gives 0 when a message has no media attached.
			mt.mediaId = msg.optInt("media_id");
			
			// true only for YES in any case; any other value means public.
			mt.isPrivate = msg.getString("is_private").equalsIgnoreCase("YES");
			// The payload is Base64-encoded text; the time stamp is kept exactly as received.
			mt.messageText = new String(Base64Coder.decodeLines(msg.getString("payload")).array());
			mt.timestamp = msg.getString("time_stamp");
			mt.messageId = msg.getInt("id");
			messages.add(mt);
		}
		
		JSONArray delArr = response.optJSONArray(DELETE_FIELD_KEY);
        if(delArr != null){
            deleteList = new int[delArr.length()];
            for(int i=0;i<delArr.length();i++){
                deleteList[i] = delArr.getInt(i);
            }
        }
	}

	@Override
	protected void encodeDataToRequest(JSONObject request) throws JSONException
	{
		// Both ids go in one field: lastId 120 and lastPrivate 7 send 120:7.
		request.put(LAST_INDEX_FIELD_KEY, lastIndex+":"+lastPrivate);
		// Note the sense: older sends R, newer sends F.
		request.put(DIRECTION_FIELD_KEY, getOlder?"R":"F");
		request.put(WINDOW_SIZE_FIELD_KEY, windowSize);
		if(deleteToken != null && deleteToken.length() != 0){
		    request.put(DELETE_TOKEN_FIELD_KEY, deleteToken);
		}
	}
}
