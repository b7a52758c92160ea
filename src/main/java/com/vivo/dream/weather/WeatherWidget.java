/*
 * Loads current weather from a WeatherManager on a shared background thread, fills gaps with
 * placeholder values and hands a copy to a listener on the thread that built the widget. The core
 * path is mUpdateTask: it runs refreshWeather on the MusicTaskLoader thread, which changes the
 * shared mWeatherInfo, then sends a copy through mUiHandler to the WeatherUpdateListener. Each
 * refresh also sets an RTC alarm for the next sunrise or sunset. The registered receiver reruns
 * the task when that alarm fires, when the time, date or weather data change, or when a weather
 * package changes. The public methods forward start, stop and refresh to the manager, throttle
 * location requests, and launch the weather app or offer to install a bundled copy.
 */
package com.vivo.dream.weather;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.vivo.weathersdk.api.WeatherManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherWidget {
    private static final String TAG = "WeatherWidget";
    private static final String VIVO_ACTION = "com.vivo.dream.weather.vcd";
    /**
     * Sent as the check_from extra on both outgoing event broadcasts.
     */
    private static final String VIVO_ACTION_VALUE = "check_from.value.com.vivo.dream.weather";

    /**
     * Explicit component started by launchWeatherApp; WEATHER_PACKAGE is also the package whose
     * presence refreshWeather checks.
     */
    private static final String WEATHER_CLASS = "com.vivo.weather.LauncherSkipActivity";
    private static final String WEATHER_PACKAGE = "com.vivo.weather";

    /**
     * Called from mUiHandler, so on the thread that created this widget, and always with a fresh
     * copy rather than the working record.
     */
    public static interface WeatherUpdateListener {
        void onWeatherUpdate(WeatherInfo weatherInfo);
    }

    /**
     * Elapsed-realtime stamp of the last start-location broadcast. It is static, so every widget
     * in the process shares the 60-second throttle in mStartLocationTask; it starts at 0.
     */
    private static long sLocationLastTime;

    private Context mContext = null;

    private HandlerThread mHandlerThread = null;

    private Handler mHandler = null;

    private static final String WEATHER_APP_OLD = "com.vivo.weather";

    /**
     * Package file on the system partition that installBundledApp opens with a view intent.
     */
    public static final String BBK_WEATHER_INSTALL_APK = "/system/custom/app/BBKWeather/BBKWeather.apk";

    private WeatherManagerHolder mWeatherManagerHolder;
    /**
     * Working record, written only inside refreshWeather on the MusicTaskLoader thread. The
     * listener gets copies, never this object, and refreshWeather may swap in a fresh instance
     * when the weather package is missing.
     */
    private WeatherInfo mWeatherInfo = null;
    private WeatherUpdateListener mListener;
    private String mNoNetwork = null;
    /**
     * Caller-supplied placeholders: fillDefaults uses the city and condition, and refreshWeather
     * uses mCityFallback when the weather package is absent.
     */
    private String mDefaultCondition = null;
    private String mDefaultCity = null;
    private String mCityFallback = null;
    /**
     * Dialog texts loaded once by initStrings for showInstallDialog; they stay null if the context
     * was null.
     */
    private String mTipsTitle = null;
    private String mInstallMessage = null;
    private String mInstallButton = null;
    private String mCancelButton = null;
    /**
     * Guards registerReceivers and unregisterReceivers, so the two registrations are made once and
     * are undone only after they were made.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Field initializers, including mUiHandler and mUpdateTask, run before this body, so
     * restartUpdateTask can already post the first refresh. mUiHandler binds to the Looper of the
     * constructing thread, so that thread must have one, as the main thread does; otherwise the
     * Handler constructor throws.
     */
    public WeatherWidget(Context context, int tag, WeatherUpdateListener listener,
            String noNetwork, String defaultCity, String defaultCondition, String cityFallback) {
        DebugLog.logDebug(TAG, "create WeatherWidget..");
        mContext = context;
        mWeatherManagerHolder = new WeatherManagerHolder(mContext);

        // Needs mContext, so it must follow the assignment above.
        initStrings();

        mListener = listener;
        mDefaultCondition = defaultCondition;
        mDefaultCity = defaultCity;
        mNoNetwork = noNetwork;
        mCityFallback = cityFallback;

        // Gives the first refreshWeather run a record to fill.
        mWeatherInfo = new WeatherInfo();

        // Queues the first refresh. The result reaches the listener through mUiHandler on this
        // same thread, so never before the constructor returns.
        restartUpdateTask();
    }

    private void initStrings() {
        if (mContext != null) {
            Resources resources = mContext.getResources();
            mTipsTitle = resources.getString(R.string.tips);
            mInstallMessage = resources.getString(R.string.install_message);
            mInstallButton = resources.getString(R.string.install);
            mCancelButton = resources.getString(R.string.cancel);
        }
    }

    // Time until the next day/night switch; also marks the info as night or day
    private long computeUpdateDelay(WeatherInfo info) {
        // One-day default, returned when either time is missing or unparsable or when the
        // computation throws.
        long diffTime = 24 * 60 * 60 * 1000;
        if (null == info.getSunriseTime() || null == info.getSunsetTime()) {
            return diffTime;
        }
        try {
            Date dateSunrise = parseDate(info.getSunriseTime());
            Date dateSunset = parseDate(info.getSunsetTime());
            Date dateCurrent = new Date();
            if (dateSunrise == null || dateSunset == null || dateCurrent == null) {
                return diffTime;
            }
            long timeSunrise = dateSunrise.getTime();
            long timeSunset = dateSunset.getTime();
            long timeCurrent = dateCurrent.getTime();

            // Only a time strictly between sunrise and sunset counts as day; the exact sunrise or
            // sunset instant counts as night.
            boolean fromSunriseToSunset = timeSunrise < timeCurrent
                    && timeCurrent < timeSunset;

            // Example: sunrise 06:00, sunset 18:00 and now 12:00 give day and a delay of 6 h until
            // sunset.
            if (fromSunriseToSunset) {
                info.setNightUpdate(false);
                diffTime = timeSunset - timeCurrent;
            } else {
                info.setNightUpdate(true);
                // After sunset the next switch is sunrise one day later: with sunrise 06:00 and
                // now 20:00, the delay is 06:00 + 24 h - 20:00 = 10 h.
                if (timeCurrent >= timeSunset) {
                    diffTime = timeSunrise + 24 * 60 * 60 * 1000
                            - timeCurrent;
                } else if (timeCurrent > timeSunrise) {
                    diffTime = 24 * 60 * 60 * 1000;
                } else {
                    // Before sunrise the delay runs to sunrise itself, for example 2 h at 04:00.
                    diffTime = timeSunrise - timeCurrent;
                }
            }
            DebugLog.logIfModel(TAG, "diffTime  = " + diffTime);
            // Taking the absolute value and then the 1000 ms floor keeps the alarm in the future:
            // -5000 ms becomes 5000 ms, and 300 ms becomes 1000 ms.
            diffTime = Math.abs(diffTime);
            return diffTime < 1000 ? 1000 : diffTime;
        } catch (Exception e) {
            return diffTime;
        }
    }

    /**
     * Tries a pattern with seconds, then one without, and returns null when both fail, which
     * computeUpdateDelay treats as missing data. The formatters use the default time zone, and the
     * receiver reruns the task on a time-zone change, so the next parse uses the new zone.
     */
    private Date parseDate(String date) {
        DebugLog.logIfModel(TAG, "dateString = " + date);
        Date dateParse = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            dateParse = sdf.parse(date);
        } catch (ParseException e1) {
            try {
                SimpleDateFormat sdf2 = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm");
                dateParse = sdf2.parse(date);
            } catch (ParseException e2) {
                DebugLog.logDebug(TAG, "dateParse exception1,e.getmessage = " + e2.getMessage());
                DebugLog.logDebug(TAG, "dateParse exception2,e.getmessage = " + e1.getMessage());
            }
        }
        return dateParse;
    }

    /**
     * Event broadcast that setPackage limits to the named package; the events sent here are 1 from
     * installBundledApp and 2 after a successful launch.
     */
    private void sendVcdBroadcast(int event) {
        Intent intent = new Intent(VIVO_ACTION);
        intent.putExtra("check_from", VIVO_ACTION_VALUE);
        intent.putExtra("event", event);
        intent.setPackage("com.vivo.dream.weather");
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns true only when startActivity returns without throwing. A null context or intent, or
     * any exception such as a missing activity, gives false and a log line instead of a crash.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        String msg = "";
        try {
            if (context != null && intent != null) {
                context.startActivity(intent);
                return true;
            }
            msg = "startActivitySafety failed,context==null||intent==null";
        } catch (Exception e) {
            msg = "startActivitySafety failed,e.getMessage() = " + e.getMessage();
        }
        DebugLog.logIfModel(TAG, msg);

        return false;
    }

    /**
     * Same shape as sendVcdBroadcast but on another action; launchWeatherApp sends event 1002 here
     * when the launch fails.
     */
    private void sendFfpmBroadcast(int event) {
        Intent intent = new Intent("com.vivo.dream.weather.ffpm");
        intent.putExtra("check_from", VIVO_ACTION_VALUE);
        intent.putExtra("event", event);
        intent.setPackage("com.vivo.dream.weather");
        mContext.sendBroadcast(intent);
    }

    /**
     * One receiver serves both filters from registerReceivers. Each accepted event has the same
     * effect: drop the UI messages still waiting in mUiHandler and queue a fresh run of
     * mUpdateTask.
     */
    private BroadcastReceiver mWeatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logDebug(TAG, "action: " + action);
            if ("com.vivo.weather.data.change".equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                    || Intent.ACTION_DATE_CHANGED.equals(action)) {
                // Clearing first drops copies queued before the change, so the listener is not
                // handed data computed under the old time or data.
                cancelPendingUpdates();
                restartUpdateTask();
            } else if ("com.dream.weather.is.night.update".equals(action)) {
                DebugLog.logIfModel(
                        TAG,
                        "recevie action isNightUpdate broadcast...setWhen = "
                                + intent
                                        .getStringExtra("setWhen"));
                cancelPendingUpdates();
                restartUpdateTask();
            }
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                // The package filter adds the package data scheme, so these intents carry a
                // package URI whose scheme-specific part is the package name. Only the two weather
                // packages trigger a rerun.
                String pkgName = intent.getData().getSchemeSpecificPart();
                if (WEATHER_APP_OLD.equals(pkgName)
                        || "com.vivo.weather.provider".equals(pkgName)) {
                    cancelPendingUpdates();
                    restartUpdateTask();
                }
            }
        }
    };

    /**
     * Runs on the MusicTaskLoader thread. refreshWeather finishes, including setting the night
     * flag through computeUpdateDelay, before the copy is taken, so the copy carries the current
     * flag. Sending a copy keeps the listener's object apart from mWeatherInfo, which the next run
     * changes.
     */
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            refreshWeather();
            Message msg = new Message();
            msg.what = 0;
            msg.obj = mWeatherInfo.copy();
            mUiHandler.sendMessage(msg);
        }
    };

    /**
     * Runs on the LocationTaskLoader thread. It asks the weather app to start locating at most
     * once per 60 s across the process, and only while the keyguard is unlocked and location-based
     * weather is on. Example: last send at 100000 ms and now 130000 ms give a difference of 30000,
     * not above 60000, so the task only logs. Because the stamp starts at 0, a run in the first 60
     * s after boot is refused as well.
     */
    private Runnable mStartLocationTask = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(SystemClock.elapsedRealtime() - sLocationLastTime) > 60 * 1000) {
                KeyguardManager keyguardManager =
                        (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null
                        && !keyguardManager.isKeyguardLocked()
                        && null != mWeatherManagerHolder.getManager()
                        && mWeatherManagerHolder.getManager().isLbs()) {
                    Intent intent = new Intent("com.vivo.weather.startlocation");
                    WeatherUtils.sendBroadcastToWeather(mContext, intent);
                    // The stamp moves only on an actual send, so an attempt skipped on the lock
                    // screen does not open a new 60 s window.
                    sLocationLastTime = SystemClock.elapsedRealtime();
                    DebugLog.logIfModel(TAG, "send startlocation broadcast success,we set "
                            + "sLocationLastTime =" + sLocationLastTime);
                }
            } else {
                DebugLog.logDebug(TAG, "send startlocation broadcast not allow more than once " +
                        "in 60s,sLocationLastTime=" + sLocationLastTime);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructed this widget, and the listener is called there. A what-0 message whose object is
     * not a WeatherInfo is only logged.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (msg.obj != null && msg.obj instanceof WeatherInfo) {
                    mListener.onWeatherUpdate((WeatherInfo)msg.obj);
                } else {
                    DebugLog.logIfModel(TAG, "WEATHER_UI_UPDATE_MESSAGE,"
                            + "illegal object!");
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Removing before posting leaves at most one pending run however many triggers arrive; a run
     * already executing is not affected and completes.
     */
    private void restartUpdateTask() {
        MusicTaskLoader.getInstance().remove(mUpdateTask);
        MusicTaskLoader.getInstance().post(mUpdateTask);
    }

    private void cancelPendingUpdates() {
        // A null token removes every pending message and callback of mUiHandler, meaning copies
        // not yet delivered. It does not touch a refresh already queued on the loader thread.
        mUiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called after each fetch so the listener never sees empty text fields. The placeholders are
     * the caller-supplied city and condition, and "N" for the other fields. A missing city,
     * temperature or condition also forces the cloudy background and icon.
     */
    private void fillDefaults() {
        // fill city
        if (TextUtils.isEmpty(mWeatherInfo.mCity)) {
            mWeatherInfo.mCity = mDefaultCity;
            mWeatherInfo.mBackground = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
            mWeatherInfo.mIcon = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
        }

        // fill temp
        if (TextUtils.isEmpty(mWeatherInfo.mTemp)) {
            mWeatherInfo.mTemp = "N";
            mWeatherInfo.mBackground = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
            mWeatherInfo.mIcon = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
        }

        // fill humidity
        if (TextUtils.isEmpty(mWeatherInfo.mHumidity)) {
            mWeatherInfo.mHumidity = "N";
        }

        // fill pressure
        if (TextUtils.isEmpty(mWeatherInfo.mPressure)) {
            mWeatherInfo.mPressure = "N";
        }

        // fill condition
        if (TextUtils.isEmpty(mWeatherInfo.mCondition)) {
            // When RomConfig reports isRomModern and the city equals the default city, the
            // condition becomes an empty string instead of mDefaultCondition.
            String city = mWeatherInfo.mCity;
            if (RomConfig.getInstance().isRomModern() && !TextUtils.isEmpty(city)
                    && mWeatherInfo.mCity.equals(mDefaultCity)) {
                mWeatherInfo.mCondition = "";
            } else {
                mWeatherInfo.mCondition = mDefaultCondition;
            }
            mWeatherInfo.mBackground = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
            mWeatherInfo.mIcon = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
        }

        // fill direction
        if (TextUtils.isEmpty(mWeatherInfo.mDirection)) {
            mWeatherInfo.mDirection = "N";
        }

        // fill wind
        if (TextUtils.isEmpty(mWeatherInfo.mWind)) {
            mWeatherInfo.mWind = "N";
        }

        // Final range checks keep both indexes valid for the layout's arrays. For example, the
        // initial mIcon of -1, or a background past the last slot, becomes WEATHER_CLOUDY_INDEX.
        if (mWeatherInfo.mBackground < 0
                || mWeatherInfo.mBackground > VivoDreamWeatherLayout.WEATHER_BACKGROUND.length - 1) {
            mWeatherInfo.mBackground = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
        }

        if (mWeatherInfo.mIcon < 0
                || mWeatherInfo.mIcon > VivoDreamWeatherLayout.WEATHER_ICON.length - 1) {
            mWeatherInfo.mIcon = VivoDreamWeatherLayout.WEATHER_CLOUDY_INDEX;
        }
    }

    /**
     * Blocking fetch run on the loader thread. When RomConfig says the weather app is
     * uninstallable and the app is not installed, the record is replaced by an empty one holding
     * only mCityFallback; otherwise both branches run the same query sequence. Fields are
     * overwritten only when the manager returns data, so a null result keeps the previous run's
     * values.
     */
    private void refreshWeather() {
        DebugLog.logDebug(TAG, "updateRunnable.. run...start");
        if (RomConfig.getInstance().isUninstallable()) {
            if (isPackageInstalled(mContext, WEATHER_PACKAGE)) {
                // mLbs is stored on the record and also used as the location flag of the first
                // query.
                mWeatherInfo.mLbs = mWeatherManagerHolder
                        .getManager().isLbs();
                boolean lbs = mWeatherInfo.mLbs;
                DebugLog.logIfModel(TAG, "updateRunnable.. isLBS.. "
                        + mWeatherInfo.mLbs);
                mWeatherInfo.setSource(mWeatherManagerHolder
                        .getManager().getSource());
                WeatherManager.WeatherData info = mWeatherManagerHolder
                        .getManager().getWeather(lbs, false);
                if (null != info) {
                    mWeatherInfo.mCity = info.getCity();
                    mWeatherInfo.mCondition = info.getCondition();
                    mWeatherInfo.mDirection = info.getDirection();
                    mWeatherInfo.mBackground = info.getBackground();
                    mWeatherInfo.mTemp = info.getTemp();
                    mWeatherInfo.mHumidity = info.getHumidity();
                    mWeatherInfo.mPressure = info.getPressure();
                    mWeatherInfo.mWind = info.getWind();
                    mWeatherInfo.mSunriseTime = info.getSunriseTime();
                    mWeatherInfo.mSunsetTime = info.getSunsetTime();
                    mWeatherInfo.mCityId = info.getCityId();
                    mWeatherInfo.mIcon = info.getIcon();
                    // mFromCache is set from WeatherUtils.isWeatherAppAvailable, not from the
                    // query result.
                    mWeatherInfo.mFromCache = WeatherUtils
                            .isWeatherAppAvailable(mContext);
                }

                // If the location-based query left the city empty, a second query with the
                // location flag false supplies the data and overwrites the fields from the first.
                if (lbs && mWeatherInfo.isCityEmpty()) {
                    WeatherManager.WeatherData info2 = mWeatherManagerHolder
                            .getManager().getWeather(false, false);
                    if (null != info2) {
                        mWeatherInfo.mCity = info2.getCity();
                        mWeatherInfo.mCondition = info2.getCondition();
                        mWeatherInfo.mDirection = info2.getDirection();
                        mWeatherInfo.mBackground = info2.getBackground();
                        mWeatherInfo.mTemp = info2.getTemp();
                        mWeatherInfo.mHumidity = info2.getHumidity();
                        mWeatherInfo.mPressure = info2.getPressure();
                        mWeatherInfo.mWind = info2.getWind();
                        mWeatherInfo.mSunriseTime = info2.getSunriseTime();
                        mWeatherInfo.mSunsetTime = info2.getSunsetTime();
                        mWeatherInfo.mCityId = info2.getCityId();
                        mWeatherInfo.mIcon = info2.getIcon();
                        mWeatherInfo.mFromCache = WeatherUtils
                                .isWeatherAppAvailable(mContext);
                    }
                }
            } else {
                // A fresh instance resets every other field, including the icon to -1, which
                // fillDefaults then maps to the cloudy index. Only copies ever reach the listener,
                // so replacing the object is harmless.
                mWeatherInfo = new WeatherInfo();
                mWeatherInfo.mCity = mCityFallback;
            }
        } else {
            // Same query sequence as the installed branch, used when the app cannot be uninstalled
            // and its presence is not checked.
            mWeatherInfo.mLbs = mWeatherManagerHolder
                    .getManager().isLbs();
            boolean lbs = mWeatherInfo.mLbs;
            DebugLog.logIfModel(TAG, "updateRunnable.. isLBS.. "
                    + mWeatherInfo.mLbs);
            mWeatherInfo.setSource(mWeatherManagerHolder.getManager()
                    .getSource());
            WeatherManager.WeatherData info = mWeatherManagerHolder
                    .getManager().getWeather(lbs, false);
            if (null != info) {
                mWeatherInfo.mCity = info.getCity();
                mWeatherInfo.mCondition = info.getCondition();
                mWeatherInfo.mDirection = info.getDirection();
                mWeatherInfo.mBackground = info.getBackground();
                mWeatherInfo.mTemp = info.getTemp();
                mWeatherInfo.mHumidity = info.getHumidity();
                mWeatherInfo.mPressure = info.getPressure();
                mWeatherInfo.mWind = info.getWind();
                mWeatherInfo.mSunriseTime = info.getSunriseTime();
                mWeatherInfo.mSunsetTime = info.getSunsetTime();
                mWeatherInfo.mCityId = info.getCityId();
                mWeatherInfo.mIcon = info.getIcon();
                mWeatherInfo.mFromCache = WeatherUtils.isWeatherAppAvailable(mContext);
            }

            // Same empty-city fallback as in the branch above.
            if (lbs && mWeatherInfo.isCityEmpty()) {
                WeatherManager.WeatherData info2 = mWeatherManagerHolder
                        .getManager().getWeather(false, false);
                if (null != info2) {
                    mWeatherInfo.mCity = info2.getCity();
                    mWeatherInfo.mCondition = info2.getCondition();
                    mWeatherInfo.mDirection = info2.getDirection();
                    mWeatherInfo.mBackground = info2.getBackground();
                    mWeatherInfo.mTemp = info2.getTemp();
                    mWeatherInfo.mHumidity = info2.getHumidity();
                    mWeatherInfo.mPressure = info2.getPressure();
                    mWeatherInfo.mWind = info2.getWind();
                    mWeatherInfo.mSunriseTime = info2.getSunriseTime();
                    mWeatherInfo.mSunsetTime = info2.getSunsetTime();
                    mWeatherInfo.mCityId = info2.getCityId();
                    mWeatherInfo.mIcon = info2.getIcon();
                    mWeatherInfo.mFromCache = WeatherUtils
                            .isWeatherAppAvailable(mContext);
                }
            }
        }

        // Order matters: defaults come first, then the delay computation, which reads sunrise and
        // sunset and writes the night flag before mUpdateTask copies the record.
        fillDefaults();
        scheduleNightUpdate(computeNightUpdateDelay());

        DebugLog.logIfModel(TAG, "updateRunnable.. end, sendMessage.." + mWeatherInfo);
    }

    /**
     * Besides logging, this sets the night flag on mWeatherInfo as a side effect of
     * computeUpdateDelay.
     */
    private long computeNightUpdateDelay() {
        long delay = computeUpdateDelay(mWeatherInfo);
        DebugLog.logIfModel(TAG, "computeIsNightUpdateDelay() = " + delay);
        return delay;
    }

    /**
     * Sends com.dream.weather.is.night.update to this package at the next day/night switch. The
     * same PendingIntent replaces the alarm set before.
     */
    private void scheduleNightUpdate(long delay) {
        // Wall-clock target because the alarm is RTC; a 10 h delay set at 20:00 triggers at 06:00.
        // RTC alarms do not wake the device, so a sleeping device gets the broadcast on its next
        // wake.
        long when = System.currentTimeMillis() + delay;
        Intent intent = new Intent("com.dream.weather.is.night.update");
        intent.setPackage(mContext.getPackageName());
        // Carried as a string and only logged by the receiver.
        intent.putExtra("setWhen", String.valueOf(when));
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, when, PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Only forwards to the manager; it does not itself queue mUpdateTask.
     */
    public void refresh() {
        mWeatherManagerHolder.getManager().refresh();
    }

    /**
     * Returns false for a null context or a null or empty name without asking PackageManager.
     * GET_UNINSTALLED_PACKAGES also finds packages uninstalled with their data kept, so such a
     * package counts as installed here.
     */
    public boolean isPackageInstalled(Context context, String pkgName) {
        boolean hasInstalled = false;
        if (context == null || pkgName == null
                || pkgName.isEmpty()) {
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            hasInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logIfModel(TAG,
                    "check app:" + pkgName + ",excepiton :" + e.getMessage());
            hasInstalled = false;
        }
        return hasInstalled;
    }

    /**
     * Forwarded unchanged; the holder creates the manager on first use if needed.
     */
    public void startWeatherManager() {
        mWeatherManagerHolder.getManager().start();
    }

    public void stopWeatherManager() {
        mWeatherManagerHolder.getManager().stop();
    }

    /**
     * Hands an alert action to the weather app through WeatherUtils; nothing here waits for a
     * reply.
     */
    public void sendAlarmAlertBroadcast() {
        Intent intent = new Intent("com.vivo.weather.update.ALARM_ALERT");
        WeatherUtils.sendBroadcastToWeather(mContext, intent);
    }

    /**
     * Same remove-then-post pattern as restartUpdateTask, but on the location thread, so repeated
     * calls keep one pending request. The 60 s throttle inside the task limits the sends
     * themselves.
     */
    public void scheduleLocationTask() {
        LocationTaskLoader.getInstance().remove(mStartLocationTask);
        LocationTaskLoader.getInstance().post(mStartLocationTask);
    }

    /**
     * Opens a fixed activity of the weather package in a new task, with launcher_from set to 1
     * when location-based weather is on and 2 otherwise. The result is reported by broadcast:
     * event 2 after a successful start, event 1002 on the other action after a failure.
     */
    public void launchWeatherApp() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClassName(WEATHER_PACKAGE, WEATHER_CLASS);
        // NEW_TASK lets the start succeed when mContext is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (mWeatherManagerHolder.getManager().isLbs()) {
            i.putExtra("launcher_from", 1);
        } else {
            i.putExtra("launcher_from", 2);
        }
        try {
            boolean isStartSuccess = startActivitySafely(mContext, i);
            if (isStartSuccess) {
                sendVcdBroadcast(2);
            } else {
                sendFfpmBroadcast(1002);
            }
        } catch (Exception e) {
            DebugLog.logWarn(TAG, e.getMessage());
        }
    }

    /**
     * Registers one receiver under two filters. Package broadcasts carry a data URI, and a filter
     * without a data scheme would not match them, so the package actions get their own filter with
     * the package scheme.
     */
    public void registerReceivers() {
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.vivo.weather.data.change");
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction("com.dream.weather.is.night.update");
            mContext.registerReceiver(mWeatherReceiver, filter);

            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            packageFilter.addDataScheme("package");
            mContext.registerReceiver(mWeatherReceiver, packageFilter);
            mReceiverRegistered = true;
        }
    }

    public void unregisterReceivers() {
        if (mReceiverRegistered) {
            // One unregisterReceiver call removes the receiver from both filters at once.
            mContext.unregisterReceiver(mWeatherReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Uses the activity from WeatherUtils as the dialog context, because a dialog needs an
     * activity window. The positive button installs; the negative button only dismisses.
     */
    public void showInstallDialog() {
        new AlertDialog.Builder(WeatherUtils.getCurrentActivity())
                .setTitle(mTipsTitle)
                .setMessage(mInstallMessage)
                .setPositiveButton(mInstallButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installBundledApp();
                    }
                })
                .setNegativeButton(mCancelButton, null)
                .show();
    }

    /**
     * Reports event 1, then asks the system to view the bundled file with the apk MIME type. The
     * flags start it in a fresh task, clearing any existing one.
     */
    public void installBundledApp() {
        sendVcdBroadcast(1);
        File file = new File(BBK_WEATHER_INSTALL_APK);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension("apk"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Snapshot of one refresh. As a non-static inner class, each instance keeps a reference to its
     * WeatherWidget. The fields are private, but the outer class's refreshWeather and fillDefaults
     * write them directly; the getters are the read path.
     */
    public class WeatherInfo {
        private int mBackground;
        private String mCity;
        private String mCondition;
        private String mDirection;
        private String mWind;
        private String mTemp;
        private String mHumidity;
        private String mPressure;
        private boolean mLbs;
        private String mSunriseTime;
        private String mSunsetTime;
        private boolean mNightUpdate = false;
        /**
         * Starts at -1, outside every array range, so fillDefaults replaces it with the cloudy
         * index unless a fetch supplies an icon.
         */
        private int mIcon = -1;
        private String mCityId;
        private boolean mFromCache = false;
        /**
         * Set from the manager's getSource and read by isLocated.
         */
        private int mSource = 0;

        public void setSource(int source) {
            this.mSource = source;
        }

        public int getIcon() {
            return mIcon;
        }

        public boolean isFromCache() {
            return mFromCache;
        }

        public int getBackground() {
            return mBackground;
        }

        public String getCity() {
            return mCity;
        }

        public boolean isNightUpdate() {
            return mNightUpdate;
        }

        public void setNightUpdate(boolean isNight) {
            mNightUpdate = isNight;
        }

        public String getCondition() {
            return mCondition;
        }

        public String getSunriseTime() {
            return mSunriseTime;
        }

        public String getSunsetTime() {
            return mSunsetTime;
        }

        public String getCityId() {
            return mCityId;
        }

        public String getDirection() {
            return mDirection;
        }

        public String getWind() {
            return mWind;
        }

        public String getTemp() {
            return mTemp;
        }

        public String getHumidity() {
            return mHumidity;
        }

        public String getPressure() {
            return mPressure;
        }

        /**
         * True only when the manager reported source 1.
         */
        public boolean isLocated() {
            if (mSource == 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Null-safe comparison of the displayed values plus the night, cache, icon and source
         * fields; a null argument gives false. mLbs, sunrise, sunset and city id are not compared,
         * so two records differing only there count as the same.
         */
        public boolean isSameWeather(WeatherInfo info) {
            if (info == null) {
                return false;
            }
            // Each pair of checks treats two nulls as equal and a null against a non-null as
            // different.
            if (mCity == null && info.mCity != null) {
                return false;
            }
            if (mCity != null && !mCity.equals(info.mCity)) {
                return false;
            }
            if (mCondition == null && info.mCondition != null) {
                return false;
            }
            if (mCondition != null && !mCondition.equals(info.mCondition)) {
                return false;
            }
            if (mDirection == null && info.mDirection != null) {
                return false;
            }
            if (mDirection != null && !mDirection.equals(info.mDirection)) {
                return false;
            }
            if (mBackground != info.mBackground) {
                return false;
            }
            if (mTemp == null && info.mTemp != null) {
                return false;
            }
            if (mTemp != null && !mTemp.equals(info.mTemp)) {
                return false;
            }
            if (mHumidity == null && info.mHumidity != null) {
                return false;
            }
            if (mHumidity != null && !mHumidity.equals(info.mHumidity)) {
                return false;
            }
            if (mPressure == null && info.mPressure != null) {
                return false;
            }
            if (mPressure != null && !mPressure.equals(info.mPressure)) {
                return false;
            }
            if (mWind == null && info.mWind != null) {
                return false;
            }
            if (mWind != null && !mWind.equals(info.mWind)) {
                return false;
            }
            if (mNightUpdate != info.mNightUpdate) {
                return false;
            }
            if (mFromCache != info.mFromCache) {
                return false;
            }
            if (mIcon != info.mIcon) {
                return false;
            }
            if (mSource != info.mSource) {
                return false;
            }
            return true;
        }

        public WeatherInfo() {
        }

        /**
         * Copies all sixteen fields. Each is a primitive or an immutable String, so the copy
         * shares nothing that can change; a null argument throws NullPointerException.
         */
        public WeatherInfo(WeatherInfo info) {
            mBackground = info.mBackground;
            mCity = info.mCity;
            mCondition = info.mCondition;
            mDirection = info.mDirection;
            mWind = info.mWind;
            mTemp = info.mTemp;
            mHumidity = info.mHumidity;
            mPressure = info.mPressure;
            mLbs = info.mLbs;
            mSunriseTime = info.mSunriseTime;
            mSunsetTime = info.mSunsetTime;
            mCityId = info.mCityId;
            mNightUpdate = info.mNightUpdate;
            mIcon = info.mIcon;
            mFromCache = info.mFromCache;
            mSource = info.mSource;
        }

        public WeatherInfo copy() {
            return new WeatherInfo(this);
        }

        /**
         * Null or zero-length counts as empty; a city of only spaces does not.
         */
        public boolean isCityEmpty() {
            return mCity == null || mCity.isEmpty();
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public String toString() {
            return "WeatherInfo [currentBackground =" + mBackground + ", mIcon = "
                    + mIcon + ", currentCity=" + mCity + ", currentCondition=" + mCondition
                    + ", currentDirection=" + mDirection + ", currentWind=" + mWind
                    + ", currentTemp=" + mTemp + "]";
        }
    }

    /**
     * Lazy holder: the WeatherManager is built on the first getManager call rather than when the
     * widget is constructed, and then reused by every caller.
     */
    private class WeatherManagerHolder {
        WeatherManager mManager = null;
        Context mContext;

        public WeatherManagerHolder(Context context) {
            mContext = context;
        }

        WeatherManager getManager() {
            if (null == mManager) {
                mManager = new WeatherManager(mContext);
            }
            return mManager;
        };
    }
}
