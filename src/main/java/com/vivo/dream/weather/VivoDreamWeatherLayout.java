/*
 * Shows a weather panel built from two overlapping labels, back and front, each holding a
 * condition, an icon, a low~high range, wind, city, date and a temperature that is drawn either
 * with digit drawables or as localised text. A WeatherWidget created in onAttachedToWindow pushes
 * WeatherInfo into onWeatherUpdate, which drops repeats and otherwise cross-fades: the back label
 * gets the new data and fades in while the front fades out, then the front gets the same data and
 * returns to full alpha. Vertical flings start or stop the widget's weather manager, and taps send
 * a refresh broadcast, open the weather app or show an install dialog. The views bound in
 * onFinishInflate and the strings loaded on attach must exist before the first update.
 */
package com.vivo.dream.weather;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.common.widget.BBKAnimWidgetBase;

import java.util.HashMap;
import java.util.Locale;

@RemoteViews.RemoteView
public class VivoDreamWeatherLayout extends FrameLayout implements View.OnClickListener,
        BBKAnimWidgetBase, WeatherWidget.WeatherUpdateListener {
    private static final String TAG = "VivoDreamWeatherLayout";
    /**
     * When true, the update methods show the long test strings below instead of the real
     * condition, city and wind, so long values can be checked against the layout.
     */
    private static final boolean DEBUG_STRING = false;
    private static final String TEST_WEATHER_CONDITION_LONG = "solongweathercondition";
    private static final String TEST_WEATHER_CITY_LONG = "solongcityname";
    private static final String TEST_WIND_LONG = "solongwindstringjustme";

    private static final String TEMP_CONNECTOR = "~";
    private static final String DEGREE_STRING = "\u2103";
    private static final String FAHRENHEIT_STRING = "\u2109";
    /**
     * Raw pixel distance, not scaled by density, that a fling's vertical travel must exceed before
     * it starts or stops the weather manager.
     */
    private static final int GESTURE_FLING_DISTANCE = 10;
    /**
     * Multiplied by mDensity in onScroll, so at density 3 a scroll must move more than 45 pixels
     * vertically before the parent is told not to intercept.
     */
    private static float DISABLE_FLING_DISTANCE = 15f;
    /**
     * Base shift in dp for the temperature views when both city and condition are short;
     * updateBackData and updateFrontData scale it down for longer text.
     */
    private static float TRANSLATION_X = 30f;
    /**
     * Passed to setTemperature to pick which label's three digit views get the drawables.
     */
    private static final int LABEL_BACK = 1;
    private static final int LABEL_FRONT = 2;

    /**
     * Indexed by WeatherInfo.getBackground() when the info is not from cache, so that index must
     * lie in 0..7. The night array has the same order and differs only in its first two entries.
     */
    public static final int[] WEATHER_BACKGROUND = {
            R.drawable.weather_sun,
            R.drawable.weather_cloudy,
            R.drawable.weather_overcast,
            R.drawable.weather_fog,
            R.drawable.weather_sand_dust,
            R.drawable.weather_rain,
            R.drawable.weather_thunder,
            R.drawable.weather_snow,
    };

    public static final int[] WEATHER_NIGHT_BACKGROUND = {
            R.drawable.weather_sun_night,
            R.drawable.weather_cloudy_night,
            R.drawable.weather_overcast,
            R.drawable.weather_fog,
            R.drawable.weather_sand_dust,
            R.drawable.weather_rain,
            R.drawable.weather_thunder,
            R.drawable.weather_snow,
    };
    /**
     * Index 1 in the background and icon arrays is the cloudy drawable.
     */
    public static final int WEATHER_CLOUDY_INDEX = 1;
    /**
     * Indexed by WeatherInfo.getIcon() when the info is from cache, so that index must lie in
     * 0..17; each entry's comment names the condition it shows.
     */
    public static final int[] WEATHER_ICON = {
            R.drawable.weather_icon_sunny, //晴
            R.drawable.weather_icon_cloudy, //多云
            R.drawable.weather_icon_overcast, //阴
            R.drawable.weather_icon_thundershower, //雷阵雨
            R.drawable.weather_icon_thundershowerwithhail, //雷阵雨伴有冰雹
            R.drawable.weather_icon_lightrain, //小雨
            R.drawable.weather_icon_heavyrain, //大雨
            R.drawable.weather_icon_lightsnow, //小雪
            R.drawable.weather_icon_heavysnow, //大雪
            R.drawable.weather_icon_rainwithsnow, //雨夹雪
            R.drawable.weather_icon_freezingrain, //冻雨
            R.drawable.weather_icon_freezingsnow, //冻雪
            R.drawable.weather_icon_fog, //雾
            R.drawable.weather_icon_sandstorm, //沙尘暴
            R.drawable.weather_icon_dust, //尘土
            R.drawable.weather_icon_cold, //寒冷
            R.drawable.weather_icon_hot, //炎热
            R.drawable.weather_icon_wind, //风
    };

    /**
     * Same order and length as WEATHER_ICON, chosen when isNightUpdate() is true; only the first
     * two entries differ from the day set.
     */
    public static final int[] WEATHER_NIGHT_ICON = {
            R.drawable.weather_icon_sunny_night, //晴
            R.drawable.weather_icon_cloudy_night, //多云
            R.drawable.weather_icon_overcast, //阴
            R.drawable.weather_icon_thundershower, //雷阵雨
            R.drawable.weather_icon_thundershowerwithhail, //雷阵雨伴有冰雹
            R.drawable.weather_icon_lightrain, //小雨
            R.drawable.weather_icon_heavyrain, //大雨
            R.drawable.weather_icon_lightsnow, //小雪
            R.drawable.weather_icon_heavysnow, //大雪
            R.drawable.weather_icon_rainwithsnow, //雨夹雪
            R.drawable.weather_icon_freezingrain, //冻雨
            R.drawable.weather_icon_freezingsnow, //冻雪
            R.drawable.weather_icon_fog, //雾
            R.drawable.weather_icon_sandstorm, //沙尘暴
            R.drawable.weather_icon_dust, //尘土
            R.drawable.weather_icon_cold, //寒冷
            R.drawable.weather_icon_hot, //炎热
            R.drawable.weather_icon_wind, //风
    };

    /**
     * Indexed by a single decimal digit 0..9; setTemperature uses it for the tens and units
     * positions.
     */
    private static final int[] NUMBER = {R.drawable.number_0, R.drawable.number_1,
            R.drawable.number_2, R.drawable.number_3, R.drawable.number_4, R.drawable.number_5,
            R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9
    };

    /**
     * Kept so a new update can cancel a fade that is still running before starting its own.
     */
    private ObjectAnimator mAlphaBackAnim = null;
    private ObjectAnimator mAlphaFrontAnim = null;

    private FrameLayout labelBack;
    private TextView weatherBack;
    private TextView tempLowHighBack;
    private TextView windBack;
    private TextView degreeSignBack;
    private TextView degreeLeftBack;
    private TextView degreeRightBack;
    private TextView degreeBack;
    private TextView cityBack;
    private TextView weatherIconBack;
    private TextView dateBack;

    private FrameLayout labelFront;
    private TextView weatherFront;
    private TextView tempLowHighFront;
    private TextView windFront;
    private TextView degreeSignFront;
    private TextView degreeLeftFront;
    private TextView degreeRightFront;
    private TextView degreeFront;
    private TextView cityFront;
    private TextView weatherIconFront;
    private TextView dateFront;

    private TextView mDegreeLocalisedBack;
    private TextView mDegreeLocalisedFront;

    private ImageButton refresh;

    private WeatherWidget widget;
    private DateHelper dateUtil;

    private String noNetwork;
    private String noCity;
    private String noData;
    private String noWeatherApp;
    private String mRealWind;

    private Context mContext;
    private GestureDetector gestureDetector;

    /**
     * Guards onAttachedToWindow and onDetachedFromWindow so receivers are registered once per
     * attach and unregistered only if registered.
     */
    private boolean mRegist;
    /**
     * Starts true and is switched by onActive and onInactive; when false, updates are applied at
     * once without the fade.
     */
    private boolean mIsActive;
    /**
     * Set while the refresh spin plays; onClick ignores refresh taps during the spin.
     */
    private boolean mRefreshAnimRunning;
    /**
     * Set while the cross-fade plays; fling and refresh handling do nothing while it is true.
     */
    private boolean mUpdateAnimRunning;

    /**
     * Replaced by the display density in the constructor; it converts the dp offsets and the
     * scroll threshold into pixels.
     */
    private float mDensity = 3f;
    private int SCREEN_WIDTH_DP_BASE = 360;
    private String mDegreeSymbol;
    private String mFahrenheitSymbol;

    /**
     * Maps each full condition name to its short form, filled in the constructor and read by both
     * update methods.
     */
    private HashMap<String, String> shortConditionMap = new HashMap<String, String>();
    /**
     * Last info that was shown; onWeatherUpdate compares new info against it, and fling and
     * refresh set it to null so the next update is not compared with the old one.
     */
    private WeatherWidget.WeatherInfo mWeatherInfo;

    public VivoDreamWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        DebugLog.logIfModel(TAG, "create VivoDreamWeatherLayout");

        mContext = context;
        dateUtil = new DateHelper(mContext);
        mIsActive = true;

        // Pairs the two arrays by index, so entry i of weather_condition_short must be the short
        // form of entry i of weather_condition, and the short array must be at least as long as
        // the full one or the loop throws.
        String[] conditionList = getResources().getStringArray(R.array.weather_condition);
        String[] conditionShortList = getResources().getStringArray(R.array.weather_condition_short);
        for (int i = 0; i < conditionList.length; i++) {
            shortConditionMap.put(conditionList[i], conditionShortList[i]);
        }

        mDegreeSymbol = DEGREE_STRING;
        mFahrenheitSymbol = FAHRENHEIT_STRING;
        // The symbols shown come from resources, so the symbol appended to temperatures follows
        // the current language's strings.
        mDegreeSymbol = getResources().getString(R.string.degree_symbol);
        mFahrenheitSymbol = getResources().getString(R.string.fahrenheit_symbol);
        mDensity = context.getResources().getDisplayMetrics().density;
        // The detector is fed from dispatchTouchEvent, so it sees every touch before any child
        // does.
        gestureDetector = new GestureDetector(mContext, new GestureHandler());
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            DebugLog.logDebug(TAG, "onDown..");
            return super.onDown(e);
        }

        /**
         * A downward fling longer than GESTURE_FLING_DISTANCE starts the weather manager and an
         * upward one stops it; returning true makes dispatchTouchEvent turn the event into a
         * cancel so no child click fires after a fling.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // On supported ROMs the fling is swallowed without touching the weather manager.
            if (RomConfig.getInstance().isRomSupported()) {
                return true;
            }
            // Positive distY means the finger moved down the screen, since view y grows downward.
            float distY = e2.getY() - e1.getY();
            DebugLog.logDebug(TAG, "onFling.. dy: " + distY);
            if (distY > GESTURE_FLING_DISTANCE) {
                if (widget != null && !mUpdateAnimRunning) {
                    mWeatherInfo = null;
                    widget.startWeatherManager();
                }
            } else if (distY < -GESTURE_FLING_DISTANCE) {
                if (widget != null && !mUpdateAnimRunning) {
                    mWeatherInfo = null;
                    widget.stopWeatherManager();
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Returning true here on supported ROMs makes dispatchTouchEvent cancel every move
            // event of a scroll.
            if (RomConfig.getInstance().isRomSupported()) {
                return true;
            }
            float distY = e2.getY() - e1.getY();
            DebugLog.logDebug(TAG, "onScroll.. dy : " + distY);
            // Once the vertical drag exceeds the density-scaled threshold in either direction, the
            // parent may no longer take over the gesture, so a scrolling container does not steal
            // a fling meant for this panel.
            if (distY > DISABLE_FLING_DISTANCE * mDensity
                    || distY < -DISABLE_FLING_DISTANCE * mDensity) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event handled (a fling, or a scroll on supported ROMs),
        // the action is rewritten to ACTION_CANCEL before the children see it, so a pressed child
        // drops its press instead of registering a click.
        if (gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only Arabic returns true; the result forces the range text's direction so the low~high order
     * reads the same way in each label.
     */
    private boolean isNeedTempRtl() {
        String lang = Locale.getDefault().getLanguage();
        if ("ar".equals(lang)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For Arabic, Nepali, Bengali, Marathi and Assamese the temperature is shown as formatted text
     * instead of the digit drawables.
     */
    private boolean isShowDegreeLocalised() {
        String lang = Locale.getDefault().getLanguage();
        if ("ar".equals(lang) || "ne".equals(lang) || "bn".equals(lang) || "mr".equals(lang)
                || "as".equals(lang)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spins the refresh button two full turns in one second; the flag stops overlapping spins and
     * is cleared in onAnimationEnd, which also runs after a cancel.
     */
    private void playRefreshAnimator() {
        if (mRefreshAnimRunning) {
            return;
        }
        mRefreshAnimRunning = true;
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(refresh, View.ROTATION, 0.0f, 720.0f);
        rotateAnim.setDuration(1000);
        rotateAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mRefreshAnimRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        rotateAnim.start();
    }

    /**
     * A running fade is cancelled first; cancelling the front animation runs its onAnimationEnd,
     * which writes the older info into the front label, restores its alpha and clears
     * mUpdateAnimRunning before the new fade begins.
     */
    private void playWeatherUIChangeAnimator(boolean isActive, final WeatherWidget.WeatherInfo info) {
        if (mUpdateAnimRunning) {
            if (mAlphaBackAnim != null) {
                mAlphaBackAnim.cancel();
            }
            if (mAlphaFrontAnim != null) {
                mAlphaFrontAnim.cancel();
            }
        }
        // When active, the back label is filled with the new data and fades from 0 to 1 while the
        // front fades from 1 to 0, both over 600 ms.
        if (isActive) {
            mUpdateAnimRunning = true;
            updateBackData(info);
            mAlphaBackAnim = ObjectAnimator.ofFloat(labelBack, View.ALPHA, 0f, 1f);
            mAlphaBackAnim.setDuration(600);
            mAlphaBackAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    DebugLog.logIfModel(TAG, "playWeatherUIChangeAnimator,alphaBackAnim start");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    DebugLog.logIfModel(TAG, "playWeatherUIChangeAnimator,alphaBackAnim end");
                    // After its fade-in the back label is hidden again; the front label, now
                    // holding the same data, carries the display from here on.
                    labelBack.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    DebugLog.logIfModel(TAG, "playWeatherUIChangeAnimator,alphaBackAnim cancel");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mAlphaBackAnim.start();

            mAlphaFrontAnim = ObjectAnimator.ofFloat(labelFront, View.ALPHA, 1f, 0f);
            mAlphaFrontAnim.setDuration(600);
            mAlphaFrontAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The front is filled only at the end of its fade-out, so the old data stays
                    // on it while it disappears, and full alpha then shows the new data.
                    updateFrontData(info);
                    labelFront.setAlpha(1f);
                    mUpdateAnimRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            mAlphaFrontAnim.start();
        } else {
            // When inactive there is no animation and the flag is not set; both labels are written
            // at once so they match when the panel becomes active again.
            updateBackData(info);
            updateFrontData(info);
        }
    }

    /**
     * Only direct children get this view as click listener; onClick then works out which one was
     * tapped.
     */
    private void setChildClickListeners() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
    }

    /**
     * The two arguments are only logged; becoming active asks the widget for a new location fix
     * when the widget exists, which is only after the first attach.
     */
    public void onActive(int layoutLocationX, int layoutLocationY) {
        DebugLog.logDebug(TAG, "onActive.. motion: " + layoutLocationX
                + ", direction: " + layoutLocationY);

        mIsActive = true;
        if (widget != null) {
            widget.scheduleLocationTask();
        }
    }

    public void onInactive(int motion) {
        DebugLog.logDebug(TAG, "onInactive..");
        mIsActive = false;
    }

    /**
     * Splits the absolute value into a tens digit and a units digit. For -7: high 0, low 7, so the
     * number_f drawable goes in the left slot and the sign slot is empty. For -12: number_f in the
     * sign slot, 1 left, 2 right. For 25: sign empty, 2 left, 5 right. For 5: left empty, 5 right.
     */
    private void setTemperature(int temperature, int position) {
        DebugLog.logIfModel(TAG, "setTemperature(" + temperature + ", " + position + ")..");
        boolean isNegative = false;

        if (temperature < 0) {
            isNegative = true;
            temperature = -temperature;
        }

        int high = temperature / 10;
        int low = temperature - high * 10;

        TextView tsDegreeSign, tsDegreeLeft, tsDegreeRight;
        if (position == LABEL_BACK) {
            tsDegreeSign = degreeSignBack;
            tsDegreeLeft = degreeLeftBack;
            tsDegreeRight = degreeRightBack;
        } else {
            tsDegreeSign = degreeSignFront;
            tsDegreeLeft = degreeLeftFront;
            tsDegreeRight = degreeRightFront;
        }

        DebugLog.logIfModel(TAG, "setTemperature.. negative: " + isNegative
                + ", degreeHigh: " + high + ", degreeLow: " + low);
        if (isNegative) {
            if (high == 0) {
                tsDegreeLeft.setBackgroundResource(R.drawable.number_f);
                tsDegreeSign.setBackgroundResource(R.drawable.empty);
            } else if (high < NUMBER.length) {
                tsDegreeSign.setBackgroundResource(R.drawable.number_f);
                tsDegreeLeft.setBackgroundResource(NUMBER[high]);
            }
            // The units digit is always 0..9 after the sign is removed, so this index is always in
            // range.
            tsDegreeRight.setBackgroundResource(NUMBER[low]);
        } else {
            if (high == 0) {
                tsDegreeLeft.setBackgroundResource(R.drawable.empty);
            } else if (high < NUMBER.length) {
                tsDegreeLeft.setBackgroundResource(NUMBER[high]);
            }
            tsDegreeSign.setBackgroundResource(R.drawable.empty);
            tsDegreeRight.setBackgroundResource(NUMBER[low]);
        }
    }

    /**
     * Any text Integer.parseInt rejects, including null, a decimal such as "12.5" or an empty
     * string, becomes 0, so a bad value shows as zero instead of throwing.
     */
    private int toIntegerDegree(String degree) {
        DebugLog.logIfModel(TAG, "toIntegerDegree(" + degree + ")");
        int ret = 0;
        try {
            ret = Integer.parseInt(degree);
        } catch (NumberFormatException e) {
            DebugLog.logWarn(TAG, e.getMessage());
            ret = 0;
        }
        return ret;
    }

    private void updateBackData(WeatherWidget.WeatherInfo currInfo) {
        DebugLog.logIfModel(TAG, "updateBackData..");
        DebugLog.logIfModel(TAG, " currentDirection: " + currInfo.getDirection()
                + ", currentWind: " + currInfo.getWind());

        // Cached info picks from the icon arrays by getIcon(), fresh info from the background
        // arrays by getBackground(); either way the night variant is used when isNightUpdate() is
        // true.
        if (currInfo.isFromCache()) {
            weatherIconBack.setBackgroundResource(currInfo.isNightUpdate()
                    ?  WEATHER_NIGHT_ICON[currInfo.getIcon()]
                    : WEATHER_ICON[currInfo.getIcon()]);
        } else {
            weatherIconBack.setBackgroundResource(currInfo.isNightUpdate()
                    ?  WEATHER_NIGHT_BACKGROUND[currInfo.getBackground()]
                    : WEATHER_BACKGROUND[currInfo.getBackground()]);
        }
        // The pressure and humidity values are shown as the two ends of the range; "N" in the
        // pressure field blanks the whole range text.
        if ("N".equals(currInfo.getPressure())) {
            tempLowHighBack.setText("");
        } else {
            if (isNeedTempRtl()) {
                tempLowHighBack.setTextDirection(TEXT_DIRECTION_RTL);
            } else {
                tempLowHighBack.setTextDirection(TEXT_DIRECTION_LTR);
            }
            String high, low;
            // Located info runs both ends through WeatherUtils.celsiusToFahrenheit and appends the
            // Fahrenheit symbol; otherwise the parsed numbers are shown as they are, so pressure
            // "30" and humidity "20" give "30~20" followed by the degree symbol.
            if (currInfo.isLocated()) {
                high = String.format(Locale.getDefault(),"%d",
                        WeatherUtils.celsiusToFahrenheit(toIntegerDegree(currInfo.getPressure())));
                low = String.format(Locale.getDefault(),"%d",
                        WeatherUtils.celsiusToFahrenheit(toIntegerDegree(currInfo.getHumidity())));
                tempLowHighBack.setText(high + TEMP_CONNECTOR + low + mFahrenheitSymbol);
            } else {
                high = String.format(Locale.getDefault(),"%d",
                        toIntegerDegree(currInfo.getPressure()));
                low = String.format(Locale.getDefault(),"%d",
                        toIntegerDegree(currInfo.getHumidity()));
                tempLowHighBack.setText(high + TEMP_CONNECTOR + low + mDegreeSymbol);
            }
        }

        // The short form from shortConditionMap is used when there is one; otherwise the condition
        // is shown as received.
        String shortCondition = shortConditionMap.get(currInfo.getCondition());
        if (null != shortCondition) {
            weatherBack.setText(DEBUG_STRING ? TEST_WEATHER_CONDITION_LONG : shortCondition);
        } else {
            weatherBack.setText(DEBUG_STRING ? TEST_WEATHER_CONDITION_LONG : currInfo.getCondition());
        }

        // With no temperature all four digit views are blanked, including the one that otherwise
        // shows number_d.
        if (currInfo.getTemp() == null || "N".equals(currInfo.getTemp())) {
            degreeSignBack.setBackgroundResource(R.drawable.empty);
            degreeLeftBack.setBackgroundResource(R.drawable.empty);
            degreeRightBack.setBackgroundResource(R.drawable.empty);
            degreeBack.setBackgroundResource(R.drawable.empty);
        } else {
            degreeBack.setBackgroundResource(R.drawable.number_d);
            setTemperature(toIntegerDegree(currInfo.getTemp()), LABEL_BACK);
        }

        // "N" as the direction shows the no-wind string. Otherwise the wind label goes before the
        // direction for Spanish or Portuguese and after it elsewhere; the spaces added in
        // onAttachedToWindow separate the two parts.
        if ("N".equals(currInfo.getDirection())) {
            windBack.setText(R.string.no_wind);
        } else {
            if (WeatherUtils.isSpanishOrPortuguese()) {
                windBack.setText(mRealWind + currInfo.getDirection());
            } else {
                windBack.setText(DEBUG_STRING ? TEST_WIND_LONG : currInfo.getDirection() + mRealWind);
            }
        }
        // The city must be non-null, and noCity must already be loaded by onAttachedToWindow, or
        // the checks below throw.
        String city = currInfo.getCity();
        String cond = currInfo.getCondition();
        // The temperature views are shifted right less as the city or condition gets longer. The
        // first test that matches wins: the no-city text or either length of 5 or more gives 0; a
        // length of exactly 4 gives 13 dp; 3 gives 16 dp; shorter gives 30 dp. At density 3 those
        // are 0, 39, 48 and 90 pixels.
        if (noCity.equals(city)
                || city.length() >= 5 || (!TextUtils.isEmpty(cond) && cond.length() >= 5)) {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignBack.setTranslationX(0);
            degreeLeftBack.setTranslationX(0);
            degreeRightBack.setTranslationX(0);
            degreeBack.setTranslationX(0);
            mDegreeLocalisedBack.setTranslationX(0);
        } else if (city.length() == 4 || (!TextUtils.isEmpty(cond) && cond.length() == 4)) {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignBack.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            degreeLeftBack.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            degreeRightBack.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            degreeBack.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            mDegreeLocalisedBack.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
        } else if (city.length() >= 3 || (!TextUtils.isEmpty(cond) && cond.length() >= 3)) {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignBack.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            degreeLeftBack.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            degreeRightBack.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            degreeBack.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            mDegreeLocalisedBack.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
        } else {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignBack.setTranslationX(TRANSLATION_X * mDensity);
            degreeLeftBack.setTranslationX(TRANSLATION_X * mDensity);
            degreeRightBack.setTranslationX(TRANSLATION_X * mDensity);
            degreeBack.setTranslationX(TRANSLATION_X * mDensity);
            mDegreeLocalisedBack.setTranslationX(TRANSLATION_X * mDensity);
        }

        cityBack.setText(DEBUG_STRING ? TEST_WEATHER_CITY_LONG : city);
        // The helper is refreshed before formatting so the date reflects the current day.
        dateUtil.refresh();
        dateBack.setText(dateUtil.formatDate());

        // Digit drawables are used only for Celsius in languages outside isShowDegreeLocalised;
        // located info or those languages switch to a single text view, because the drawables have
        // no Fahrenheit symbol.
        if (!isShowDegreeLocalised() && !currInfo.isLocated()) {
            mDegreeLocalisedBack.setVisibility(View.GONE);
            degreeSignBack.setVisibility(View.VISIBLE);
            degreeLeftBack.setVisibility(View.VISIBLE);
            degreeRightBack.setVisibility(View.VISIBLE);
            degreeBack.setVisibility(View.VISIBLE);
        } else {
            mDegreeLocalisedBack.setVisibility(View.VISIBLE);
            degreeSignBack.setVisibility(View.GONE);
            degreeLeftBack.setVisibility(View.GONE);
            degreeRightBack.setVisibility(View.GONE);
            degreeBack.setVisibility(View.GONE);
            String degreeLocalised;
            if (currInfo.isLocated()) {
                degreeLocalised = String.format(Locale.getDefault(),"%d",
                        WeatherUtils.celsiusToFahrenheit(toIntegerDegree(currInfo.getTemp())));
                mDegreeLocalisedBack.setText(degreeLocalised + mFahrenheitSymbol);
            } else {
                degreeLocalised = String.format(Locale.getDefault(),"%d",
                        toIntegerDegree(currInfo.getTemp()));
                mDegreeLocalisedBack.setText(degreeLocalised + mDegreeSymbol);
            }
        }
    }

    /**
     * Same steps as updateBackData applied to the front views, so any change to one must be
     * repeated in the other to keep the two labels identical after a fade.
     */
    private void updateFrontData(WeatherWidget.WeatherInfo currInfo) {
        DebugLog.logIfModel(TAG, "updateFrontData..");
        DebugLog.logIfModel(TAG, " currentDirection: " + currInfo.getDirection()
                + ", currentWind: " + currInfo.getWind());

        if (currInfo.isFromCache()) {
            weatherIconFront.setBackgroundResource(currInfo.isNightUpdate()
                    ? WEATHER_NIGHT_ICON[currInfo.getIcon()]
                    : WEATHER_ICON[currInfo.getIcon()]);
        } else {
            weatherIconFront.setBackgroundResource(currInfo.isNightUpdate()
                    ?  WEATHER_NIGHT_BACKGROUND[currInfo.getBackground()]
                    : WEATHER_BACKGROUND[currInfo.getBackground()]);
        }
        if ("N".equals(currInfo.getPressure())) {
            tempLowHighFront.setText("");
        } else {
            if (isNeedTempRtl()) {
                tempLowHighFront.setTextDirection(TEXT_DIRECTION_RTL);
            } else {
                tempLowHighFront.setTextDirection(TEXT_DIRECTION_LTR);
            }
            String high, low;
            if (currInfo.isLocated()) {
                high = String.format(Locale.getDefault(),"%d",
                        WeatherUtils.celsiusToFahrenheit(toIntegerDegree(currInfo.getPressure())));
                low = String.format(Locale.getDefault(),"%d",
                        WeatherUtils.celsiusToFahrenheit(toIntegerDegree(currInfo.getHumidity())));
                tempLowHighFront.setText(high + TEMP_CONNECTOR + low + mFahrenheitSymbol);
            } else {
                high = String.format(Locale.getDefault(),"%d",
                        toIntegerDegree(currInfo.getPressure()));
                low = String.format(Locale.getDefault(),"%d",
                        toIntegerDegree(currInfo.getHumidity()));
                tempLowHighFront.setText(high + TEMP_CONNECTOR + low + mDegreeSymbol);
            }
        }

        String shortCondition = shortConditionMap.get(currInfo.getCondition());
        if (null != shortCondition) {
            weatherFront.setText(DEBUG_STRING ? TEST_WEATHER_CONDITION_LONG : shortCondition);
        } else {
            weatherFront.setText(DEBUG_STRING ? TEST_WEATHER_CONDITION_LONG : currInfo.getCondition());
        }

        if (currInfo.getTemp() == null || "N".equals(currInfo.getTemp())) {
            degreeSignFront.setBackgroundResource(R.drawable.empty);
            degreeLeftFront.setBackgroundResource(R.drawable.empty);
            degreeRightFront.setBackgroundResource(R.drawable.empty);
            degreeFront.setBackgroundResource(R.drawable.empty);
        } else {
            degreeFront.setBackgroundResource(R.drawable.number_d);
            setTemperature(toIntegerDegree(currInfo.getTemp()), LABEL_FRONT);
        }

        if ("N".equals(currInfo.getDirection())) {
            windFront.setText(R.string.no_wind);
        } else {
            if (WeatherUtils.isSpanishOrPortuguese()) {
                windFront.setText(mRealWind + currInfo.getDirection());
            } else {
                windFront.setText(DEBUG_STRING ? TEST_WIND_LONG : currInfo.getDirection() + mRealWind);
            }
        }

        String city = currInfo.getCity();
        String cond = currInfo.getCondition();
        // Same length thresholds as the back label, so both labels place the temperature at the
        // same offset and the swap at the end of the fade does not shift it.
        if (noCity.equals(city)
                || city.length() >= 5
                || (!TextUtils.isEmpty(cond) && cond.length() >= 5)) {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignFront.setTranslationX(0);
            degreeLeftFront.setTranslationX(0);
            degreeRightFront.setTranslationX(0);
            degreeFront.setTranslationX(0);
            mDegreeLocalisedFront.setTranslationX(0);
        } else if (city.length() == 4 || (!TextUtils.isEmpty(cond) && cond.length() == 4)) {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignFront.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            degreeLeftFront.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            degreeRightFront.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            degreeFront.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
            mDegreeLocalisedFront.setTranslationX(TRANSLATION_X/3f * 1.3f * mDensity);
        } else if (city.length() >= 3 || (!TextUtils.isEmpty(cond) && cond.length() >= 3)) {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignFront.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            degreeLeftFront.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            degreeRightFront.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            degreeFront.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
            mDegreeLocalisedFront.setTranslationX(TRANSLATION_X/3f * 1.6f * mDensity);
        } else {
            DebugLog.logIfModel(TAG, " city length: " + city.length());
            degreeSignFront.setTranslationX(TRANSLATION_X * mDensity);
            degreeLeftFront.setTranslationX(TRANSLATION_X * mDensity);
            degreeRightFront.setTranslationX(TRANSLATION_X * mDensity);
            degreeFront.setTranslationX(TRANSLATION_X * mDensity);
            mDegreeLocalisedFront.setTranslationX(TRANSLATION_X * mDensity);
        }

        cityFront.setText(DEBUG_STRING ? TEST_WEATHER_CITY_LONG : city);
        dateUtil.refresh();
        dateFront.setText(dateUtil.formatDate());
        // Must match the back label's choice so the front shows the same temperature form once it
        // takes over.
        if (!isShowDegreeLocalised() && !currInfo.isLocated()) {
            mDegreeLocalisedFront.setVisibility(View.GONE);
            degreeSignFront.setVisibility(View.VISIBLE);
            degreeLeftFront.setVisibility(View.VISIBLE);
            degreeRightFront.setVisibility(View.VISIBLE);
            degreeFront.setVisibility(View.VISIBLE);
        } else {
            mDegreeLocalisedFront.setVisibility(View.VISIBLE);
            degreeSignFront.setVisibility(View.GONE);
            degreeLeftFront.setVisibility(View.GONE);
            degreeRightFront.setVisibility(View.GONE);
            degreeFront.setVisibility(View.GONE);
            String degreeLocalised;
            if (currInfo.isLocated()) {
                degreeLocalised = String.format(Locale.getDefault(),"%d",
                        WeatherUtils.celsiusToFahrenheit(toIntegerDegree(currInfo.getTemp())));
                mDegreeLocalisedFront.setText(degreeLocalised + mFahrenheitSymbol);
            } else {
                degreeLocalised = String.format(Locale.getDefault(),"%d",
                        toIntegerDegree(currInfo.getTemp()));
                mDegreeLocalisedFront.setText(degreeLocalised + mDegreeSymbol);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DebugLog.logDebug(TAG, "onAttachedToWindow..");
        // Guarded by mRegist so a second attach without a detach does not register receivers
        // twice; each attach after a detach builds a new WeatherWidget.
        if (!mRegist) {
            Resources res = getResources();

            noNetwork = res.getString(R.string.no_network);
            noCity = res.getString(R.string.no_city);
            noData = res.getString(R.string.no_data);
            noWeatherApp = res.getString(R.string.no_weather_app);
            mRealWind = res.getString(R.string.real_wind);
            // Spanish and Portuguese put the wind label before the direction, so it gets a
            // trailing space; other non-CJK locales append it after the direction, so it gets a
            // leading space; CJK locales join the two with no space.
            if (WeatherUtils.isSpanishOrPortuguese()) {
                mRealWind = mRealWind + " ";
            } else if (WeatherUtils.isNonCjkLocale()) {
                mRealWind = " " + mRealWind;
            }
            // This view is passed as the update listener, so weather data reaches onWeatherUpdate
            // only after the strings above are loaded.
            widget = new WeatherWidget(mContext, 1,
                    this, noNetwork, noCity, noData,noWeatherApp);
            // Receivers are registered before the first location task is scheduled, so results of
            // that task can reach this view.
            widget.registerReceivers();
            widget.scheduleLocationTask();

            mRegist = true;
        }
    }

    @Override
    public void onClick(View v) {
        DebugLog.logDebug(TAG, "onClick..");
        // When the ROM allows uninstalling and the weather package is missing, every tap shows the
        // install dialog instead of its usual action.
        if (RomConfig.getInstance().isUninstallable()
                && !widget.isPackageInstalled(mContext, "com.vivo.weather")) {
            widget.showInstallDialog();
        } else if (v.getId() == R.id.refresh) {
            // Ignored while either animation runs. mWeatherInfo is cleared so the data that comes
            // back is not dropped as a repeat, then the broadcast asks for new data and the button
            // spins.
            if (!mRefreshAnimRunning && !mUpdateAnimRunning) {
                mWeatherInfo = null;
                widget.sendAlarmAlertBroadcast();
                playRefreshAnimator();
            }
            DebugLog.logIfModel(TAG, " refresh click..");
        } else if (v.getId() == getId()) {
            DebugLog.logIfModel(TAG, " panel click..");
            widget.launchWeatherApp();
        } else {
            // The loop checks every direct child except the last one, and a match opens the
            // weather app.
            for (int i = 0; i < getChildCount() - 1; i++) {
                if (v.getId() == getChildAt(i).getId()) {
                    DebugLog.logIfModel(TAG, " childAt(" + i + ") click..");
                    widget.launchWeatherApp();
                    return;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DebugLog.logDebug(TAG, "onDetachedFromWindow..");
        // Only the widget's receivers are released; the widget object stays until the next attach
        // replaces it.
        if (mRegist) {
            widget.unregisterReceivers();
            mRegist = false;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DebugLog.logDebug(TAG, "onFinishInflate..");

        // These lookups fill every view the update methods write to, so no update may run before
        // inflation has finished.
        labelBack = findViewById(R.id.label_back);
        cityBack = findViewById(R.id.city_back);
        weatherBack = findViewById(R.id.weather_back);
        tempLowHighBack = findViewById(R.id.temp_low_high_back);
        windBack = findViewById(R.id.wind_back);
        degreeSignBack = findViewById(R.id.degree_sign_back);
        degreeLeftBack = findViewById(R.id.degree_left_back);
        degreeRightBack = findViewById(R.id.degree_right_back);
        degreeBack = findViewById(R.id.degree_back);
        weatherIconBack = findViewById(R.id.weather_icon_back);
        dateBack = findViewById(R.id.date_back);

        labelFront = findViewById(R.id.label_front);
        cityFront = findViewById(R.id.city_front);
        weatherFront = findViewById(R.id.weather_front);
        tempLowHighFront = findViewById(R.id.temp_low_high_front);
        windFront = findViewById(R.id.wind_front);
        degreeSignFront = findViewById(R.id.degree_sign_front);
        degreeLeftFront = findViewById(R.id.degree_left_front);
        degreeRightFront = findViewById(R.id.degree_right_front);
        degreeFront = findViewById(R.id.degree_front);
        weatherIconFront = findViewById(R.id.weather_icon_front);
        dateFront = findViewById(R.id.date_front);
        mDegreeLocalisedBack = findViewById(R.id.degree_localised_back);
        mDegreeLocalisedFront = findViewById(R.id.degree_localised_front);

        refresh = findViewById(R.id.refresh);

        // Runs after the lookups, so the refresh button, being a child, gets this listener too and
        // is handled by its id in onClick.
        setChildClickListeners();
    }

    /**
     * @see WeatherWidget.WeatherUpdateListener
     */
    @Override
    public void onWeatherUpdate(WeatherWidget.WeatherInfo currInfo) {
        // Refreshing the date helper first means a new day counts as a change even when the
        // weather is the same.
        DebugLog.logDebug(TAG, "onWeatherUpdate..");
        dateUtil.refresh();
        // The update is dropped only when the back label already shows today's date and the new
        // info matches the last one shown; otherwise the info is stored and the labels are
        // redrawn.
        if (dateUtil.formatDate().equals(dateBack.getText())
                && currInfo.isSameWeather(mWeatherInfo)) {
            DebugLog.logIfModel(TAG, "\tweather is no change, return..");
            return;
        }
        mWeatherInfo = currInfo;
        playWeatherUIChangeAnimator(mIsActive, currInfo);
    }
}
