/*
 * Reports install, app-entry, widget-add and widget-delete events through
 * EventTransferProxy.singleEvent, each with a one-entry map and sent from a runnable posted to
 * MusicTaskLoader. A single instance holds the application context and a restriction flag decided
 * once at construction. Every report method returns early when restricted, both before posting and
 * again inside the runnable. The widget methods also keep a per-provider list of widget ids
 * through WidgetIdUtils: reportAddWidget compares against that list before overwriting it, and
 * reportDeleteWidget only overwrites it.
 */
package com.vivo.dream.weather.datavcd;

import android.content.ComponentName;
import android.content.Context;

import com.vivo.dream.weather.DebugLog;
import com.vivo.dream.weather.MusicTaskLoader;
import com.vivo.dream.weather.R;
import com.vivo.dream.weather.utils.AppWidgetManagerHolder;
import com.vivo.dream.weather.utils.RestrictionChecker;
import com.vivo.dream.weather.utils.WidgetIdUtils;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;

public class VCodeHelper {

    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static VCodeHelper instance;

    private Context appContext;

    /**
     * Fixed for the life of the instance, since RestrictionChecker reads the build model only
     * once.
     */
    private boolean restricted = false;

    public VCodeHelper(Context context) {

        // Falls back to the given context when it has no application context.
        appContext = (context.getApplicationContext() != null ? context.getApplicationContext() : context);

        if (RestrictionChecker.isRestrictedModel()) {
            restricted = true;
        }

        DebugLog.logIfModel("DreamWeather.VCodeHelper","isRestricted :" + restricted);

    }

    public static VCodeHelper getInstance(Context context) {

        if(instance == null) {
            instance = new VCodeHelper(context);
        } else {
            DebugLog.logIfModel("DreamWeather.VCodeHelper", "VCodeHelper getInstance != null");
        }

        return instance;
    }

    //VCDInstall
    public void reportInstall() {

        if (restricted) {
            return;
        }

        MusicTaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {

                if (restricted) {
                    return;
                }

                HashMap<String, String> maps = new HashMap<>();
                maps.put("install_weather_app", "1");
                EventTransferProxy.singleEvent("A640",
                        "A640|10001",
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        maps);

                // Logged after singleEvent returns; it records only that the call did not throw.
                DebugLog.logIfModel("DreamWeather.VCodeHelper", "VCodeInstallWeatherApp success!");

            }
        });
    }

    //VCDDeleteWidget
    public void reportDeleteWidget(final String providerClassName) {

        if (restricted) {
            return;
        }

        MusicTaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {

                if (restricted) {
                    return;
                }

                HashMap<String, String> maps = new HashMap<>();
                // The label comes from a string resource, not from providerClassName, so every
                // provider reports the same name.
                maps.put("delete_widget_name",
                        "" + appContext.getResources().getString(R.string.param_value_event_label_widget_name_for_dream_weather)
                        );

                EventTransferProxy.singleEvent("A640",
                        "A640|10004",
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        maps);

                // After a delete, the provider's current ids are read and stored, so the removed
                // id is no longer in the saved list that reportAddWidget compares against.
                int[] allAppWidgetIds = AppWidgetManagerHolder.getManager().getAppWidgetIds(new ComponentName(appContext, providerClassName));

                WidgetIdUtils.saveWidgetIds(appContext, providerClassName, allAppWidgetIds);

                DebugLog.logIfModel("DreamWeather.VCodeHelper", "VCodeDeleteWidget success! allAppWidgetIds.length = " + allAppWidgetIds.length);
            }
        });

    }

    //VCDAddWidget
    public void reportAddWidget(final String providerClassName, final int[] allAppWidgetIds) {

        if (restricted) {
            return;
        }

        MusicTaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {

                if (restricted) {
                    return;
                }

                // True only when some passed id is missing from the saved list, or nothing is
                // saved yet. For example, saved [3,5] with passed [3,5,7] gives true, and passed
                // [3] gives false.
                boolean isAddWidget = WidgetIdUtils.hasNewWidgetIds(appContext,
                        providerClassName,
                        allAppWidgetIds);

                DebugLog.logIfModel("DreamWeather.VCodeHelper", "isAddWidget = " + isAddWidget);

                if (isAddWidget) {

                    HashMap<String, String> maps = new HashMap<>();

                    maps.put("add_widget_name",
                            "" + appContext.getResources().getString(R.string.param_value_event_label_widget_name_for_dream_weather)
                            );

                    EventTransferProxy.singleEvent("A640",
                            "A640|10003",
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            maps);

                    DebugLog.logIfModel("DreamWeather.VCodeHelper", "VCodeAddWidget success!");
                }


                // This local shadows the parameter: the list saved is the provider's current one
                // from AppWidgetManager, not the array the caller passed.
                int[] allAppWidgetIds = AppWidgetManagerHolder.getManager().getAppWidgetIds(new ComponentName(appContext, providerClassName));

                DebugLog.logIfModel("DreamWeather.VCodeHelper", "allAppWidgetIds.length = " + allAppWidgetIds.length);

                // Saving must follow the comparison above; storing first would make every passed
                // id look old and suppress the add event.
                WidgetIdUtils.saveWidgetIds(appContext, providerClassName, allAppWidgetIds);

            }
        });

    }


    //VCDEnterWeatherApp
    public void reportEnterApp() {

        if (restricted) {
            return;
        }

        MusicTaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {

                if (restricted) {
                    return;
                }

                HashMap<String, String> maps = new HashMap<>();
                maps.put("click_in_weather", "1");

                EventTransferProxy.singleEvent("A640",
                        "A640|10002",
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        maps);

                DebugLog.logIfModel("DreamWeather.VCodeHelper", "VCodeEnterWeatherApp success!");
            }
        });

    }

}
