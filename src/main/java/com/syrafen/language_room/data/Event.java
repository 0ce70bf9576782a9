/*
 * Holds one event's name, place, time, ticket price, age note and two links. All are strings set
 * once by the constructor, so no date or price parsing happens here.
 */
package com.syrafen.language_room.data;

public class Event {

	protected String name;
	protected String location;
	protected String dateTime;
	protected String ticketPrice;
	protected String ageMessage;
	protected String venueLink;
	protected String ticketLink;
	
	/**
	 * The seven strings are stored as given, with no checks. Because they share one type, passing
	 * them out of order still compiles.
	 */
	public Event(String name, String location, String dateTime,
			String ticketPrice, String ageMessage, String venueLink,
			String ticketLink) {
		super();
		this.name = name;
		this.location = location;
		this.dateTime = dateTime;
		this.ticketPrice = ticketPrice;
		this.ageMessage = ageMessage;
		this.venueLink = venueLink;
		this.ticketLink = ticketLink;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getTicketPrice() {
		return ticketPrice;
	}

	public String getAgeMessage() {
		return ageMessage;
	}

	public String getVenueLink() {
		return venueLink;
	}

	public String getTicketLink() {
		return ticketLink;
	}	
	
}
