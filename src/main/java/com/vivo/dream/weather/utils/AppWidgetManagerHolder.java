/*
 * Hands out an AppWidgetManager, preferring the one cached by the runnable that initManager posts.
 */
package com.vivo.dream.weather.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.vivo.dream.weather.DreamWeatherApplication;
import com.vivo.dream.weather.MusicTaskLoader;

public class AppWidgetManagerHolder {


    private static AppWidgetManager manager;


    public static AppWidgetManager getManager() {

        // Until that runnable has run, each call looks the manager up again from the application
        // context without caching it.
        if(manager != null) {
            return manager;
        }

        return AppWidgetManager.getInstance(DreamWeatherApplication.getAppContext());
    }


    public static void initManager(final Context context) {
        MusicTaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {
                manager = AppWidgetManager.getInstance(context);
            }
        });
    }
}
