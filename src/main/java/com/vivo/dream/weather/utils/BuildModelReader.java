/*
 * Reads the static int CUR_MODEL from the generated BuildConfig class by reflection. Returns -100
 * when the class or field is missing, cannot be read, or any other exception occurs.
 */
package com.vivo.dream.weather.utils;

import com.vivo.dream.weather.DebugLog;

import java.lang.reflect.Field;

public class BuildModelReader {

    private static final String TAG = "ReflectUtils";

    public static int readCurModel() {

        // -100 is the fallback that every catch branch leaves in place; RestrictionChecker treats
        // it as unrestricted.
        int curModel = -100;

        try {

            Class inClass = Class.forName("com.vivo.dream.weather.BuildConfig");

            DebugLog.logDebug(TAG, "inClass = " + inClass);

            Field curModelField = inClass.getDeclaredField("CUR_MODEL");
            DebugLog.logDebug(TAG, "cur_sec_level = " + curModelField);

            // For a static field, getInt ignores its object argument, so passing the Class works.
            curModel = curModelField.getInt(inClass);

            DebugLog.logDebug(TAG, "CUR_MODEL = " + curModel);

        } catch (ClassNotFoundException exception) {

            DebugLog.logWarn(TAG, exception.getMessage());

        } catch (NoSuchFieldException exception) {

            DebugLog.logWarn(TAG, exception.getMessage());

        } catch (IllegalAccessException exception) {

            DebugLog.logWarn(TAG, exception.getMessage());

        } catch(NullPointerException exception) {

            DebugLog.logDebug(TAG, exception.getMessage());

        } catch(Exception e){

            DebugLog.logDebug(TAG, "getCurModel exception ："+e.getMessage());
        }

        return  curModel ;
    }
}
