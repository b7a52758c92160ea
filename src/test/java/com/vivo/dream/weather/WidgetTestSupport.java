package com.vivo.dream.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Shared steps of the widget tests: the weather app's file, the panel in an activity, waiting. */
public abstract class WidgetTestSupport {
    protected Activity activity;
    protected VivoDreamWeatherLayout panel;

    @After
    public void resetStatics() {
        System.clearProperty("weather.data");
        RomConfig.instance = null;
        DebugLog.logEnabled = false;
    }

    /** Writes the weather app's state (lines of stubs/weather.properties) and points the SDK at it. */
    protected static void writeWeather(String... lines) throws IOException {
        File file = File.createTempFile("weather", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("weather.data", file.getPath());
    }

    protected static void installWeatherApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.vivo.weather";
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected VivoDreamWeatherLayout attachPanel() {
        return attachPanel(new FrameLayout(activity));
    }

    /** Inflates the widget layout into host, shown in the activity's window, which attaches it. */
    protected VivoDreamWeatherLayout attachPanel(ViewGroup host) {
        panel = (VivoDreamWeatherLayout) LayoutInflater.from(activity)
                .inflate(R.layout.vivo_dream_weather, host, false);
        host.addView(panel);
        activity.setContentView(host);
        settle();
        return panel;
    }

    /** The weather app changes its data and says so, and the widget reloads. */
    protected void reload(String... lines) throws IOException {
        writeWeather(lines);
        activity.sendBroadcast(new Intent("com.vivo.weather.data.change"));
        settle();
    }

    /** Lets the loader threads finish what is queued, then runs the main looper. */
    protected static void settle() {
        for (int round = 0; round < 3; round++) {
            await(MusicTaskLoader.getInstance()::post);
            await(LocationTaskLoader.getInstance()::post);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(Predicate<Runnable> poster) {
        CountDownLatch latch = new CountDownLatch(1);
        poster.test(latch::countDown);
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The package of each broadcast with this action sent so far, in order. */
    protected List<String> packagesSent(String action) {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()))
                .map(Intent::getPackage).collect(Collectors.toList());
    }

    /** How many times the analytics proxy got this event. */
    protected static long events(String event) {
        return ShadowLog.getLogsForTag("EventTransferProxy").stream()
                .filter(log -> log.msg.contains("event=" + event + " ")).count();
    }

    /** The first line logged under tag, waiting up to five seconds for another thread to log it. */
    protected static String awaitLog(String tag) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            Thread.sleep(10);
        }
        return ShadowLog.getLogsForTag(tag).isEmpty() ? "" : ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    protected String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    protected int art(int id) {
        return shadowOf(panel.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
