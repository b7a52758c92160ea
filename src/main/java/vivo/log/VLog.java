/*
 * Thin wrapper over android.util.Log that prefixes every tag with "_V_", so "FFPM" logs as
 * "_V_FFPM"; each method returns Log's result.
 */
package vivo.log;

import android.util.Log;

public class VLog {

    public static int verbose(String tag, String message) {
        return Log.v(withPrefix(tag), message) ;
    }

    public static int debug(String tag, String message) {
        return Log.d(withPrefix(tag), message) ;
    }

    public static int error(String tag, String message) {
        return Log.e(withPrefix(tag), message) ;
    }

    private static String withPrefix(String tag) {
        return "_V_" + tag;
    }

}
