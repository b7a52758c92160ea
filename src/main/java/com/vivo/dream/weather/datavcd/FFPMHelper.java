/*
 * Sends one exception event through FFPMEvent, with this app's version code as its version string.
 * The constructor stores the application context in a static field, and the runnable posted by
 * reportException reads that field later, so getInstance must have run with a usable context
 * first.
 */
package com.vivo.dream.weather.datavcd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.dream.weather.DebugLog;
import com.vivo.dream.weather.MusicTaskLoader;
import vivo.app.ffpm.FFPMEvent;

public class FFPMHelper {

    /**
     * Static and shared by every instance; a null context passed to the constructor leaves the
     * earlier value in place.
     */
    private static Context appContext;
    private static FFPMHelper instance;

    public FFPMHelper(Context context) {

        if(context != null) {
            appContext = context;
        } else {
            DebugLog.logDebug("DreamWeather.FFPMHelper", "context is null ! ");
        }
    }

    public static FFPMHelper getInstance(Context context) {

        if(instance == null) {

            synchronized (FFPMHelper.class) {
                instance = new FFPMHelper(context.getApplicationContext());
            }

        }

        return instance;
    }

    /**
     * Yields 0 for a null context or an unknown package; the string "0" still passes FFPMEvent's
     * non-empty version check.
     */
    public static long getSelfVersionCode(Context context) {

        if(context == null) {
            return 0;
        }

        long versionCode = 0;

        try {

            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            DebugLog.logDebug("DreamWeather.FFPMHelper", "getSelfAppVersionName:exception:" + e.getMessage());

        }

        return versionCode;
    }


    public void reportException() {

        MusicTaskLoader.getInstance().post(new Runnable() {
            @Override
            public void run() {

                // Subtype "10040_2" passes setSubType's prefix "10040_" and its length check (7 vs
                // 6), and reason "10040_2_1" passes prefix "10040_2_" (9 vs 8), so both are kept.
                new FFPMEvent(10040, String.valueOf(getSelfVersionCode(appContext)), 1, 1)//构造事件，版本号、Level级别（1-5）、是否TROUBLE（0-1）三个字段必填
                        .setSubType("10040_2")//子类型：10040代表事件主ID
                        .setExpose("com.vivo.dream.weather")//问题暴露点
                        .setExpSrc("com.vivo.weather")//问题暴露点所属应用包名
                        .setReason("10040_2_1")//问题原因说明：须填写subtype为前缀
                        .setInfoKey("exception")//额外信息字段
                        .submit();

            }
        });

    }


}
