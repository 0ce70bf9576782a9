/*
 * Queues REST requests and sends them one at a time as HTTP POSTs from a background thread. Each
 * public request method builds a Message for its endpoint under the root path, attaches the
 * caller's Completion and hands it to pushMessage, which appends it to the shared backlog. When
 * the backlog goes from empty to one entry, a worker thread starts; it takes the head, posts its
 * serialized JSON, passes the response text or null to the message's complete method, removes it,
 * and exits once the backlog is empty. Completions therefore run on the worker thread, in the
 * order requests were pushed.
 */
package com.syrafen.language_room.rest;

import android.util.Log;

import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerManager {    
    private static final String TAG = "com.syrafen.comms.ServerManager";

    // Constants used in REST API calls
    // The setting language_room.server points the app at another server root.
    private static final String ROOT_SERVER = System.getProperty("language_room.server", "https://chat-service.example");

    private static final String BASE_PATH = "rest_api";
    /**
     * Each endpoint URL is this prefix plus a file name, for example ROOT_PATH followed by
     * "login.php".
     */
    private static final String ROOT_PATH = ROOT_SERVER + '/' + BASE_PATH + '/';

    private static final String LOGIN_URI = "login.php";
    private static final String LOGOUT_URI = "logout.php";
    private static final String GET_MESSAGES_URI = "messages.php";
    private static final String MESSAGE_URL_URI = "message_url.php";
    private static final String MEDIA_URI = "media.php";
    private static final String POST_MESSAGES_URI = "post_message.php";
    private static final String CONTENT_LIST_URI = "content_list.php";
    private static final String CONTENT_URL_URI = "content_url.php";
    private static final String MOBILE_ASSETS_URI = "mobile_assets.php";
    private static final String POST_MEDIA_URI = "post_media.php";
    private static final String EVENTS_URI = "event_list.php";
    private static final String AMAZON_MUSIC_URI = "amazon_music.php";

    /**
     * Created eagerly and returned by sharedInstance; the constructor is protected.
     */
    private static final ServerManager self = new ServerManager();

    // Public Class Access
    public static ServerManager sharedInstance() {
        return self;
    }

    // Protected Variables
    protected String currentSessionKey = null;
    /**
     * FIFO of pending messages, guarded by synchronizing on the list itself; the head is the
     * message being sent and stays in the list until its completion has run.
     */
    protected LinkedList<Message> backlog = new LinkedList<Message>();

    public String getCurrentSessionKey() {
        return this.currentSessionKey;
    }

    public void setCurrentSessionKey(String key) {
        this.currentSessionKey = key;
    }

    /**
     * Like every request method below, it sets the completion before queueing so the worker can
     * call it, and returns without waiting for the reply.
     */
    public void getMobileAssets(Completion complete) {
        MobileAssetsMessage mam = new MobileAssetsMessage(
                ROOT_PATH + ServerManager.MOBILE_ASSETS_URI);
        mam.setCompletion(complete);
        pushMessage(mam);
    }

    public void requestMessages(int startIndex, int privateStart, int windowSize, boolean older, String deleteToken, Completion complete) {
        Log.d(ServerManager.TAG, "requesting messages from index " + startIndex);
        GetMessagesMessage gmm = new GetMessagesMessage(
                ROOT_PATH + ServerManager.GET_MESSAGES_URI, startIndex, privateStart, windowSize, older, deleteToken);
        gmm.setCompletion(complete);
        pushMessage(gmm);
    }

    public void loginUser(String username, String password, Completion complete) {
        LoginMessage lm = new LoginMessage(
                ROOT_PATH + ServerManager.LOGIN_URI , username, password);
        lm.setCompletion(complete);
        pushMessage(lm);
    }

    public void logoutUser(Completion complete) {
        LogoutMessage lm = new LogoutMessage(
                ROOT_PATH + ServerManager.LOGOUT_URI);
        lm.setCompletion(complete);
        pushMessage(lm);
    }

    public void getMessageURL(int messageId, Completion complete) {
        MessageURLMessage mum = new MessageURLMessage(
                ROOT_PATH + ServerManager.MESSAGE_URL_URI, messageId);
        mum.setCompletion(complete);
        pushMessage(mum);
    }

    public void getMedia(int mediaId, boolean needPreview, int screenWidth, int screenHeight, Completion complete) {
        MediaMessage mm = new MediaMessage(
                ROOT_PATH + ServerManager.MEDIA_URI, needPreview, screenWidth, screenHeight, mediaId);
        mm.setCompletion(complete);
        pushMessage(mm);
    }

    public void postMessage(String messageText, boolean isPrivate, Completion complete) {
        // Passes a null image, so the posted request carries no media key.
        postMessageWithImage(messageText, null, isPrivate, complete);
    }

    public void postMedia(String message, String mediaType, ByteBuffer media, Completion complete) {
        PostMediaMessage pmm = new PostMediaMessage(
                ROOT_PATH + ServerManager.POST_MEDIA_URI, message, mediaType, media);
        pmm.setCompletion( complete );
        pushMessage( pmm );
    }

    public void getContentList(int fromId, boolean ascending, int maxReturnCount, String deleteToken, Completion complete) {
        ContentListMessage clm = new ContentListMessage(
                ROOT_PATH + ServerManager.CONTENT_LIST_URI, fromId, ascending, deleteToken, maxReturnCount);
        clm.setCompletion(complete);
        pushMessage(clm);
    }

    public void getContentURL(int mediaId, Completion complete) {
        ContentURLMessage curl = new ContentURLMessage(
                ROOT_PATH + ServerManager.CONTENT_URL_URI, mediaId);
        curl.setCompletion(complete);
        pushMessage(curl);
    }

    public void postMessageWithImage(String messageText, ByteBuffer imageData, boolean isPrivate, Completion complete) {
        PostMessagesMessage pmm = new PostMessagesMessage(
                ROOT_PATH + POST_MESSAGES_URI, messageText, imageData, isPrivate);
        pmm.setCompletion(complete);
        pushMessage(pmm);
    }

    public void getEvents( Completion completion )
    {
        EventsMessage em = new EventsMessage( ROOT_PATH + ServerManager.EVENTS_URI );
        em.setCompletion(completion);
        pushMessage(em);
    }

    public void getAmazonMusic( Completion completion )
    {
        AmazonMusicMessage amm = new AmazonMusicMessage( ROOT_PATH + ServerManager.AMAZON_MUSIC_URI );
        amm.setCompletion(completion);
        pushMessage(amm);
    }

    // Protected Methods
    protected ServerManager() {
    }   
    
    /**
     * Appends under the lock and starts a worker only if the list was empty before this call.
     * Example: with one message in flight the size becomes 2, so no new thread starts and the
     * running worker reaches this message later.
     */
    protected void pushMessage(Message m) {
        boolean needPump = false;
        
        synchronized(backlog) {
            backlog.addLast(m);
            
            // If we're backlogged, the server will automatically grab the
            // next message, but to run an asynch, we need to grab the lock
            // and tell it to do so...
            if (backlog.size() == 1)
                needPump = true;
        }
        
        // Called after the lock is released; the new worker takes the lock itself to read the
        // head.
        if (needPump)
            sendMessage();            
    }    
    
    /**
     * Starts one worker that drains the backlog; it should only be called when no worker is
     * running, which pushMessage ensures through its size check.
     */
    protected void sendMessage() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg;
                
                // Repeats while the message just handled was not the last one in the backlog.
                do {
                    msg = null;
                    
                    // Figure out the message we'll be handling
                    synchronized(backlog) {
                        // Reads the head without removing it, so a concurrent push still sees a
                        // non-empty list and does not start a second worker.
                        if (backlog.size() != 0)
                            msg = backlog.getFirst();

                        System.gc();
                    }

                    // If we have a real message, lets crack that puppy open
                    // and see what we can do...
                    if (msg != null) {                        
                        // Set just before the completion runs, so that a throw from inside it does
                        // not reach the caller a second time as a failure.
                        boolean completing = false;
                        try {                               
                            HttpResponse response;
                            DefaultHttpClient client;
                            HttpPost post;

                            // Preliminaries - fill out the actual post based on the type of
                            // message we have...
                            client = new DefaultHttpClient();
                            // Each message gets a fresh client and a POST to its own target URL
                            // with a JSON body.
                            post = new HttpPost(msg.getTarget());
                            post.setHeader("Content-Type", "application/json" );

                            // An exception from serializeRequest or execute skips to the catch,
                            // which completes the message with null.
                            String request = msg.serializeRequest();
                            post.setEntity(new StringEntity(
                                    request, "UTF-8"));

                            Log.d(ServerManager.TAG, "Sending request To: " + msg.getTarget());
                            // Only the size is logged, the body may carry credentials
                            Log.d( ServerManager.TAG, "Request length: " + request.length() );
                            
                            response = client.execute(post);
                            // Only status 200 counts as success; any other code completes with
                            // null, so every completion must treat null as failure.
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                // Handle the success and decode...
                                InputStreamReader is = new InputStreamReader( response.getEntity().getContent() );
                                StringBuilder sb = new StringBuilder();
                                char[] bucket = new char[1024];
                                int n;

                                // Reads the whole body in 1024-character chunks until end of
                                // stream; the reader, built without a charset, uses the platform
                                // default.
                                while ( (n = is.read( bucket )) != -1 )
                                    sb.append( bucket, 0, n );

                                // Logs the length and at most the first 255 characters; a
                                // 1000-character body logs characters 0 to 254.
                                Log.d( ServerManager.TAG, "Received " + sb.length() + " bytes: " + sb.substring( 0, sb.length() < 255 ? sb.length() : 255 ) );

                                String data = sb.toString();

                                sb.setLength( 0 );
                                System.gc();

                                completing = true;
                                msg.complete( data );
                            } else {
                                Log.e( ServerManager.TAG, "HTTP Response code was " + response.getStatusLine() );
                                completing = true;
                                msg.complete(null);
                            }
                        } catch(Throwable e) {
                            Log.d(ServerManager.TAG, "Error: " + e.getClass() + ' ' + e.getMessage());
                            e.printStackTrace();
                            // Catches any Throwable, errors included: a failure before the
                            // completion started becomes complete(null), while a throw from inside
                            // the completion is only logged.
                            if (!completing)
                                msg.complete(null);
                        }

                        // Removing only after completion keeps the head in place during the send,
                        // which pushMessage relies on to decide whether to start a worker. A worker
                        // that empties the queue ends under the same lock, so a message pushed
                        // after that starts the next worker and is sent once.
                        synchronized(backlog) {
                            backlog.removeFirst();
                            // An empty list ends the loop; otherwise the next pass picks up the
                            // new head.
                            if (backlog.isEmpty())
                                msg = null;
                        }
                    }
                } while (msg != null);

                System.gc();
            }
        });
        
        t.start();
        t.setName("Server Manager Worker Thread");
    }    
}
