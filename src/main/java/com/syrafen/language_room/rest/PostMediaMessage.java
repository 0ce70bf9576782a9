/*
 * Uploads one media item with its type and a text message, and reads back the id the server
 * assigns. encodeDataToRequest puts the Base64-encoded media, the type and the Base64-encoded
 * message into the request JSON. extractDataFromResponse stores the returned id, which getMediaId
 * reports.
 */
package com.syrafen.language_room.rest;

import com.syrafen.language_room.misc.Base64Coder;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class PostMediaMessage extends Message
{
    private static final String MEDIA_FIELD_KEY = "media";
    private static final String MEDIA_TYPE_FIELD_KEY = "media_type";
    private static final String MEDIA_ID_FIELD_KEY = "media_id";
    private static final String MESSAGE_FIELD_KEY = "message";

    protected String mediaType;
    protected String message;
    protected ByteBuffer media;

    /**
     * Server-assigned id; stays 0 until a response has been extracted.
     */
    protected int mediaId;

    public PostMediaMessage( String targetURL, String message, String mediaType, ByteBuffer media )
    {
        super( targetURL );
        this.message = message;
        this.mediaType = mediaType;
        this.media = media;
    }

    public int getMediaId()
    {
        return mediaId;
    }

    @Override
    protected void encodeDataToRequest( JSONObject json ) throws JSONException
    {
        // array() sends the whole backing array, ignoring position and limit, and throws for
        // direct or read-only buffers.
        // Without media the media key is left out entirely.
        if ( media != null )
            json.put( MEDIA_FIELD_KEY, Base64Coder.encodeLines( media.array() ) );
        json.put( MEDIA_TYPE_FIELD_KEY, mediaType );
        // The message text is Base64-encoded here at send time, unlike PostMessagesMessage, which
        // encodes in its constructor.
        json.put( MESSAGE_FIELD_KEY, Base64Coder.encodeString( message ) );
    }

    @Override
    protected void extractDataFromResponse( JSONObject response )
            throws JSONException
    {
        // getInt throws JSONException when the id is absent, unlike the optInt reads in
        // MobileAssetsMessage.
        mediaId = response.getInt( MEDIA_ID_FIELD_KEY );
    }
}
