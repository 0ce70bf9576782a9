package com.syrafen.language_room.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.WeakHashMap;

/** 
 * Utility data structure backed by a SQLite database that manages message storage and retreival for the application
 * 
 */
public class DefaultMessageCache implements MessageCache {

	/** Tag for debug purposes */
	private static final String TAG = "com.syrafen.data.MessageCache";
	
	/** Key for storing the most recently seen private message in the database. this number gets updated after every asyncRead call is made */
	private static final String LAST_PM_KEY = "default_message_cache.last_real_private_key";
	
	/** Whether test data is generated when the cache starts out empty */
	private static boolean GENERATE_TEST_DATA_IF_EMPTY = false;
		
	/** Singleton instance of the MessageCache class */
	private static DefaultMessageCache singleton = new DefaultMessageCache();
	
	/** Object used to lock access to the cache's Id indexes */
	protected Object messageIndexLock = new Object();
	
	/** Cache of all Message Ids in the backing database */
	protected ArrayList<Integer> messagesAllIdList;
	
	/** Cache of the Ids of all private Messages in the backing database */
	protected ArrayList<Integer> messagesPrivateIdsList;
	
	/** Cache of Messages loaded into memory */
	protected WeakHashMap<Integer, Message> memCache;
	
	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
		
	/** 
	 * Initializes the cache and populates the index lists
	 * 
	 */
	protected DefaultMessageCache() {
		// The table must exist before loadMessageIdList queries it. memCache is assigned first,
		// because the test-data path calls addMessages, which drops replaced messages from it.
		memCache = new WeakHashMap<Integer, Message>();
		initDB(Datastore.sharedInstance().getDatabase());
		loadMessageIdList();
		// Test rows are inserted only when the table is empty and the static flag is set.
		if(messagesAllIdList.size()==0 && GENERATE_TEST_DATA_IF_EMPTY) {
			loadTestData(300);
		}
	}
		
	/**
	 * Initializes the sqlite database backing the cache
	 * 
	 * @param db Database handle to initialize
	 */
	protected void initDB(final SQLiteDatabase db) {
		// external_id is UNIQUE, so replaceOrThrow in addMessages replaces the row for an existing
		// external id instead of adding a second row.
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, external_id INTEGER UNIQUE, message TEXT, timestamp TEXT, media_id INTEGER, is_private INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS messages_index ON messages (external_id)");		
	}
	
