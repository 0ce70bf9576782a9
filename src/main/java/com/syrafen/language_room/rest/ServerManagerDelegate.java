/*
 * Callback interface for observing message sending, completion and network availability changes.
 */
package com.syrafen.language_room.rest;

public interface ServerManagerDelegate {
    void WillSendMessage(Message sentMessage);
    void DidSendMessage(Message sentMessage);
    void DidCompleteMessage(Message completedMessage);
    void NetworkUnavailable();
    void NetworkChanged();
}
