/*
 * Base of each JSON exchange. serializeRequest builds a header with the API key and, when logged
 * in, the session key from ServerManager, then lets the subclass add its fields. complete parses
 * the reply: a nonzero header status fills the error list and skips subclass parsing, while status
 * 0 hands the object to extractDataFromResponse. Exactly one Completion callback then fires, if
 * one is set.
 */
package com.syrafen.language_room.rest;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Message
{
	private static String TAG = "com.syrafen.coms.Message";
	private static int DEBUG_INDENTION_LEVEL = 3;
	
	public static int INBOUND = 0;
	public static int OUTBOUND = 1;

	private static String API_KEY_KEY = "api_key";
	private static String API_KEY = "YOUR_API_KEY";
	private static String SESSION_KEY_KEY = "session_key";

	private static String HEADER_KEY = "header";
	private static String STATUS_KEY = "status";
	private static String ERRORS_KEY = "error_messages";
	private static String ERROR_CODE_KEY = "error_code";
	private static String ERROR_DESCRIPTION_KEY = "error_description";

	/**
	 * One server-reported error taken from the header's error_messages array.
	 */
	public class Error
	{
		protected int errorCode;
		protected String errorDescription;
		
		public Error(int code, String description){
			errorCode = code;
			errorDescription = description;
		}
		
		public int getErrorCode(){
			return errorCode;
		}
		
		public String getErrorDescription(){
			return errorDescription;
		}
	}

	protected String target;
	protected JSONObject jsonRequest;
	protected String rawResponse;
	protected JSONObject jsonResponse;
	protected ArrayList<Error> errors;
	/**
	 * May be null; the notify methods then do nothing.
	 */
	protected Completion completion;

	public Message(String targetURL)
	{
		target = targetURL;
		jsonRequest = new JSONObject();
		errors = new ArrayList<Error>();
	}

	public String getTarget()
	{
		return target;
	}

	public int errorCount()
	{
		return errors.size();
	}

	public Error errorAtIndex(int index)
	{
		return errors.get(index);
	}

	/**
	 * Pretty-prints with three-space indentation for logs, returning an explanation instead of
	 * throwing.
	 */
	public String responseAsString()
	{
		String s;
		try{
			s = jsonResponse.toString(DEBUG_INDENTION_LEVEL);
		}catch(JSONException e){
			s = "Failed to decode response: " + e.getMessage();
		}
		return s;
	}

	public String requestAsString()
	{
		String s;
		try{
			s = jsonRequest.toString(DEBUG_INDENTION_LEVEL);
		}catch(JSONException e){
			s = "Failed to decode request: " + e.getMessage();
		}
		return s;
	}

	public void setCompletion(Completion c)
	{
		completion = c;
	}

	/**
	 * Null means no response arrived and reports failure; otherwise failure, errors or success is
	 * reported, and the early returns keep it to one callback per call.
	 */
	public void complete(String response)
	{
		if(response == null)
		{
			notifyCompletionFailed();
		}
		else
		{
			rawResponse = response;
			try
			{
                deserializeResponse(response);
			}
			catch(JSONException e)
			{
			    Log.d(TAG, e.getMessage());
				notifyCompletionFailed();
				return;
			}
			catch(Throwable e)
			{
			    Log.d(TAG, e.getMessage());
				notifyCompletionFailed();
				return;
			}
			// errors is filled only when the header status is nonzero, so an empty list means the
			// subclass data was parsed.
			if(errors.size() != 0)
			{
				notifyCompletionWithError();
			}
			else
			{
				notifyCompletionSuccess();
			}
		}
	}

	/**
	 * Builds the header again on each call; put replaces existing keys, so repeat calls overwrite
	 * rather than duplicate.
	 */
	public String serializeRequest()
	{
		buildMessage();
		return jsonRequest.toString();
	}

	protected void notifyCompletionFailed()
	{
		if(completion != null)
			completion.messageFailed(this);
	}

	protected void notifyCompletionSuccess()
	{
		if(completion != null)
			completion.messageDidCompleteOk(this);
	}

	protected void notifyCompletionWithError()
	{
		if(completion != null)
			completion.messageDidCompleteWithErrors(this);
	}

	protected void deserializeResponse(String response) throws JSONException
	{
		jsonResponse = new JSONObject(response);
		// status 0 is success. For example status 2 requires an error_messages array of objects
		// with error_code and error_description, and a missing array throws.
		int statusCode = jsonResponse.getJSONObject(HEADER_KEY).getInt(STATUS_KEY);
		if(statusCode != 0)
		{
			JSONArray errorArray = jsonResponse.getJSONObject(HEADER_KEY).getJSONArray(ERRORS_KEY);
			for(int i = 0; i < errorArray.length(); i++)
			{
				JSONObject err = errorArray.getJSONObject(i);
				errors.add(new Error(
						err.getInt(ERROR_CODE_KEY),
						err.getString(ERROR_DESCRIPTION_KEY)));
			}
		}
		else
		{
			extractDataFromResponse(jsonResponse);
		}
	}

	protected void buildMessage()
	{
		try
		{
			JSONObject header = new JSONObject();
			header.put(API_KEY_KEY, API_KEY);
			// Omitted while ServerManager holds no session key.
			if(ServerManager.sharedInstance().getCurrentSessionKey() != null)
				header.put(SESSION_KEY_KEY, ServerManager.sharedInstance().getCurrentSessionKey());
			jsonRequest.put(HEADER_KEY, header);

			encodeDataToRequest(jsonRequest);
		}
		catch(JSONException e)
		{
		    // A failure here is only logged; serializeRequest still returns whatever was put so
		    // far.
		    Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Subclasses add their own fields beside the header.
	 */
	protected abstract void encodeDataToRequest(JSONObject request) throws JSONException;

	/**
	 * Called only when the header status is 0; throwing makes complete report failure.
	 */
	protected abstract void extractDataFromResponse(JSONObject response) throws JSONException;
}