	/**
	 * Loads the ids of all stored messages from disk to the cache. Stores separate lists of all the pulic and private messages 
	 */
	protected void loadMessageIdList() {
		messagesAllIdList = new ArrayList<Integer>();
		messagesPrivateIdsList = new ArrayList<Integer>();
		
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		// Descending order puts the newest id at index 0 of both lists. This is the same order
		// that addMessages restores after each batch.
		Cursor cursor = db.query("messages", new String[] {"external_id", "is_private"}, null, null, null, null, "external_id desc");
		if(cursor.moveToFirst()) {
			do {
				// is_private is stored as an integer, and any nonzero value counts as private.
				// Every private id is also added to the all-ids list.
				if(cursor.getInt(1)!=0) {
					messagesPrivateIdsList.add(cursor.getInt(0));
				}
				messagesAllIdList.add(cursor.getInt(0));
			} while(cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Generates test data and puts it into the cache.
	 */
	protected void loadTestData(int messageCount) {		
		Log.d(TAG, "Generating test data...");
		String messageList[] = new String[] {"Vestibulum tortor leo, luctus sed porttitor vel, fermentum in metus. Suspendisse vel augue sit amet massa gravida aliquet. Duis at volutpat.",
				"Nunc facilisis vestibulum molestie. Morbi ornare, enim eu aliquam molestie, tortor felis mollis diam, et ornare orci est id mi. Etiam metus.",
				"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed a convallis lorem. Nullam venenatis placerat ligula, ac commodo eros cras amet.",
				"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Maecenas egestas eros ac ante facilisis a pharetra nunc nullam.",
				"Pellentesque sagittis, est vel vulputate dignissim, velit nisl gravida orci, vitae venenatis magna dolor eu lectus. Aliquam erat volutpat. Sed mattis, diam sed.",
				"Aliquam id cursus lacus. Aliquam eu dolor libero. Aliquam erat volutpat. Nam fermentum, nibh et rhoncus metus.",
				"Proin eget suscipit massa. Vestibulum sapien amet.",
				"Fusce ultrices dolor eu risus molestie porttitor. Donec consequat urna erat. Fusce dui turpis, tincidunt vulputate consectetur et, mattis ut elit. Vivamus non tincidunt lorem. Mauris egestas dui amet",
				"Ad praesens ova cras pullis sunt meliora",
				"Assiduus usus uni rei deditus et ingenium et artem saepe vincit"};
		
		Message[] msgs = new Message[messageCount];
		// Seeding with messageCount makes the same count produce the same messages every run.
		// nextInt(9) yields indices 0 to 8, and indices 0, 3 and 6 make a message private. Ids run
		// from 0 to messageCount-1.
		Random rand = new Random(messageCount);
		for(int i = 0; i < messageCount; i++){
			int mlindex = rand.nextInt(9);
			msgs[i] = new Message(mlindex%3==0, i, 0, messageList[mlindex], "4:02 PM");
		}
		addMessages(msgs);
	}
	
	/**
	 * Returns a pointer to the singleton instance of the class
	 * 
	 * @return Pointer to the singleton instance of the class
	 */
	public static MessageCache sharedInstance() {
		return singleton;
	}
	
	// ------------------------------------------------------------------------
	// Mutators
	// ------------------------------------------------------------------------	
	
	/**
	 * Adds the array of messages to the backing storage.
	 * 
	 * @param messages Messages we wish to add to the cache.
	 */
	public void addMessages(Message[] messages) {
		// The lock covers both the database transaction and the list updates, so the two id lists
		// and the table change together.
		synchronized(messageIndexLock) {
			SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		
			// start db transation to speed up mass insertion
			db.beginTransaction();
			
			for(Message message : messages) {
				ContentValues vals = new ContentValues();
				vals.put("external_id", message.getId());
				vals.put("message", message.getMessageText());
				vals.put("media_id", message.getMediaId());
				vals.put("is_private", message.isPrivate());
				vals.put("timestamp", message.getTimeStamp());
				try {
					// A row whose insert throws is logged and skipped, and its id is not added to
					// either list. The contains checks keep the lists free of duplicates when a
					// message is re-sent.
					db.replaceOrThrow("messages", null, vals);
					// The next read loads the replaced row, not a stale copy.
					memCache.remove(message.getId());
					// add to list of all ids as well as sort private ids if necessary
					if(message.isPrivate() && !messagesPrivateIdsList.contains(message.getId()))
						messagesPrivateIdsList.add(message.getId());
	
					if (!messagesAllIdList.contains(message.getId()))
						messagesAllIdList.add(message.getId());
				} catch(SQLException ex) {
					Log.d(TAG,"("+Thread.currentThread().getName()+")" + ex.getMessage() + " trying to insert " + vals.toString());
				}
			}
			// Sorting then reversing gives descending order, for example [5, 9, 7] becomes [9, 7,
			// 5]. Index 0 is then the largest, newest id.
			Collections.sort(messagesAllIdList);
			Collections.reverse(messagesAllIdList);
			Collections.sort(messagesPrivateIdsList);
			Collections.reverse(messagesPrivateIdsList);
			
			// If user is actually logged in update the last seen private message field
			if(Coordinator.getUserManager().isLoggedIn() &&  messagesPrivateIdsList.size()!=0)
				Datastore.sharedInstance().setValueForKey(LAST_PM_KEY, messagesPrivateIdsList.get(0));
			
			// The transaction is committed even when some rows failed, because each failure is
			// caught per message.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Removes a message for the passed external id from the backing storage
	 * 
	 * @param externalId Ids of message we wish to remove from storage
	 */
	public void removeMessage(int externalId) {
		synchronized(messageIndexLock) {
			// The cast to Object selects remove(Object). Without it, remove(int) would delete by
			// position instead of by id.
			messagesAllIdList.remove((Object) externalId);
			messagesPrivateIdsList.remove((Object) externalId);
			memCache.remove(externalId);
			String filter = "external_id = " + externalId;
			
			SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
			db.beginTransaction();
			db.delete("messages", filter, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	// ------------------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------------------	

	
	/**
	 * Gets a message from the backing storage at the requested index
	 * 
	 * @param index Index of the message to get from storage
	 * 
	 * @return A Message object fetched from storage
	 */
	public Message getMessageAtIndex(int index) {
		// Index 0 is the newest message. An index outside 0 to getMessageCount()-1 throws
		// IndexOutOfBoundsException. The lock keeps addMessages from reordering the list meanwhile.
		synchronized(messageIndexLock) {
			return getMessageById(messagesAllIdList.get(index));
		}
	}
		
	/**
	 * Gets a message from the backing storage for the requested id
	 * 
	 * @param id Id of message we wish to retrieve 
	 * 
	 * @return Message with the requested id or null is no such message exists
	 */
	public Message getMessageById(int id) {
		Message msg= null;
		
		// WeakHashMap entries can be dropped by the garbage collector, so a miss falls through to
		// the database.
		if (memCache.containsKey(id)){
			msg=memCache.get(id);
		}else{
			SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
			Cursor cursor = db.query("messages", new String[] {"is_private", "external_id", "media_id", "message", "timestamp"}, "external_id = ?", new String[] {Integer.toString(id)}, null, null, null);
			
			if(cursor.moveToFirst()) {
				// Column positions follow the projection above. When no row matches, msg stays
				// null and nothing is cached.
				msg = new Message(cursor.getInt(0)!=0, cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
				memCache.put(msg.getId(), msg);
			}
			cursor.close();
		}
		return msg;
	}
	
	/**
	 * Returns the number of messages in the backing storage
	 * 
	 * @return number of messages currently in the backing storage
	 */
	public int getMessageCount() {
		return messagesAllIdList.size();
	}
	
	/**
	 * Gets a private message from the backing storage at the requested index
	 * 
	 * @param index Index of the private message to get from storage
	 * 
	 * @return A Message object fetched from storage
	 */
	public Message getPrivateMessageAtIndex(int index) {
		synchronized(messageIndexLock) {
			return getMessageById(messagesPrivateIdsList.get(index));
		}
	}
	
	/**
	 * Returns the number of private messages in the backing storage
	 * 
	 * @return number of private messages currently in the backing storage
	 */
	public int getPrivateMessageCount() {
		return messagesPrivateIdsList.size();
	}
	
	/**
	 * Cleans up memory caches
	 */
	public void flushReusableCaches() {
		Log.d(TAG, "Flushing caches....");
		memCache.clear();
	}

	/**
	 * Returns the first message id in the cache
	 * 
	 * @return the msg id of the first message in the cache
	 */
	public int getFirstCachedMessageId() {
		// The list is descending, so its last element is the smallest, oldest id. Returns 0 when
		// the cache is empty.
		synchronized(messageIndexLock) {
			if(messagesAllIdList.size()==0)
				return 0;
			return messagesAllIdList.get(messagesAllIdList.size()-1);
		}
	}
	
	/**
	 * Returns the last message ID in the cache
	 * 
	 * @return the msg id of the last message in the cache
	 */
	public int getLastCachedMessageId() {
		synchronized(messageIndexLock) {
			if(messagesAllIdList.size()==0)
				return 0;
			// The head of the descending list is the largest, newest id.
			return messagesAllIdList.get(0);
		}
	}
	
	/**
	 * Returns the last private message id in the cache
	 * 
	 * @return msg ID of the last private message in the cache
	 */
	public int getLastCachedPrivateMessageId() {

		// An empty private list returns 0 even when logged in. Otherwise a logged-in user gets the
		// stored last-seen id, which defaults to 0, rather than the list head.
		synchronized(messageIndexLock) {
			if(messagesPrivateIdsList.size()==0)
				return 0;
			else if(Coordinator.getUserManager().isLoggedIn())
				return Datastore.sharedInstance().getValueForKey(LAST_PM_KEY, 0);
			else
				return messagesPrivateIdsList.get(0);
		}
	}
}
