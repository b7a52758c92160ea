/*
 * Captures the current moment and locale when built or refreshed, then formats that captured
 * moment as an abbreviated month and day with no year. The date shown is the one taken at the last
 * refresh, so callers must call refresh for it to move forward.
 */
package com.vivo.dream.weather;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * 获取本地时间的帮助类
 *
 */

public class DateHelper {
    private Calendar calendar ;
    private int dayOfMonth;
    private boolean isNonUsLocale;
    private Context context;
    private int month;

    public DateHelper(Context context) {
        this.context = context;
        refresh();
    }

    public void refresh() {
        isNonUsLocale = !Locale.getDefault().equals(Locale.US);
        calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DATE);
    }


    /**
     *  格式日期
     *
     * @return String
     */
    public String formatDate() {
        String date = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        return date != null ? date : "";
    }
}
