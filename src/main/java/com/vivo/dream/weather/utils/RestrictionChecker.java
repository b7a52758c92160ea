/*
 * Reads the build model once at class load; only 0 counts as restricted.
 */
package com.vivo.dream.weather.utils;

public class RestrictionChecker {

    private static final int curModel = BuildModelReader.readCurModel();

    public static boolean isRestrictedModel() {

        return curModel == 0;

    }
}
