/*
 * Runs submitted Runnables one at a time, in order, on a single background HandlerThread that
 * starts when the class loads. Every caller shares that thread through a lazily created singleton.
 */
package com.vivo.dream.weather;

import android.os.Handler;
import android.os.HandlerThread;

public class LocationTaskLoader {
    private static final HandlerThread sThread = new HandlerThread("dream_weather_location-task-loader");
    private static final Handler sHandler;
    private static LocationTaskLoader sInstance;

    static {
        sThread.start();
        sHandler = new Handler(sThread.getLooper());
    }

    private LocationTaskLoader() {

    }

    public static LocationTaskLoader getInstance() {
        if (sInstance == null) {
            sInstance = new LocationTaskLoader();
        }
        return sInstance;
    }

    public boolean post(Runnable r) {
        return sHandler.post(r);
    }

    public void remove(Runnable r) {
        // Drops only runs of this Runnable that are still queued; a run already in progress
        // finishes.
        sHandler.removeCallbacks(r);
    }
}
