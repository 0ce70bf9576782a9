/*
 * Asks for a song list, sending only the shared header, and turns the response's songs array into
 * MP3Info records, one per entry in order.
 */
package com.syrafen.language_room.rest;

import com.syrafen.language_room.data.MP3Info;
import com.syrafen.language_room.misc.Base64Coder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonMusicMessage extends Message
{
    protected ArrayList<MP3Info> infos;

    public AmazonMusicMessage(String targetURL)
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
        // The list is created only here, so getSongs returns null until a successful response has
        // been parsed.
        infos = new ArrayList<MP3Info>();
        JSONArray arr = response.getJSONArray("songs");
        for(int i=0;i<arr.length();i++)
        {
            JSONObject song = arr.getJSONObject(i);
            // Every text field arrives Base64-encoded and is decoded into a String using the
            // platform default charset; id and price are plain numbers. A missing key throws
            // JSONException, which Message.complete reports as a failure.
            MP3Info songInfo = new MP3Info(song.getInt("id"),
                                   (float)song.getDouble("price"),
                                   new String(Base64Coder.decodeLines(song.getString("name")).array()),
                                   new String(Base64Coder.decodeLines(song.getString("amazon_id")).array()),
                                   new String(Base64Coder.decodeLines(song.getString("purchase_url")).array()),
                                   new String(Base64Coder.decodeLines(song.getString("preview_url")).array()),
                                   new String(Base64Coder.decodeLines(song.getString("album_art_url")).array()));
            infos.add(songInfo);
        }
    }

    public ArrayList<MP3Info> getSongs()
    {
        return infos;
    }
}
