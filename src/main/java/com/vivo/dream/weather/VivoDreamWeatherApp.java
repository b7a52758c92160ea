/*
 * Widget provider whose lifecycle callbacks mostly just log. Two of them report to VCodeHelper:
 * deletions through reportDeleteWidget and updates through reportAddWidget, each keyed by the
 * runtime class name, so a subclass reports under its own name. AppWidgetProvider.onReceive routes
 * incoming widget broadcasts to the other callbacks, so the super call in onReceive must stay for
 * them to run.
 */
package com.vivo.dream.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.dream.weather.datavcd.VCodeHelper;

public class VivoDreamWeatherApp extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DebugLog.logDebug("VivoDreamWeatherApp", "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        DebugLog.logDebug("VivoDreamWeatherApp", "onDisabled");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        DebugLog.logDebug("VivoDreamWeatherApp", "onDeleted");
        String className = getClass().getName();
        // Deletions are reported whatever the number of ids, unlike the add path in onUpdate.
        VCodeHelper.getInstance(context).reportDeleteWidget(className);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        DebugLog.logDebug("VivoDreamWeatherApp", "onUpdate");
        String className = getClass().getName();
        // An update carrying no widget ids is not reported as an added widget.
        if (!TextUtils.isEmpty(className) && appWidgetIds.length > 0) {
            VCodeHelper.getInstance(context).reportAddWidget(className, appWidgetIds);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        DebugLog.logDebug("VivoDreamWeatherApp", "onReceive");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        DebugLog.logDebug("VivoDreamWeatherApp", "onAppWidgetOptionsChanged");
    }
}
