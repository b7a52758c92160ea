// Stand-in for the analytics proxy: it writes each event to the log and sends nothing.
package com.vivo.vcode.transbaseproxy;

import android.util.Log;

import java.util.Map;

public class EventTransferProxy {
    public static void singleEvent(String module, String event, long startTime, long duration,
            Map<String, String> params) {
        Log.i("EventTransferProxy", "module=" + module + " event=" + event + " params=" + params);
    }
}
