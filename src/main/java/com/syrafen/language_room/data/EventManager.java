/*
 * Contract for an event source: listeners told when events are updated, calls to begin and end
 * updates, and the current event list.
 */
package com.syrafen.language_room.data;

import java.util.ArrayList;

public interface EventManager {

	public interface EventManagerListener {
		void eventsUpdated();
	}
	
	public void addListener(EventManagerListener listener);
	
	public void removeListener(EventManagerListener listener);
	
	public void beginUpdates();
	
	public void endUpdates();
	
	public ArrayList<Event> getEventList();
	
}
