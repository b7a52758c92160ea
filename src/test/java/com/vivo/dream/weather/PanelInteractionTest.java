/*
 * Drives the attached weather panel the way a launcher would: onActive and onInactive calls, the
 * refresh button, taps on the front label and vertical swipes, with the weather file rewritten
 * between steps. Running the main looper one task at a time lets startCrossfade stop while the
 * front and back faces still differ, so tests can look at the mid-fade state before main.idle()
 * finishes it. Started activities are read from the shadow activity, sent broadcasts from
 * packagesSent, and launch outcomes from the captured log.
 */
package com.vivo.dream.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.List;

/** The launcher's activity calls, the refresh button, taps and swipes. */
@RunWith(RobolectricTestRunner.class)
public class PanelInteractionTest extends WidgetTestSupport {
    /**
     * Shadow of the main looper; it runs queued tasks one at a time or all at once.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /** The weather app's data changes while the panel is active; runs until the crossfade is under way. */
    private void startCrossfade(String city) throws Exception {
        writeWeather("city.city=" + city);
        activity.sendBroadcast(new Intent("com.vivo.weather.data.change"));
        // Polls up to 500 rounds. Each round runs one queued main-looper task, or sleeps 10 ms
        // when none is queued so work on other threads can post. It stops once the back face shows
        // the new city, after roughly 5 s of sleeping at most.
        for (int i = 0; i < 500 && !city.equals(text(R.id.city_back)); i++) {
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
        // The back face holds the new city while the front still shows the old one, which is where
        // the crossfade starts.
        assertEquals(city, text(R.id.city_back));
    }

    private List<String> refreshRequests() {
        return packagesSent("com.vivo.weather.update.ALARM_ALERT");
    }

    private void swipe(float fromY, float toY) {
        // Builds a down, a move to the midpoint and an up, 10 ms apart at x 50, then settles so
        // any reload the gesture triggers has finished.
        long down = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        settle();
    }

    @Test
    public void activeCrossfadesOver600msAndInactiveUpdatesAtOnce() throws Exception {
        writeWeather("city.city=Lhasa");
        attachPanel();
        panel.onActive(0, 0);
        startCrossfade("Xian");
        long fadeStart = SystemClock.uptimeMillis();
        // Until the looper runs the fade, the front still shows the old city. main.idle() then
        // runs it to the end: the back label is transparent and the uptime clock has moved at
        // least 600 ms.
        assertEquals("Lhasa", text(R.id.city_front));
        main.idle();
        assertEquals("Xian", text(R.id.city_front));
        assertEquals(0f, panel.findViewById(R.id.label_back).getAlpha(), 0f);
        assertTrue(SystemClock.uptimeMillis() - fadeStart >= 600);

        // Once the panel is inactive, a reload replaces the front text at once, with no 600 ms
        // fade.
        panel.onInactive(0);
        long updateStart = SystemClock.uptimeMillis();
        reload("city.city=Harbin");
        assertEquals("Harbin", text(R.id.city_front));
        assertTrue(SystemClock.uptimeMillis() - updateStart < 600);
    }

    @Test
    public void refreshAsksTheWeatherAppAndSpinsIgnoringClicksMeanwhile() throws Exception {
        writeWeather("city.city=Lhasa");
        View refresh = attachPanel().findViewById(R.id.refresh);
        refresh.performClick();
        // The second click arrives while the first spin is still running and adds no requests.
        refresh.performClick();
        // One request a package; the recorded intent is the shared one, left targeting com.vivo.weather.
        assertEquals(List.of("com.vivo.weather", "com.vivo.weather"), refreshRequests());
        main.idle();
        // After idle the button has turned two full rotations, 720 degrees.
        assertEquals(720f, refresh.getRotation(), 0f);

        startCrossfade("Xian");
        // A click during the crossfade sends nothing. Once idle has finished the fade, a click
        // sends again, adding two entries.
        refresh.performClick();
        assertEquals(2, refreshRequests().size());
        main.idle();
        refresh.performClick();
        assertEquals(4, refreshRequests().size());
    }

    @Test
    public void tapOpensTheWeatherAppAndReportsTheOutcome() throws Exception {
        writeWeather("lbs=true", "city.city=Lhasa");
        View front = attachPanel().findViewById(R.id.label_front);
        // With lbs=true the launch carries launcher_from 1; without lbs it carries 2. Each of the
        // two taps counts one A640|10002 event.
        front.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.vivo.weather", "com.vivo.weather.LauncherSkipActivity"), started.getComponent());
        assertEquals(1, started.getIntExtra("launcher_from", 0));
        writeWeather("city.city=Lhasa");
        front.performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("launcher_from", 0));
        settle();
        assertEquals(2, events("A640|10002"));

        // checkActivities(true) makes startActivity fail when no activity resolves the intent. The
        // third tap's launch therefore fails and records event 10040 with reason 10040_2_1.
        shadowOf(activity.getApplication()).checkActivities(true);
        front.performClick();
        settle();
        String recorded = awaitLog("ExceptionPolicyManager");
        assertTrue(recorded, recorded.startsWith("eventId=10040 "));
        assertTrue(recorded, recorded.contains("reason=10040_2_1"));
    }

