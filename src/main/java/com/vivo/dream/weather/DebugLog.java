/*
 * Switches debug and warning output on or off once, when the class loads. Logging is on for eng
 * builds, or when the log-control system property reads yes or true. logIfModel also needs the
 * model value, read reflectively from BuildConfig, to be non-zero.
 */
package com.vivo.dream.weather;

import android.os.Build;

import vivo.log.VLog;

/**
 *
 * 是否打印日志控制类
 */
public class DebugLog {
    public static final boolean logCtrlBool = ReflectUtils.getSystemPropertyBoolean("persist.sys.log.ctrl", false);
    public static final boolean logCtrlYes = ReflectUtils.getSystemPropertyOrDefault("persist.sys.log.ctrl", "no").equals("yes");
    public static final boolean isEngBuild = Build.TYPE.equals("eng");
    public static boolean logEnabled = (isEngBuild || logCtrlYes || logCtrlBool);
    private static final int curModel = ReflectUtils.getCurModel();
    public static void logIfModel(String tag, String msg) {
        // With the shown BuildConfig, CUR_MODEL is 1 * 100 = 100, so this check passes; the -100
        // that getCurModel returns on failure is non-zero too.
        if (isCurModelValid() && logEnabled) {
            VLog.debug(tag, "dwtest:" + msg);
        }
    }

    public static boolean isCurModelValid() {
        return curModel != 0;
    }

    public static void logDebug(String tag, String msg) {
        if (logEnabled) {
            VLog.debug(tag, "dwtest:" + msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (logEnabled) {
            VLog.error(tag, "dwtest:" + msg);
        }
    }
}
