/*
 * Receives the outcome of a Message: parsed without errors, server-reported errors, aborted, or no
 * usable response.
 */
package com.syrafen.language_room.rest;

public interface Completion
{
	public void messageDidCompleteOk(Message message);

	public void messageDidCompleteWithErrors(Message message);
	
	public void messageAborted(Message message);

    public void messageFailed(Message message);
}
