/*
 * Checks what the attached panel shows for given weather file contents: text fields, temperature
 * digit images, weather icons, and the fallbacks for missing or out-of-range data. Each test
 * writes or reloads the file, then reads views back through text() and art(). One test changes the
 * default locale, so the locale is captured when the instance is built and restored after each
 * test.
 */
package com.vivo.dream.weather;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The panel shows the weather app's data, and the rules it is shown by. */
@RunWith(RobolectricTestRunner.class)
public class PanelShowsWeatherTest extends WidgetTestSupport {
    /**
     * Captured when the instance is built, before the test body runs, so restoreLocale puts back
     * whatever locale the test started with.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    /**
     * Image resources of the sign, tens and units slots, from left to right.
     */
    private void assertDigits(int sign, int left, int right) {
        assertEquals(sign, art(R.id.degree_sign_front));
        assertEquals(left, art(R.id.degree_left_front));
        assertEquals(right, art(R.id.degree_right_front));
    }

    @Test
    public void panelShowsTheWeatherFile() throws Exception {
        installWeatherApp(4000);
        // Pressure and humidity become the 8~15℃ range, and icon 5 gives light-rain art. The
        // condition text shows as Rain, and -12 fills the three slots with minus, 1 and 2.
        writeWeather("city.city=Shenzhen", "city.condition=Light rain", "city.temp=-12",
                "city.pressure=8", "city.humidity=15", "city.direction=NE", "city.icon=5");
        attachPanel();

        assertEquals("Shenzhen", text(R.id.city_front));
        assertEquals("Rain", text(R.id.weather_front));
        assertEquals("8~15℃", text(R.id.temp_low_high_front));
        assertEquals("NE wind", text(R.id.wind_front));
        assertDigits(R.drawable.number_f, R.drawable.number_1, R.drawable.number_2);
        assertEquals(R.drawable.number_d, art(R.id.degree_front));
        assertEquals(R.drawable.weather_icon_lightrain, art(R.id.weather_icon_front));
        assertEquals(new DateHelper(activity).formatDate(), text(R.id.date_front));
    }

    @Test
    public void temperatureDigitsBelowZeroAndWithOneOrTwoDigits() throws Exception {
        attachPanel();
        // A single digit below zero moves the minus into the tens slot and leaves the sign slot
        // empty. A positive single digit leaves both upper slots empty.
        reload("city.city=Lhasa", "city.temp=-7");
        assertDigits(R.drawable.empty, R.drawable.number_f, R.drawable.number_7);
        reload("city.city=Lhasa", "city.temp=5");
        assertDigits(R.drawable.empty, R.drawable.empty, R.drawable.number_5);
        reload("city.city=Lhasa", "city.temp=25");
        assertDigits(R.drawable.empty, R.drawable.number_2, R.drawable.number_5);
    }

    @Test
    public void locatedSourceShowsRoundedFahrenheitAsText() throws Exception {
        // With source=1 values are shown in Fahrenheit: 26 becomes 78.8, shown as 79; -18 becomes
        // -0.4, shown as 0; 37 becomes 98.6, shown as 99. The text view takes the place of the
        // digit images.
        writeWeather("source=1", "city.city=Lhasa", "city.temp=26", "city.pressure=-18", "city.humidity=37");
        attachPanel();
        assertEquals("0~99℉", text(R.id.temp_low_high_front));
        assertEquals("79℉", text(R.id.degree_localised_front));
        assertEquals(View.GONE, panel.findViewById(R.id.degree_right_front).getVisibility());
    }

    @Test
    public void missingDataShowsDefaultsAndArtOutOfRangeFallsBack() throws Exception {
        // An empty file shows the defaults, with art from the weather_ set. After
        // installWeatherApp(4000), art comes from the weather_icon_ set, and icon 99 falls back to
        // cloudy.
        attachPanel();
        assertEquals("No city", text(R.id.city_front));
        assertEquals("No data", text(R.id.weather_front));
        assertEquals("", text(R.id.temp_low_high_front));
        assertEquals("No wind", text(R.id.wind_front));
        assertEquals(R.drawable.empty, art(R.id.degree_front));
        assertEquals(R.drawable.weather_cloudy, art(R.id.weather_icon_front));

        installWeatherApp(4000);
        reload("city.city=Lhasa", "city.condition=Sunny", "city.temp=20", "city.icon=99");
        assertEquals(R.drawable.weather_icon_cloudy, art(R.id.weather_icon_front));
    }

    @Test
    public void locationLookupWithoutCityFallsBackToTheChosenCity() throws Exception {
        // The location entry has a temperature but no city, so the chosen city and its 12 are
        // shown, not 30.
        writeWeather("lbs=true", "lbs.temp=30", "city.city=Lhasa", "city.temp=12");
        attachPanel();
        assertEquals("Lhasa", text(R.id.city_front));
        assertDigits(R.drawable.empty, R.drawable.number_1, R.drawable.number_2);
    }

    @Test
    public void languageDecidesTemperatureTextAndWindWording() throws Exception {
        writeWeather("city.city=Lhasa", "city.temp=26", "city.direction=NE");
        Locale.setDefault(new Locale("bn"));
        attachPanel();
        // The expected text is formatted with the same locale, so it matches whatever digits bn
        // uses, and the digit images are hidden.
        assertEquals(String.format(Locale.getDefault(), "%d", 26) + "℃", text(R.id.degree_localised_front));
        assertEquals(View.GONE, panel.findViewById(R.id.degree_right_front).getVisibility());
        // pt-BR puts wind before the direction with a space; Japanese puts it after the direction
        // with no space.
        Locale.setDefault(new Locale("pt", "BR"));
        attachPanel();
        assertEquals("wind NE", text(R.id.wind_front));
        Locale.setDefault(Locale.JAPAN);
        attachPanel();
        assertEquals("NEwind", text(R.id.wind_front));
    }

    @Test
    public void unchangedWeatherOnTheSameDayIsNotShownAgain() throws Exception {
        writeWeather("city.city=Lhasa", "city.temp=26");
        ((TextView) attachPanel().findViewById(R.id.city_front)).setText("");
        reload("city.city=Lhasa", "city.temp=26");
        assertEquals("", text(R.id.city_front));
        reload("city.city=Lhasa", "city.temp=27");
        assertEquals("Lhasa", text(R.id.city_front));
    }
}
