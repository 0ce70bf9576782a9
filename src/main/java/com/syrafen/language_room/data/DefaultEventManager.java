/*
 * Polls the server for events on a repeating worker thread, keeps the latest event list and
 * notifies listeners when a reply arrives. beginUpdates starts an IntervalWorker that calls
 * performTask, which requests events with the completion callback. A successful reply replaces the
 * list and notifies each listener; failed or aborted requests change nothing. endUpdates needs an
 * earlier beginUpdates, since it uses the worker that beginUpdates created.
 */
package com.syrafen.language_room.data;

import com.syrafen.language_room.misc.IntervalWorker;
import com.syrafen.language_room.misc.IntervalWorkerTask;
import com.syrafen.language_room.rest.Completion;
import com.syrafen.language_room.rest.EventsMessage;
import com.syrafen.language_room.rest.ServerManager;

import java.util.ArrayList;

public class DefaultEventManager implements EventManager, IntervalWorkerTask {
	protected static DefaultEventManager self = null;
	
	
	protected IntervalWorker worker;
	protected ArrayList<Event> events = new ArrayList<Event>();
	protected ArrayList<EventManagerListener> listeners = new ArrayList<EventManagerListener>();

	/**
	 * Only a successful reply has an effect; the other three outcomes are empty.
	 */
	private Completion completion = new Completion() {

		@Override
		public void messageFailed(com.syrafen.language_room.rest.Message m) {
		}

		@Override
		public void messageDidCompleteWithErrors(com.syrafen.language_room.rest.Message m) {
		}

		@Override
		public void messageDidCompleteOk(com.syrafen.language_room.rest.Message m) {
			updateEventList(((EventsMessage)m).getEventList());
		}

		@Override
		public void messageAborted(com.syrafen.language_room.rest.Message m) {
		}

	};


	protected DefaultEventManager() {

	}
	
	
	public static DefaultEventManager sharedInstance() {
		if (self == null) {
			self = new DefaultEventManager();
		}
		return self;
	}

	@Override
	public void addListener(EventManagerListener listener) {
		// A listener added twice is held once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void beginUpdates() {
		// Each call builds and starts a new worker; endUpdates stops only the one held in this
		// field.
		worker = new IntervalWorker(this, 86400L);
		worker.setName("Event Manager Update Thread");
		worker.start();
	}

	@Override
	public void endUpdates() {
		// worker is null unless beginUpdates ran first, and then this call throws
		// NullPointerException.
		worker.stopRepeating();
		worker = null;
	}

	@Override
	public ArrayList<Event> getEventList() {
		// Returns the current list object itself. A later update swaps in a new list rather than
		// changing this one.
		return events;
	}

	@Override
	public void removeListener(EventManagerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void performTask() {
		ServerManager.sharedInstance().getEvents(completion);
	}

	protected void updateEventList(ArrayList<Event> newEvents) {
		// The new list replaces the old one and is not merged with it, so a caller that kept the
		// old list still sees the earlier events.
		events = newEvents;
		notifyEventsUpdated();
	}
	
	protected void notifyEventsUpdated() {
		for (EventManagerListener listener : listeners) {
			listener.eventsUpdated();
		}
	}
}
