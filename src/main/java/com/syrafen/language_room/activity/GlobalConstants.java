package com.syrafen.language_room.activity;

/**
 * Marker shared by the app's screens; it holds no members.
 */
public interface GlobalConstants {
}
