/*
 * Checks application start-up and the widget provider's add and delete handling: the events it
 * reports, the ids list kept in a global setting keyed by the provider's class name, and
 * WidgetIdUtils' rule for which ids count as new. Most tests call settle() first, so start-up work
 * queued by the application is done before ids are bound or broadcasts sent.
 */
package com.vivo.dream.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.dream.weather.utils.AppWidgetManagerHolder;
import com.vivo.dream.weather.utils.WidgetIdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The application starts, widgets are added and deleted. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest extends WidgetTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Global setting key holding the provider's widget ids as a bracketed list such as [3,5].
     */
    private final String providerName = VivoDreamWeatherApp.class.getName();
    private final ComponentName provider = new ComponentName(app, VivoDreamWeatherApp.class);

    @Test
    public void appStartStoresContextAndStartsTheManagerHolder() {
        assertTrue(app instanceof DreamWeatherApplication);
        assertSame(app, DreamWeatherApplication.getAppContext());
        settle();
        assertSame(AppWidgetManager.getInstance(app), AppWidgetManagerHolder.getManager());
    }

    @Test
    public void addedWidgetIsReportedOnceAndItsIdsStored() {
        settle();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, provider);
        // The same update is sent twice; the second finds id 3 already stored, so only one add
        // event is counted.
        for (int round = 0; round < 2; round++) {
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
            app.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {3}));
            settle();
        }
        assertEquals(1, events("A640|10003"));
        assertTrue(ShadowLog.getLogsForTag("EventTransferProxy").get(0).msg.contains("add_widget_name=Dream weather"));
        assertEquals("[3]", Settings.Global.getString(app.getContentResolver(), providerName));
    }

    @Test
    public void deletedWidgetIsReportedAndTheRemainingIdsStored() {
        settle();
        // Starting from a stored [3,5], deleting id 5 leaves [3] and counts one delete event.
        Settings.Global.putString(app.getContentResolver(), providerName, "[3,5]");
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, provider);
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider);
        app.sendBroadcast(deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        settle();
        assertEquals(1, events("A640|10004"));
        assertEquals("[3]", Settings.Global.getString(app.getContentResolver(), providerName));
    }

    @Test
    public void onlyIdsMissingFromTheStoredListCountAsNew() {
        // With nothing stored, 3 is new. Once [3,5] is saved, a subset is not new, an extra 8 is,
        // and an empty array is not.
        assertTrue(WidgetIdUtils.hasNewWidgetIds(app, providerName, new int[] {3}));
        WidgetIdUtils.saveWidgetIds(app, providerName, new int[] {3, 5});
        assertFalse(WidgetIdUtils.hasNewWidgetIds(app, providerName, new int[] {3}));
        assertTrue(WidgetIdUtils.hasNewWidgetIds(app, providerName, new int[] {3, 5, 8}));
        assertFalse(WidgetIdUtils.hasNewWidgetIds(app, providerName, new int[0]));
    }
}
