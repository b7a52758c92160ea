/*
 * Checks which broadcasts make the attached panel reload the weather file. It also checks how
 * sunrise and sunset times choose day or night art and schedule the alarm for the next switch, and
 * when a location start request goes out. A reload is detected by appending + to the shown city in
 * the file and seeing whether the front text follows. Times are written relative to the current
 * clock, and alarms are read from the shadow AlarmManager.
 */
package com.vivo.dream.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Broadcasts that reload, the day and night switch, and the location start. */
@RunWith(RobolectricTestRunner.class)
public class WeatherReloadTest extends WidgetTestSupport {
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * Appends + to whatever is shown, so every call is a fresh change, and the expected text tells
     * whether this broadcast reloaded.
     */
    private void assertReloadsOn(Intent broadcast, boolean reloads) throws Exception {
        String shown = text(R.id.city_front);
        writeWeather("city.city=" + shown + "+");
        activity.sendBroadcast(broadcast);
        settle();
        assertEquals(broadcast.toString(), reloads ? shown + "+" : shown, text(R.id.city_front));
    }

    @Test
    public void broadcastsReloadTheWeatherWhileAttached() throws Exception {
        writeWeather("city.city=Lhasa");
        attachPanel();
        for (String action : new String[] {"com.vivo.weather.data.change", Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            assertReloadsOn(new Intent(action), true);
        }
        // Package broadcasts count only for the weather app's package; the same action for another
        // package leaves the city unchanged.
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_CHANGED,
                Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_DATA_CLEARED}) {
            assertReloadsOn(new Intent(action, Uri.parse("package:com.vivo.weather")), true);
        }
        assertReloadsOn(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example")), false);

        // Replacing the content view detaches the panel, so broadcasts are ignored. Restoring the
        // host reattaches it and reloads resume.
        ViewGroup host = (ViewGroup) panel.getParent();
        activity.setContentView(new View(activity));
        assertReloadsOn(new Intent("com.vivo.weather.data.change"), false);
        activity.setContentView(host);
        settle();
        assertReloadsOn(new Intent("com.vivo.weather.data.change"), true);
    }

    /** The weather app's form of the time offset ms from now, which drops the milliseconds. */
    private static String at(long offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Reloads, then requires the next alarm to fall within delay of the reload, allowing 1 s early
     * because the written times drop their milliseconds.
     */
    private ShadowAlarmManager.ScheduledAlarm assertNextSwitchIn(long delay, String... lines) throws Exception {
        long before = System.currentTimeMillis();
        reload(lines);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + delay - 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
        return alarm;
    }

    @Test
    public void dayArtUntilSunsetWhenTheScheduledSwitchShowsNightArt() throws Exception {
        installWeatherApp(4000);
        attachPanel();
        // Sunrise 6 h ago and sunset 6 h ahead is daytime: sunny day art shows and the switch is
        // set for sunset.
        String[] day = {"city.city=Lhasa", "city.condition=Sunny", "city.temp=20", "city.icon=0", "city.cityId=101",
                "city.sunriseTime=" + at(-6 * HOUR), "city.sunsetTime=" + at(6 * HOUR)};
        ShadowAlarmManager.ScheduledAlarm alarm = assertNextSwitchIn(6 * HOUR, day);
        assertEquals(R.drawable.weather_icon_sunny, art(R.id.weather_icon_front));

        // Sunset is moved into the past before the alarm fires, so the reload it triggers sees
        // night and shows night art.
        day[5] = "city.sunriseTime=" + at(-13 * HOUR);
        day[6] = "city.sunsetTime=" + at(-HOUR);
        writeWeather(day);
        alarm.operation.send();
        settle();
        assertEquals(R.drawable.weather_icon_sunny_night, art(R.id.weather_icon_front));
    }

    @Test
    public void nextSwitchIsTheComingSunriseAtNightAndADayWithoutTimes() throws Exception {
        attachPanel();
        String sunset = "city.sunsetTime=" + at(14 * HOUR);
        // Sunrise 2 h ahead means it is night now: night art shows and the next switch is that
        // sunrise.
        assertNextSwitchIn(2 * HOUR, "city.city=Lhasa", "city.condition=Sunny", "city.temp=20", "city.background=0",
                "city.sunriseTime=" + at(2 * HOUR), sunset);
        assertEquals(R.drawable.weather_sun_night, art(R.id.weather_icon_front));
        // With both times past, the next switch is tomorrow's sunrise: 24 h after a sunrise 2 h
        // ago, so 22 h. An unparsable sunrise or a missing sunset gives a 24 h wait.
        assertNextSwitchIn(22 * HOUR, "city.city=Lhasa", "city.sunriseTime=" + at(-2 * HOUR),
                "city.sunsetTime=" + at(-HOUR));
        assertNextSwitchIn(24 * HOUR, "city.city=Lhasa", "city.sunriseTime=noon", sunset);
        assertNextSwitchIn(24 * HOUR, "city.city=Lhasa", "city.sunriseTime=" + at(-2 * HOUR));
    }

    private int locationStarts() {
        return packagesSent("com.vivo.weather.startlocation").size();
    }

    @Test
    public void locationStartGoesOutOnceAMinuteWhenUnlockedAndLocationBased() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        writeWeather("lbs=true", "city.city=Lhasa");
        attachPanel();
        // Counts rise in steps of two, so 2 and then 4 mark the first and the second start.
        assertEquals(2, locationStarts());
        // A further activation within the same minute sends nothing.
        panel.onActive(0, 0);
        settle();
        assertEquals(2, locationStarts());

        // After 61 s, a locked keyguard and then lbs=false each still block the start; only the
        // unlocked, location-based activation sends again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        panel.onActive(0, 0);
        settle();
        shadowOf(keyguard).setKeyguardLocked(false);
        writeWeather("lbs=false", "city.city=Lhasa");
        panel.onActive(0, 0);
        settle();
        assertEquals(2, locationStarts());
        writeWeather("lbs=true", "city.city=Lhasa");
        panel.onActive(0, 0);
        settle();
        assertEquals(4, locationStarts());
    }
}
