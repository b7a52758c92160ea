/*
 * Receives broadcasts and drops any without an action or without the expected "check_from" extra.
 * It then sends the integer "event" extra to VCodeHelper or FFPMHelper, depending on the action.
 */
package com.vivo.dream.weather.datavcd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.dream.weather.DebugLog;

public class VCD_BroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();

        // TextUtils.equals treats a missing extra as null, which never matches, so such intents
        // stop here.
        String check_from = intent.getStringExtra("check_from");
        if(!TextUtils.equals(check_from, "check_from.value.com.vivo.dream.weather")) {
            return;
        }

        DebugLog.logIfModel("DreamWeather.VCD_BroadcastReceiver","VCD_BroadcastReceiver onReceive...action = " + action);

        // Defaults to -1, which matches no case below, so an intent without this extra is logged
        // but does nothing.
        int event = intent.getIntExtra("event", -1);


        if(action.equals("com.vivo.dream.weather.vcd")) {

            switch(event) {

                case 1:
                    VCodeHelper.getInstance(context).reportInstall();
                    break;

                case 2:

                    //EnterDreamWeatherApp
                    VCodeHelper.getInstance(context).reportEnterApp();
                    break;

            }

        } else if(action.equals("com.vivo.dream.weather.ffpm")) {

            // Only event 1002 is handled for this action.
            switch(event) {

                case 1002:

                    //FFPM reportException
                    FFPMHelper.getInstance(context).reportException();
                    break;

            }
        }
    }
}
