/*
 * Runs Runnables one at a time on its own background HandlerThread, reached through a lazily
 * created singleton. Its queue is separate from LocationTaskLoader's, so tasks posted here never
 * wait behind location tasks.
 */
package com.vivo.dream.weather;

import android.os.Handler;
import android.os.HandlerThread;

public class MusicTaskLoader {
    private static final HandlerThread sThread = new HandlerThread("dream_weather_music-task-loader");
    private static final Handler sHandler;
    private static MusicTaskLoader sInstance;

    static {
        sThread.start();
        sHandler = new Handler(sThread.getLooper());
    }

    private MusicTaskLoader() {

    }

    public static MusicTaskLoader getInstance() {
        if (sInstance == null) {
            sInstance = new MusicTaskLoader();
        }
        return sInstance;
    }

    public boolean post(Runnable r) {
        // Handler.post returns false only when the looper is exiting, and this class never quits
        // its thread.
        return sHandler.post(r);
    }

    public void remove(Runnable r) {
        sHandler.removeCallbacks(r);
    }
}
