/*
 * Holds the single Application instance and builds the app-wide services it shares. onCreate
 * records the instance and routes the event bus through a handler on the main looper. The
 * presentation manager and the Nearby connections are each created on first request and reused
 * after that.
 */
package com.talmedex.lekcher.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.talmedex.lekcher.api.events.EventDispatcher;
import com.talmedex.lekcher.api.events.HandlerExecutorProvider;
import com.talmedex.lekcher.api.nearby.NearbyConnections;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.RemotePresentation;

/**
 * The app's Application: holds the presentation manager, the Nearby connections and the
 * clipboard, and makes the event bus deliver on the main looper.
 */
public class TApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before the platform has created
     * the application.
     */
    private static TApplication instance;

    public final Clipboard clipboard = new Clipboard();
    public RemotePresentation currentPresentation;
    private PresentationManager presentationManager;
    private NearbyConnections nearbyConnections;

    public static TApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The main-looper handler is given to the provider class before a provider is installed on
        // the dispatcher.
        HandlerExecutorProvider.setHandler(new Handler(Looper.getMainLooper()));
        EventDispatcher.setProvider(new HandlerExecutorProvider());
    }

    /**
     * Synchronized so that concurrent first calls build only one manager. Its session name is the
     * app's package name.
     */
    public synchronized PresentationManager getPresentationManager() {
        if (presentationManager == null) {
            presentationManager = new PresentationManager.Builder(this).setSessionName(getPackageName()).build();
        }
        return presentationManager;
    }

    /**
     * Built lazily under the same lock as getPresentationManager, so only one instance is ever
     * handed out.
     */
    public synchronized NearbyConnections getNearbyConnections() {
        if (nearbyConnections == null) {
            nearbyConnections = new NearbyConnections(this);
        }
        return nearbyConnections;
    }
}