    @Test
    public void tapWithoutTheWeatherAppOffersTheBundledInstall() throws Exception {
        // With uninstall set to yes and the weather app absent, the tap shows the placeholder city
        // and a dialog. Accepting it counts A640|10001 and opens the bundled APK as a package
        // archive.
        ShadowSystemProperties.override("ro.vivo.uninstall", "yes");
        writeWeather("city.city=Lhasa");
        attachPanel().findViewById(R.id.label_front).performClick();
        assertEquals("No weather app", text(R.id.city_front));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The weather app is not installed. Install it now?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, events("A640|10001"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(WeatherWidget.BBK_WEATHER_INSTALL_APK)), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void flingDownStartsAndFlingUpStopsTheWeatherManager() throws Exception {
        writeWeather("city.city=Lhasa");
        attachPanel();
        // The first swipe, from y 120 up to 20, stops reloads, so Xian is not shown. The reverse
        // swipe starts them again and the data written meanwhile appears.
        swipe(120, 20);
        reload("city.city=Xian");
        assertEquals("Lhasa", text(R.id.city_front));
        swipe(20, 120);
        assertEquals("Xian", text(R.id.city_front));
    }

    @Test
    public void swipesDoNothingDuringTheCrossfadeOrOnNewRoms() throws Exception {
        writeWeather("city.city=Lhasa");
        attachPanel();
        startCrossfade("Xian");
        // A swipe during the crossfade is ignored, so reloads keep running and Harbin appears.
        swipe(120, 20);
        main.idle();
        reload("city.city=Harbin");
        assertEquals("Harbin", text(R.id.city_front));

        // With ROM version rom_3.0 the same upward swipe also leaves reloads running. The cached
        // RomConfig is cleared so the new version is read.
        ShadowSystemProperties.override("ro.vivo.rom.version", "rom_3.0");
        RomConfig.instance = null;
        swipe(120, 20);
        reload("city.city=Lhasa");
        assertEquals("Lhasa", text(R.id.city_front));
    }

    @Test
    public void longVerticalScrollKeepsTheGestureFromTheParent() throws Exception {
        // Set once the panel has ever asked its parent not to intercept touches.
        boolean[] disallowed = {false};
        attachPanel(new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed[0] |= disallow;
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        });
        long down = SystemClock.uptimeMillis();
        // A 10 px move over 200 ms does not claim the gesture; moving on to 60 px from the down
        // point does.
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, 50, 30, 0));
        assertFalse(disallowed[0]);
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, 50, 80, 0));
        assertTrue(disallowed[0]);
    }
}
