/*
 * Static helpers for working with the system weather app and the locale. They cover temperature
 * conversion, finding the foreground activity through ActivityThread internals, broadcasting to
 * the weather packages, checking that the weather app is installed and new enough, and sorting
 * locales. The only state is static: disabled can force the availability check to fail, and the
 * CJK language list drives isNonCjkLocale.
 */
package com.vivo.dream.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

public class WeatherUtils {

    /**
     * When true, isWeatherAppAvailable returns false without asking the package manager.
     */
    public static boolean disabled = false;

    public static int celsiusToFahrenheit(int celsius) {
        // Adds or subtracts 0.5 before the cast truncates toward zero. For example, 37 gives 98.6
        // + 0.5 = 99.1, which becomes 99, and -18 gives -0.4 - 0.5 = -0.9, which becomes 0.
        double result = celsius * 1.8 + 32.0;
        if (result < 0) {
            result -= 0.5;
        } else {
            result += 0.5;
        }
        return (int) result;
    }

    /**
     * 获取activity对象
     */
    public static Activity getCurrentActivity() {
        try {
            // Walks the private mActivities map of this process and returns the activity of the
            // first record whose paused flag is false. Map order decides which one wins when
            // several are unpaused. Null comes back when none is unpaused or when any reflective
            // step throws.
            Class activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            Object thread = currentActivityThread.invoke(null);
            Field mActivitiesField = activityThread.getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Map mActivities = (Map) mActivitiesField.get(thread);
            for (Object activityObj : mActivities.values()) {
                Class activityClass = activityObj.getClass();
                Field pausedField = activityClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityObj)) {
                    Field activityField = activityClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityObj);
                }
            }
        } catch (ClassNotFoundException e) {
            DebugLog.logWarn("WeatherUtils", e.getMessage());
        } catch (NoSuchMethodException e) {
            DebugLog.logWarn("WeatherUtils", e.getMessage());
        } catch (IllegalAccessException e) {
            DebugLog.logWarn("WeatherUtils", e.getMessage());
        } catch (InvocationTargetException e) {
            DebugLog.logWarn("WeatherUtils", e.getMessage());
        } catch (NoSuchFieldException e) {
            DebugLog.logWarn("WeatherUtils", e.getMessage());
        } catch (Exception e) {
            DebugLog.logWarn("WeatherUtils", e.getMessage());
        }
        return null;
    }


    /**
     * 发送广播
     * @param context
     * @param intent
     */
    public static void sendBroadcastToWeather(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            // The same intent is sent twice, first to the provider package and then to the app
            // package. setPackage changes the caller's intent, so it ends up aimed at the second
            // package.
            intent.setPackage("com.vivo.weather.provider");
            context.sendBroadcast(intent);

            intent.setPackage("com.vivo.weather");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            DebugLog.logDebug("WeatherUtils", "sendBroadcastToWeatherApp failed,exception.getmessage = " + e.getMessage());
        }
    }

    /**
     * 天气是否可用
     * @param context
     * @return Boolean
     */
    public static boolean isWeatherAppAvailable(Context context){
        if(context==null){
            return false;
        }
      if(disabled){
          return false;
      }
        PackageManager manager = context.getPackageManager();
        int versionCode=0;
        try {
                // A missing package returns false. An installed one needs versionCode 3300 or
                // higher, so 3299 gives false and 3300 gives true.
                versionCode = manager.getPackageInfo("com.vivo.weather", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logDebug("WeatherUtils", "isWeatherIconAvailable:exception:"+e.getMessage());
            return false;
        }
        return versionCode >= 3300;
    }

    /**
     * 判断是否为非Cjk语言环境
     */
    public static boolean isNonCjkLocale() {
        Locale locale = Locale.getDefault();
        String language = locale == null ? null : locale.getLanguage();
        // A null locale returns false before the language list is checked.
        if (locale == null) {
            return false;
        }
        DebugLog.logDebug("WeatherUtils", "language = " + language);
        // cjkLanguages holds zh, ja and ko; matching one returns false, any other language
        // returns true.
        for (String cjkLanguage : cjkLanguages) {
            if (TextUtils.equals(language, cjkLanguage)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否为西班牙，葡萄牙语言环境
     */
    public static boolean isSpanishOrPortuguese() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return false;
        }
        String language = locale.getLanguage();
        // Only the language code is compared, so any region, such as pt-BR or es-MX, counts.
        return TextUtils.equals(language, "es") || TextUtils.equals(language, "pt");
    }

    public static int fallbackCode = 104;
    private static String[] cjkLanguages = {"zh", "ja", "ko"};
}
