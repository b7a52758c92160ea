// Stand-in for the system's exception-policy service: it writes each recorded event to the log.
package vivo.app.epm;

import android.content.ContentValues;
import android.util.Log;

public class ExceptionPolicyManager {
    private static final ExceptionPolicyManager sInstance = new ExceptionPolicyManager();

    public static ExceptionPolicyManager getInstance() {
        return sInstance;
    }

    public void recordEvent(int eventId, long time, ContentValues values) {
        Log.i("ExceptionPolicyManager", "eventId=" + eventId + " values=" + values);
    }
}
