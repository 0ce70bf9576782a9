/*
 * Posts a text message, optionally with an image, in public or private mode, and records the ids
 * the server assigns. The text is Base64-encoded once in the constructor and stored that way, so
 * encodeDataToRequest sends it as is and getMessageText decodes it back. Both ids start at -1 and
 * only extractDataFromResponse updates them.
 */
package com.syrafen.language_room.rest;

import com.syrafen.language_room.misc.Base64Coder;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class PostMessagesMessage extends Message
{
    private String messageText;
    private ByteBuffer imageData;
    private int postedMessageId;
    private int postedMediaId;
    private boolean isPrivate;

    /**
     * Package-private, so instances are built within this package, for example by
     * ServerManager.postMessageWithImage.
     */
    PostMessagesMessage(String targetURL, String messageText, ByteBuffer imageData, boolean isPrivate)
    {
        super(targetURL);
        this.messageText = Base64Coder.encodeString(messageText);
        this.imageData = imageData;
        // -1 marks "not yet posted" until a response arrives.
        this.postedMessageId = -1;
        this.postedMediaId = -1;
        this.isPrivate = isPrivate;
    }

    public int getPostedMessageId()
    {
        return postedMessageId;
    }

    public int getPostedMediaId()
    {
        return postedMediaId;
    }

    public String getMessageText()
    {
        return Base64Coder.decodeString(messageText);
    }

    public boolean isPublic() { return !isPrivate; }

    @Override
    protected void extractDataFromResponse(JSONObject response) throws JSONException
    {
        this.postedMessageId = response.getInt("message_id");
        // A missing or zero media id leaves postedMediaId at -1, so a text-only post reports -1.
        if ( response.optInt("media_id") != 0 )
            this.postedMediaId = response.optInt("media_id");
    }

    @Override
    protected void encodeDataToRequest(JSONObject json) throws JSONException
    {
        // Maps the flag to the mode string; for example isPrivate false sends "PUBLIC".
        json.put("mode", isPrivate ? "PRIVATE" : "PUBLIC");
        json.put("message", messageText);
        if ( imageData != null )
            json.put("media", Base64Coder.encodeLines(imageData.array()));
    }
}
