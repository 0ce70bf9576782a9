package com.syrafen.language_room;

import android.app.Application;
import android.content.Context;

import com.syrafen.language_room.data.Coordinator;

/**
 * The base class for the Syrafen application; keeps a static reference so the application context can be reached from anywhere.
 */
public class SyrafenBase extends Application {

	// Singleton instance
	private static SyrafenBase singleton;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onLowMemory(){
        Coordinator.getMessageCache().flushReusableCaches();
        super.onLowMemory();
    }

    @Override
    public void onTerminate(){
        Coordinator.getMessageManager().endUpdates();
        super.onTerminate();
    }

    // Constructor - instantiate singleton instance
	public SyrafenBase(){
		// Android creates the Application object before any activity or service, so the static is
		// set before other components can call getAppContext.
		singleton = this;
	}
	
	/*
	 *  Static utility method to return the application context.
	 */
	public static Context getAppContext(){
		// Throws NullPointerException if called before the constructor has run.
		return singleton.getApplicationContext(); 
	}
	
}
