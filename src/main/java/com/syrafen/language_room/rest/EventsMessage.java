/*
 * Asks for an event list, sending only the shared header, and builds one Event per entry of the
 * response's events array.
 */
package com.syrafen.language_room.rest;

import com.syrafen.language_room.data.Event;
import com.syrafen.language_room.misc.Base64Coder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsMessage extends Message
{
    protected ArrayList<Event> eventList;

    public EventsMessage(String targetURL)
    {
        super(targetURL);
        // Created in the constructor, so getEventList returns an empty list, not null, before any
        // response.
        eventList = new ArrayList<Event>();
    }
    
    public ArrayList<Event> getEventList()
    {
        return eventList;
    }

    @Override
    protected void encodeDataToRequest(JSONObject request) throws JSONException
    {

    }

    @Override
    protected void extractDataFromResponse(JSONObject response) throws JSONException
    {
        JSONArray eventsList = response.getJSONArray("events");
        for(int i=0;i<eventsList.length();i++){
            JSONObject event = eventsList.getJSONObject(i);
            // All seven fields, date and ticket price included, arrive Base64-encoded and are kept
            // as decoded strings in the platform default charset. Any missing key throws
            // JSONException, and Message.complete then reports failure.
            Event e = new Event(
                                new String(Base64Coder.decodeLines(event.getString("name")).array()),
                                new String(Base64Coder.decodeLines(event.getString("location")).array()),
                                new String(Base64Coder.decodeLines(event.getString("date")).array()),
                                new String(Base64Coder.decodeLines(event.getString("ticket_price")).array()),
                                new String(Base64Coder.decodeLines(event.getString("age_limit")).array()),
                                new String(Base64Coder.decodeLines(event.getString("venue_link")).array()),
                                new String(Base64Coder.decodeLines(event.getString("ticket_link")).array()));
            eventList.add(e);
        }
    }
}
