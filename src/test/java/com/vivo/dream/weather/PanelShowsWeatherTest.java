package com.vivo.dream.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the panel shows the weather app's data. */
@RunWith(RobolectricTestRunner.class)
public class PanelShowsWeatherTest extends WidgetTestSupport {

    @Test
    public void panelShowsTheWeatherFile() throws Exception {
        installWeatherApp(4000);
        writeWeather("city.city=Shenzhen", "city.condition=Light rain", "city.temp=-12",
                "city.pressure=8", "city.humidity=15", "city.direction=NE", "city.icon=5");
        attachPanel();

        assertEquals("Shenzhen", text(R.id.city_front));
        assertEquals("Rain", text(R.id.weather_front));
        assertEquals("8~15℃", text(R.id.temp_low_high_front));
        assertEquals("NE wind", text(R.id.wind_front));
        assertEquals(R.drawable.number_f, art(R.id.degree_sign_front));
        assertEquals(R.drawable.number_1, art(R.id.degree_left_front));
        assertEquals(R.drawable.number_2, art(R.id.degree_right_front));
        assertEquals(R.drawable.weather_icon_lightrain, art(R.id.weather_icon_front));
    }
}
