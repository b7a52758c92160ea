/*
 * Sends broadcasts to the app's event receiver and reads Robolectric's captured log to see which
 * events are forwarded and which are dropped. It also checks how FFPMEvent filters its fields, how
 * DebugLog is gated, how ReflectUtils reads system properties, and how RomConfig parses the ROM
 * properties. Each broadcast is followed by settle(), so the receiver's work is done before any
 * log is read. The static switches FFPMEvent.enabled and DebugLog.logEnabled, and the cached
 * RomConfig.instance, are set directly by the tests.
 */
package com.vivo.dream.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

import vivo.app.ffpm.FFPMEvent;

/** The event receiver, FFPM events, logging and ROM settings. */
@RunWith(RobolectricTestRunner.class)
public class EventReportingTest extends WidgetTestSupport {
    /**
     * Value the receiver expects in the check_from extra; the tests send "elsewhere" to show that
     * any other source is ignored.
     */
    private static final String FROM_WIDGET = "check_from.value.com.vivo.dream.weather";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Limits the broadcast to this app's package so only its own receiver gets it, then settles so
     * the receiver's work ends before assertions read the log.
     */
    private void sendEvent(String action, String checkFrom, int event) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("check_from", checkFrom).putExtra("event", event));
        settle();
    }

    @Test
    public void receiverRoutesKnownEventsFromTheWidgetAndDropsTheRest() throws Exception {
        // None of the next three reaches EventTransferProxy: one has the wrong source, one is vcd
        // event 1002, and one is event 2 sent on the ffpm action.
        sendEvent("com.vivo.dream.weather.vcd", "elsewhere", 1);
        sendEvent("com.vivo.dream.weather.vcd", FROM_WIDGET, 1002);
        sendEvent("com.vivo.dream.weather.ffpm", FROM_WIDGET, 2);
        assertTrue(ShadowLog.getLogsForTag("EventTransferProxy").isEmpty());
        // On the vcd action, events 1 and 2 map to A640|10001 and A640|10002, each counted once.
        sendEvent("com.vivo.dream.weather.vcd", FROM_WIDGET, 1);
        sendEvent("com.vivo.dream.weather.vcd", FROM_WIDGET, 2);
        assertEquals(1, events("A640|10001"));
        assertEquals(1, events("A640|10002"));

        // The ffpm action also checks the source, so the first call is dropped and only the second
        // records event 10040, stamped with the app's version code; the size check confirms a
        // single entry.
        sendEvent("com.vivo.dream.weather.ffpm", "elsewhere", 1002);
        sendEvent("com.vivo.dream.weather.ffpm", FROM_WIDGET, 1002);
        String recorded = awaitLog("ExceptionPolicyManager");
        assertTrue(recorded, recorded.startsWith("eventId=10040 "));
        assertTrue(recorded, recorded.contains("version=" + BuildConfig.VERSION_CODE));
        assertEquals(1, ShadowLog.getLogsForTag("ExceptionPolicyManager").size());
    }

    @Test
    public void ffpmEventKeepsValidFieldsAndDropsEventsMissingRequiredOnes() throws Exception {
        // The recorded fields of the last event show the argument order: event id, version, level,
        // trouble. The first three calls carry an empty version, level 0 and trouble 2, and the
        // fourth is submitted while enabled is false.
        new FFPMEvent(10040, "", 1, 1).submit();
        new FFPMEvent(10040, "9", 0, 1).submit();
        new FFPMEvent(10040, "9", 1, 2).submit();
        FFPMEvent.enabled = false;
        new FFPMEvent(10040, "9", 1, 1).submit();
        FFPMEvent.enabled = true;
        // Only subtype 10040_1 and the info key survive this chain. 10041_1 names another event id
        // and 10040_ ends at the underscore. 10040_1_1 comes before any subtype is set, 10040_2_1
        // does not extend 10040_1, 10040_1_ ends at the underscore, and the empty expose is left
        // out.
        new FFPMEvent(10040, "9", 5, 0)
                .setSubType("10041_1")
                .setReason("10040_1_1")
                .setSubType("10040_")
                .setSubType("10040_1")
                .setReason("10040_2_1")
                .setReason("10040_1_")
                .setExpose("")
                .setInfoKey("key")
                .submit();
        String recorded = awaitLog("ExceptionPolicyManager");
        assertTrue(recorded, recorded.startsWith("eventId=10040 "));
        for (String field : new String[] {"version=9", "level=5", "trouble=0", "subtype=10040_1", "infokey=key"}) {
            assertTrue(recorded, recorded.contains(field));
        }
        assertFalse(recorded, recorded.contains("reason="));
        assertFalse(recorded, recorded.contains("expose="));
    }

    @Test
    public void debugLogWritesThroughVLogOnlyWhenEnabled() {
        // Nothing is logged while logEnabled is false, so only the next two calls count. Entries
        // go under the tag with a _V_ prefix, debug text gets a dwtest: prefix, and logWarn is
        // recorded at ERROR level.
        DebugLog.logDebug("Tag", "hidden");
        DebugLog.logEnabled = true;
        DebugLog.logDebug("Tag", "shown");
        DebugLog.logWarn("Tag", "warned");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("_V_Tag");
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("dwtest:shown", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);

        // The value yes reads as boolean true. An unset property returns an empty string, not the
        // default passed in.
        ShadowSystemProperties.override("persist.sys.log.ctrl", "yes");
        assertTrue(ReflectUtils.getSystemPropertyBoolean("persist.sys.log.ctrl", false));
        assertEquals("yes", ReflectUtils.getSystemPropertyOrDefault("persist.sys.log.ctrl", "no"));
        assertEquals("", ReflectUtils.getSystemPropertyOrDefault("persist.sys.unset", "no"));
    }

    private static void assertRom(String version, String uninstall, boolean supported, boolean modern,
            boolean uninstallable) {
        ShadowSystemProperties.override("ro.vivo.rom.version", version);
        ShadowSystemProperties.override("ro.vivo.uninstall", uninstall);
        // The cached singleton is cleared after the overrides; otherwise getInstance would return
        // a config built from the earlier values.
        RomConfig.instance = null;
        assertEquals(version, supported, RomConfig.getInstance().isRomSupported());
        assertEquals(version, modern, RomConfig.getInstance().isRomModern());
        assertEquals(uninstall, uninstallable, RomConfig.getInstance().isUninstallable());
    }

    @Test
    public void romConfigReadsVersionPrefixesAndOnlyAnExactYes() {
        // Read row by row: an empty version or rom_2.5 is unsupported; 3.5 is supported but not
        // modern; 4.0 and the two-digit 13.0 are modern. Only lowercase yes makes the app
        // uninstallable.
        assertRom("", "", false, false, false);
        assertRom("rom_2.5", "Yes", false, false, false);
        assertRom("rom_3.5", "yes", true, false, true);
        assertRom("rom_4.0", "no", true, true, false);
        assertRom("rom_13.0", "no", true, true, false);
    }
}
