/*
 * Builds one exception event as a set of ContentValues and hands it to ExceptionPolicyManager on a
 * background thread. The constructor and each setter check their argument; on failure they log an
 * error and leave the field unset rather than throwing. setReason depends on a subtype already
 * stored by setSubType. submit requires version, level and trouble, then copies the values into a
 * Message for a handler whose HandlerThread is created lazily and shared by every event in the
 * process.
 */
package vivo.app.ffpm;

import android.content.ContentValues;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import vivo.app.epm.ExceptionPolicyManager;
import vivo.log.VLog;

public class FFPMEvent {

    /**
     * Public switch checked in submit after validation, so invalid events still log errors while
     * reporting is off.
     */
    public static boolean enabled = true;

    /**
     * Volatile, so the double-checked creation in submit publishes a fully built handler to other
     * threads.
     */
    private static volatile Handler handler;
    private static volatile HandlerThread handlerThread;

    int eventId;
    /**
     * Keys are only added, by the constructor and setters; a repeated valid setter call replaces
     * the earlier value.
     */
    ContentValues values = new ContentValues();

    /**
     * level must be 1–5 and trouble 0 or 1. Out-of-range values stay unset, which later makes
     * submit drop the event.
     */
    @SuppressWarnings("unused")
    public FFPMEvent(int eventId, String appVersion, int level, int trouble) {

        this.eventId = eventId;

        if (TextUtils.isEmpty(appVersion)) {
            VLog.error("FFPM", "Error. Your app version should not be empty !");
        } else {
            values.put("version", appVersion);
        }

        if (level < 1 || level > 5) {
            VLog.error("FFPM", "Error. Your level param should between 1 to 5!");
        } else {
            values.put("level", level);
        }

        if (trouble < 0 || trouble > 1) {
            VLog.error("FFPM", "Error. Your trouble param value should be 0 or 1!");
        } else {
            values.put("trouble", trouble);
        }

    }

    @SuppressWarnings("unused")
    public FFPMEvent setSubType(String subType) {

        // An empty subtype is skipped without logging.
        if (!TextUtils.isEmpty(subType)) {

            // For eventId 10040 the prefix is "10040_": "10040_2" is stored, while "10040_"
            // (length 6, nothing after the prefix) and "2" are rejected.
            String subTypePrefix = String.valueOf(eventId) + "_";
            if (!subType.startsWith(subTypePrefix)) {
                VLog.error("FFPM", "Error. Your subtype is not starts with " + subTypePrefix);
            } else {

                if (subType.length() != String.valueOf(eventId).length() + 1) {
                    values.put("subtype", subType);
                } else {
                    VLog.error("FFPM", "Error. The length of your subtype is non-compliant.");
                }

            }

        }

        return this;
    }

    @SuppressWarnings("unused")
    public FFPMEvent setExpose(String expose) {

        if (TextUtils.isEmpty(expose)) {
            VLog.error("FFPM", "Error. Your expose param should not be empty !");
        } else {
            values.put("expose", expose);
        }

        return this;
    }

    @SuppressWarnings("unused")
    public FFPMEvent setExpSrc(String expsrc) {

        if (TextUtils.isEmpty(expsrc)) {
            VLog.error("FFPM", "Error. Your expsrc param should not be empty !");
        } else {
            values.put("expsrc", expsrc);
        }

        return this;
    }

    @SuppressWarnings("unused")
    public FFPMEvent setInfoKey(String infokey) {

        if (TextUtils.isEmpty(infokey)) {
            VLog.error("FFPM", "Error. Your infokey param should not be empty !");
        } else {
            values.put("infokey", infokey);
        }

        return this;
    }

    @SuppressWarnings("unused")
    public FFPMEvent setReason(String reason) {

        if (TextUtils.isEmpty(reason)) {
            VLog.error("FFPM", "Error. Your reason param should not be empty !");
        } else {

            // Reads the stored subtype, so setSubType must be called first and must itself have
            // passed validation.
            String subType = values.getAsString("subtype");

            if (TextUtils.isEmpty(subType)) {
                VLog.error("FFPM", "Error. You should call setSubType before calling setReason.");
            } else {

                String reasonPrefix = subType + "_";
                if (!reason.startsWith(reasonPrefix)) {
                    VLog.error("FFPM", "Error. Your reason is not starts with " + reasonPrefix + ".");
                } else {

                    // With subtype "10040_2", "10040_2_1" is kept; "10040_2_" matches the prefix
                    // but equals its length, so it is rejected.
                    if (reason.length() != subType.length() + 1) {
                        values.put("reason", reason);
                    } else {
                        VLog.error("FFPM", "Error. The length of your reason is non-compliant.");
                    }

                }

            }

        }

        return this;
    }

    @SuppressWarnings("unused")
    public void submit() {

        // Subtype, reason, expose, expsrc and infokey are optional here; only the constructor's
        // three fields stop an event.
        if (values.get("level") == null) {
            VLog.error("FFPM", "ErrorState. You may have forgotten to call the setLevel method!");
            return;
        }

        if (values.get("trouble") == null) {
            VLog.error("FFPM", "ErrorState. You may have forgotten to call the setTrouble method!");
            return;
        }

        if (TextUtils.isEmpty(values.getAsString("version"))) {
            VLog.error("FFPM", "ErrorState. You may have forgotten to call the setAppVersion method!");
            return;
        }

        if (!enabled) {
            return;
        }

        // Below API 28, events are dropped silently.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        if (handler == null) {
            synchronized (FFPMEvent.class) {
                if (handler == null) {

                    handlerThread = new HandlerThread("FFPMThread");
                    handlerThread.start();

                    Looper looper = handlerThread.getLooper();

                    // Returns without setting handler, so the next submit starts another thread
                    // and tries again.
                    if (looper == null) {
                        VLog.error("FFPM", "ErrorState. Can not get Looper!");
                        return;
                    }

                    handler = new EventHandler(looper);

                }
            }
        }

        Message message = handler.obtainMessage();
        message.arg1 = eventId;
        // A copy, so changes made to this builder after submit do not alter the queued event.
        message.obj = new ContentValues(values);

        handler.sendMessage(message);

    }

    private static class EventHandler extends Handler {

        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // Runs on FFPMThread; the timestamp is taken when the message is handled, not when
                // submit was called.
                ExceptionPolicyManager.getInstance().recordEvent(message.arg1, System.currentTimeMillis(), (ContentValues) message.obj);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // Catching Throwable keeps a failure in recordEvent from propagating out of
                // handleMessage on the shared thread.
                e.printStackTrace();
            }
        }

    }

}
