package com.vivo.dream.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Plays the launcher that hosts the widget, and the device around it: places the widget, shows its
 * panel on an active page, prints what the panel shows and saves a picture to target/launcher.png.
 * -Dweather.data=FILE names the weather app's state (stubs/weather.properties by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {

    @Test
    public void showWidget() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String weatherFile = System.getProperty("weather.data", "stubs/weather.properties");
        System.setProperty("weather.data", weatherFile);

        // The device has the weather app, at the version the weather file gives.
        Properties weather = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(weatherFile), StandardCharsets.UTF_8)) {
            weather.load(reader);
        }
        if (weather.getProperty("versionCode") != null) {
            WidgetTestSupport.installWeatherApp(Integer.parseInt(weather.getProperty("versionCode").trim()));
        }

        // The widget is placed: an id is bound to the provider, which gets APPWIDGET_UPDATE.
        ComponentName provider = new ComponentName(app, VivoDreamWeatherApp.class);
        int widgetId = 1;
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.setComponent(provider);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
        app.sendBroadcast(update);

        // The provider's initialLayout goes into the launcher's window, and its page shows.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        XmlResourceParser info = receiver.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.getEventType() != XmlResourceParser.START_TAG) {
            info.next();
        }
        int initialLayout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        View panel = LayoutInflater.from(launcher).inflate(initialLayout,
                (ViewGroup) launcher.findViewById(android.R.id.content), false);
        launcher.setContentView(panel, panel.getLayoutParams());
        ((VivoDreamWeatherLayout) panel).onActive(0, 0);

        // The widget's loader threads and the main looper run until the panel is filled.
        WidgetTestSupport.settle();

        System.out.println("Weather panel (" + weatherFile + "):");
        System.out.println("  city:        " + text(panel, R.id.city_front));
        System.out.println("  condition:   " + text(panel, R.id.weather_front));
        View localised = panel.findViewById(R.id.degree_localised_front);
        System.out.println("  temperature: " + (localised.getVisibility() == View.VISIBLE
                ? text(panel, R.id.degree_localised_front) : temperatureDigits(panel, app)));
        System.out.println("  range:       " + text(panel, R.id.temp_low_high_front));
        System.out.println("  wind:        " + text(panel, R.id.wind_front));
        System.out.println("  date:        " + text(panel, R.id.date_front));

        View window = launcher.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the launcher window: target/launcher.png");
    }

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    /** The digit images that show the temperature, read back: number_f is the minus sign, number_d the degree mark. */
    private static String temperatureDigits(View panel, Context app) {
        StringBuilder digits = new StringBuilder();
        for (int id : new int[] {R.id.degree_sign_front, R.id.degree_left_front, R.id.degree_right_front, R.id.degree_front}) {
            View view = panel.findViewById(id);
            String art = view.getBackground() == null ? "empty"
                    : app.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
            digits.append(art.equals("number_f") ? "-" : art.equals("number_d") ? "°" : art.replace("number_", "").replace("empty", ""));
        }
        return digits.toString();
    }
}
