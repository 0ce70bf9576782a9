/*
 * Feeds hand-built server replies to EventsMessage, GetMessagesMessage and MobileAssetsMessage
 * through complete(), then checks the decoded fields. It also checks the JSON request that
 * PostMessagesMessage builds.
 */
package com.syrafen.language_room.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrafen.language_room.data.Event;

import java.nio.ByteBuffer;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Base64Coder through the REST messages that encode and decode with it. No app runs here, so the
 * plain Application stands in for SyrafenBase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestMessagesTest {

    /**
     * Uses the MIME encoder, which breaks its output into 76-character lines with CR LF.
     */
    private static String b64(String s) {
        return Base64.getMimeEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void messagesDecodeTheirBase64FieldsAndKeepTicketAndVenueApart() throws Exception {
        EventsMessage events = new EventsMessage("http://127.0.0.1/rest_api/event_list.php");
        events.complete("{\"header\":{\"status\":0},\"events\":[{\"name\":\"" + b64("Späte Show") + "\",\"location\":\"" + b64("Cellar")
                + "\",\"date\":\"" + b64("Friday") + "\",\"ticket_price\":\"\",\"age_limit\":\"" + b64("21+")
                + "\",\"ticket_link\":\"" + b64("http://tickets.example/t") + "\",\"venue_link\":\"" + b64("http://venue.example/v") + "\"}]}");
        Event e = events.getEventList().get(0);
        assertEquals("Späte Show", e.getName());
        assertEquals("", e.getTicketPrice());
        assertEquals("http://tickets.example/t", e.getTicketLink());
        assertEquals("http://venue.example/v", e.getVenueLink());

        // Long payloads come in lines; a missing merchant address decodes to an empty one.
        String text = "A long message that the encoder wraps over more than one line of seventy-six characters.";
        GetMessagesMessage messages = new GetMessagesMessage("http://127.0.0.1/rest_api/messages.php", 0, 0, 10, false, "");
        // The CR LF breaks are written as JSON escapes, so the parser gives the payload back with
        // real line breaks in it. Raw control characters inside a JSON string would not parse.
        messages.complete("{\"header\":{\"status\":0},\"delete_token\":\"2\",\"deletes\":[4],\"messages\":[{\"id\":9,\"payload\":\""
                + b64(text).replace("\r\n", "\\r\\n") + "\",\"time_stamp\":\"9:00 AM\",\"is_private\":\"YES\"}]}");
        // The 88-byte text encodes to 120 characters, so it wraps after 76 and the multi-line case
        // is really exercised.
        assertTrue(b64(text).contains("\r\n"));
        assertEquals(text, messages.getMessages().get(0).messageText);
        // The reply's "YES" for is_private reads as true.
        assertTrue(messages.getMessages().get(0).isPrivate);
        assertEquals(4, messages.getDeletedIds()[0]);
        MobileAssetsMessage assets = new MobileAssetsMessage("http://127.0.0.1/rest_api/mobile_assets.php");
        // The reply has no merchant_site_address key, which is the case the empty-string check
        // covers.
        assets.complete("{\"header\":{\"status\":0},\"headshot\":7}");
        assertEquals("", assets.getMerchantURL());
        assertEquals(7, assets.headshotId());

        // Posting encodes the text and the photo.
        PostMessagesMessage post = new PostMessagesMessage("http://127.0.0.1/rest_api/post_message.php", "Grüße", ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true);
        String request = post.serializeRequest();
        assertEquals("Grüße", post.getMessageText());
        // Posting uses the plain encoder on the UTF-8 bytes, so the request carries the message on
        // one unbroken line.
        assertTrue(request.contains("\"message\":\"" + Base64.getEncoder().encodeToString("Grüße".getBytes("UTF-8")) + "\""));
        assertTrue(request.contains("\"mode\":\"PRIVATE\""));
        // The bytes 1, 2, 3 encode to "AQID". Only that prefix is matched, so the check does not
        // depend on anything that follows it.
        assertTrue(request.contains("\"media\":\"AQID"));
    }
}
