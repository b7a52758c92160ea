/*
 * Stores each widget provider's id list as a JSON array string in Settings.Global, keyed by the
 * provider class name. It also answers whether a given id array holds any id absent from that
 * saved list. saveWidgetIds writes through JsonUtils and hasNewWidgetIds parses through
 * parseIntList, so both sides share one key and format.
 */
package com.vivo.dream.weather.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.dream.weather.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class WidgetIdUtils {

    private static final String TAG = "DreamWeather.CommonUtils";

    /**
     * Returns null when the string is not a JSON array; if an element is not an int, the ints read
     * before it are returned.
     */
    public static List<Integer> parseIntList(String oldWidgetIdsJsonString) {
        List<Integer> oldAppWidgetIds = null;
        try {
            JSONArray oldJsonArray = new JSONArray(oldWidgetIdsJsonString);

            oldAppWidgetIds = new ArrayList<>();

            for (int i = 0; i < oldJsonArray.length(); i++) {
                oldAppWidgetIds.add(oldJsonArray.getInt(i));
            }
        } catch (Exception e) {
            DebugLog.logIfModel(TAG,"getList Exception : " + e.getMessage());
        }
        return oldAppWidgetIds;
    }

    public static boolean hasNewWidgetIds(Context context, String providerClassName, int[] appWidgetIds) {
        if (context == null) {
            DebugLog.logIfModel(TAG, "saveWidgetIds return, context is null");
            return false;
        }

        if (TextUtils.isEmpty(providerClassName)) {
            DebugLog.logIfModel(TAG, "saveWidgetIds return, providerClassName is null");
            return false;
        }

        // An empty array always answers false, even when nothing has been saved.
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            DebugLog.logIfModel(TAG, "saveWidgetIds return, appWidgetIds is null");
            return false;
        }


        DebugLog.logIfModel(TAG, "providerClassName = " + providerClassName + " | appWidgetIds : " + Arrays.toString(appWidgetIds));

        // saved ids are kept in Settings.Global under the provider class name
        String oldWidgetIdsJsonString = Settings.Global.getString(context.getContentResolver(), providerClassName);
        DebugLog.logIfModel(TAG, "oldWidgetIdsJsonString = " + oldWidgetIdsJsonString);

        // When nothing is saved for this provider yet, the ids count as new, so the first add is
        // reported.
        if (TextUtils.isEmpty(oldWidgetIdsJsonString)) {
            return true;
        } else {
            List<Integer> oldAppWidgetIds = parseIntList(oldWidgetIdsJsonString);
            DebugLog.logIfModel(TAG, "oldAppWidgetIds : " + oldAppWidgetIds.toString());

            // Only additions count: saved [3,5] with current [5,3] or [3] gives false, while
            // current [3,9] gives true because 9 is absent.
            for(int curId : appWidgetIds) {
                if (!oldAppWidgetIds.contains(curId)) {
                    DebugLog.logIfModel(TAG, "is add new widget, return true");
                    return true;
                }
            }
        }

        return false;
    }

    public static void saveWidgetIds(Context context, String providerClassName, int[] allAppWidgetIds) {
        if (context == null) {
            DebugLog.logIfModel(TAG, "saveWidgetIds return, context is null");
            return;
        }

        if (TextUtils.isEmpty(providerClassName)) {
            DebugLog.logIfModel(TAG, "saveWidgetIds return, providerClassName is null");
            return;
        }

        // Unlike hasNewWidgetIds, this accepts an empty array and saves it as "[]". A later check
        // then finds a non-empty string and an empty list, so any id counts as new.
        if (allAppWidgetIds == null) {
            DebugLog.logIfModel(TAG, "saveWidgetIds return, allAppWidgetIds is null");
            return;
        }

        String jsonString = JsonUtils.toJson(allAppWidgetIds);

        DebugLog.logIfModel(TAG, "saveWidgetIds jsonString = " + jsonString + ", providerClassName = " + providerClassName);

        // Writing Settings.Global needs the WRITE_SECURE_SETTINGS permission.
        Settings.Global.putString(context.getContentResolver(), providerClassName, jsonString);
    }
}
