/*
 * Application subclass that keeps the application context in a static field and hands it to
 * AppWidgetManagerHolder at startup.
 */
package com.vivo.dream.weather;

import android.app.Application;
import android.content.Context;

import com.vivo.dream.weather.utils.AppWidgetManagerHolder;

public class DreamWeatherApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logIfModel("DreamWeatherApplication", "DreamWeatherApplication onCreate");
        // getAppContext returns null until this assignment runs.
        appContext = getApplicationContext();
        AppWidgetManagerHolder.initManager(appContext);
    }
}
