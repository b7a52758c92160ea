/*
 * Reads settings through reflection: the model constant from BuildConfig, and string or boolean
 * system properties from the hidden android.os.SystemProperties class. Each reader catches its
 * failures, logs them through DebugLog and falls back to a set value: -100 for the model, null for
 * strings, or the caller's default for booleans. getSystemPropertyOrDefault wraps the string
 * reader and replaces null with a default.
 */
package com.vivo.dream.weather;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 用与获取一些反射的变量信息
 */

public class ReflectUtils {
    /**
     * 获取当前的model信息
     */
    public static int getCurModel() {
        // Returned when the field cannot be read; with the shown BuildConfig the read yields 1 *
        // 100 = 100.
        int curModel = -100;
        String tag = "ReflectUtils";
        try {
            Class inClass = Class.forName("com.vivo.dream.weather.BuildConfig");
            DebugLog.logDebug(tag, "inClass = " + inClass);
            Field curModelField = inClass.getDeclaredField("CUR_MODEL");
            DebugLog.logDebug(tag, "cur_model = " + curModelField);
            // CUR_MODEL is static, so the object argument is ignored and passing the Class works.
            curModel = curModelField.getInt(inClass);
            DebugLog.logDebug(tag, "CUR_MODEL = " + curModel);
        } catch (ClassNotFoundException cnfe) {
            DebugLog.logWarn(tag, cnfe.getMessage());
        } catch (NoSuchFieldException nsce) {
            DebugLog.logWarn(tag, nsce.getMessage());
        } catch (IllegalAccessException iae) {
            DebugLog.logWarn(tag, iae.getMessage());
        } catch (NullPointerException npe) {
            DebugLog.logDebug(tag, npe.getMessage());
        } catch (Exception e) {
            DebugLog.logDebug(tag, "getCurModel exception ：" + e.getMessage());
        }
        return curModel;
    }

    /**
     * 获取系统参数
     * @param key
     * @return  String
     */
    public static String getSystemProperty(String key) {
        String tag = "ReflectUtils";
        String value = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = null;
            try {
                getMethod = systemProperties.getDeclaredMethod("get",
                        new Class[]{String.class});
            } catch (NoSuchMethodException nsme) {
                DebugLog.logWarn(tag, nsme.getMessage());
            } catch (SecurityException se) {
                DebugLog.logWarn(tag, se.getMessage());
            }

            try {
                // get is static, so the receiver is null; toString turns the returned object into
                // the result.
                value = getMethod.invoke(null, key).toString();
            } catch (IllegalAccessException iae) {
                DebugLog.logWarn(tag, iae.getMessage());
            } catch (IllegalArgumentException iae) {
                DebugLog.logWarn(tag, iae.getMessage());
            } catch (InvocationTargetException ite) {
                DebugLog.logWarn(tag, ite.getMessage());
            }
        } catch (ClassNotFoundException cnfe) {
            DebugLog.logWarn(tag, cnfe.getMessage());
        }
        // Stays null when the class lookup or the call fails.
        return value;
    }

    /**
     * 获取系统参数
     * @param key 查找的key
     * @param defaultValue 默认值
     */
    public static String getSystemPropertyOrDefault(String key,String defaultValue){
        // SystemProperties.get returns an empty string for an unset key, so only a reflection
        // failure gives null here and brings in the default.
        String result = getSystemProperty(key);
        return result == null ? defaultValue : result;
    }

    /**
     * 获取系统参数
     * @param key
     * @param def
     * @return boolean
     */
    public static boolean getSystemPropertyBoolean(String key, boolean def) {
        // def is both the fallback and the default passed on to getBoolean, so an unset key and a
        // failed lookup give the same answer.
        boolean value = def;
        String tag = "ReflectUtils" ;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = null;
            try {
                getMethod = systemProperties.getDeclaredMethod("getBoolean",
                        new Class[]{String.class, Boolean.TYPE});
            } catch (NoSuchMethodException nsme) {
                DebugLog.logWarn(tag, nsme.getMessage());
            } catch (SecurityException se) {
                DebugLog.logWarn(tag, se.getMessage());
            }

            try {
                // Returning inside the try skips the fallback; the cast unboxes the Boolean that
                // invoke returns.
                value = ((Boolean) getMethod.invoke(null, key, def)).booleanValue();
                return value;
            } catch (IllegalAccessException iae) {
                DebugLog.logWarn(tag, iae.getMessage());
            } catch (IllegalArgumentException iae) {
                DebugLog.logWarn(tag, iae.getMessage());
            } catch (InvocationTargetException ite) {
                DebugLog.logWarn(tag, ite.getMessage());
            }
        } catch (ClassNotFoundException cnfe) {
            DebugLog.logWarn(tag, cnfe.getMessage());
        } catch (Exception e) {
            // This broad catch also takes runtime exceptions, so any failure here ends in
            // returning def.
            DebugLog.logDebug(tag, "getSystemPropertiesBoolean(" + key + ").exception = " + e.getMessage());
        }
        return value;
    }
}
