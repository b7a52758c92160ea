// Stand-in for the SDK of the weather app (package com.vivo.weather, another program). It reads the
// weather app's current state, on each call, from the properties file that the system property
// weather.data names (a sample is stubs/weather.properties): the location-based switch (lbs), the
// source, and the records for the location-based lookup (keys lbs.*) and the chosen city (keys
// city.*). Like the weather app, it announces com.vivo.weather.data.change when started, stopped
// or refreshed.
package com.vivo.weathersdk.api;

import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class WeatherManager {
    private final Context mContext;
    private volatile boolean mStopped;

    public WeatherManager(Context context) {
        mContext = context;
    }

    public boolean isLbs() {
        return Boolean.parseBoolean(load().getProperty("lbs"));
    }

    public int getSource() {
        return toInt(load().getProperty("source"), 0);
    }

    /**
     * The record for the location-based lookup or for the chosen city; null while stopped or when
     * the file has no such record. The second argument is not used here.
     */
    public WeatherData getWeather(boolean lbs, boolean unused) {
        if (mStopped) {
            return null;
        }
        Properties properties = load();
        String prefix = lbs ? "lbs." : "city.";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                return new WeatherData(properties, prefix);
            }
        }
        return null;
    }

    public void start() {
        mStopped = false;
        announceChange();
    }

    public void stop() {
        mStopped = true;
        announceChange();
    }

    public void refresh() {
        announceChange();
    }

    private void announceChange() {
        mContext.sendBroadcast(new Intent("com.vivo.weather.data.change"));
    }

    private static Properties load() {
        Properties properties = new Properties();
        String path = System.getProperty("weather.data");
        if (path != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(path),
                    StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                properties.clear();
            }
        }
        return properties;
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * One record. A missing background or icon reads -1, which the widget maps to its fallback.
     */
    public static class WeatherData {
        private final Properties mProperties;
        private final String mPrefix;

        WeatherData(Properties properties, String prefix) {
            mProperties = properties;
            mPrefix = prefix;
        }

        private String get(String key) {
            return mProperties.getProperty(mPrefix + key);
        }

        public String getCity() {
            return get("city");
        }

        public String getCondition() {
            return get("condition");
        }

        public String getDirection() {
            return get("direction");
        }

        public int getBackground() {
            return toInt(get("background"), -1);
        }

        public String getTemp() {
            return get("temp");
        }

        public String getHumidity() {
            return get("humidity");
        }

        public String getPressure() {
            return get("pressure");
        }

        public String getWind() {
            return get("wind");
        }

        public String getSunriseTime() {
            return today(get("sunriseTime"));
        }

        public String getSunsetTime() {
            return today(get("sunsetTime"));
        }

        /** A bare "HH:mm" is today's time, as the weather app serves it each day. */
        private static String today(String time) {
            return time == null || time.length() != 5 ? time
                    : new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(new Date()) + time;
        }

        public String getCityId() {
            return get("cityId");
        }

        public int getIcon() {
            return toInt(get("icon"), -1);
        }
    }
}
