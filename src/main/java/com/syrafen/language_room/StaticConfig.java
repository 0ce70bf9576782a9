package com.syrafen.language_room;

/**
 * Container class to hold static configuration values.
 */
public class StaticConfig {
	
	/*
	 * Whether the application has a live internet radio stream tab.
	 */
	public static final boolean hasLiveInternetRadioStreamTab=false;
}
