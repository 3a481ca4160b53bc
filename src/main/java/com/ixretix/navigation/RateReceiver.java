/*
 * Handles the buttons of a rating notification. Each press cancels the notification with id 2,
 * stores when to ask again, may open a store page, logs the choice and closes the notification
 * drawer. The chosen button arrives as the "action" string extra, and the delay saved in
 * timeAppRaterNextAsk depends on it: 14 days for later, 240 days after opening any store, and 440
 * days for no.
 */
package com.ixretix.navigation;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class RateReceiver extends BroadcastReceiver {

    //Button ACTION RECEIVER

    public void logSelection(String firebaseEvent, String firebaseResult){
        // Only writes the event and result to the log as "event : result".
        try {
            Log.i("firebaseRatingResult :", (firebaseEvent + " : " + firebaseResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);

        // One editor is shared by all branches; an action that matches none of them never calls
        // apply, so nothing is saved.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String action = intent.getStringExtra("action");

        if(action.equals("later")){
            // 1000L*60*60*24*14 = 1,209,600,000 ms, so the next ask is fourteen days from now in
            // epoch milliseconds.
            editor.putLong("timeAppRaterNextAsk", (Calendar.getInstance().getTimeInMillis() + ((1000L*60*60*24*14))));
            editor.apply();
            logSelection("selected", "LATER");
        }else if(action.equals("GOOGLE")){

            // A market: URI built from this app's package name, for an installed store app to
            // handle.
            String appPackageName = "market://details?id=" + context.getApplicationContext().getPackageName();

            try {
                // The long literal keeps the product in long arithmetic: 240 days is
                // 20,736,000,000 ms, which would overflow a 32-bit int. The times are saved before
                // the store opens, so they hold even if the launch fails.
                editor.putLong("timeAppRaterNextAsk", (Calendar.getInstance().getTimeInMillis() + ((1000L*60*60*24*240))));
                editor.putLong("timeAppRaterYesGoogle", (Calendar.getInstance().getTimeInMillis()));
                editor.apply();

                Intent intentG = new Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName));
                // A receiver context has no activity task, so the new-task flag is needed to start
                // an activity from it.
                intentG.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intentG);

            } catch (Exception e) {
                e.printStackTrace();
            }
            logSelection("selected", "GOOGLE");
        }
        else if(action.equals("FITBIT")) {
            try {
                editor.putLong("timeAppRaterNextAsk", (Calendar.getInstance().getTimeInMillis() + ((1000L*60*60*24*240))));
                // All the watch-store branches write timeAppRaterYesWatch, so only the time of the
                // latest such choice is kept.
                editor.putLong("timeAppRaterYesWatch", (Calendar.getInstance().getTimeInMillis()));
                editor.apply();

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.fitbit.com/details/103bd4ab-b865-4e02-a235-f7527e44b91f"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(i);

            } catch (Exception e) {
                e.printStackTrace();
            }
            logSelection("selected", "FITBIT");
        }
        else if(action.equals("GARMIN")) {
            try {
                editor.putLong("timeAppRaterNextAsk", (Calendar.getInstance().getTimeInMillis() + ((1000L*60*60*24*240))));
                editor.putLong("timeAppRaterYesWatch", (Calendar.getInstance().getTimeInMillis()));
                editor.apply();

                // Store opening is delegated to a static helper field on MainActivity, which must
                // already be set; otherwise the exception is caught after the times have been
                // saved.
                MainActivity.garminHelper.openStore(context);

            } catch (Exception e) {
                e.printStackTrace();
            }
            logSelection("selected", "GARMIN");
        }
        else if(action.equals("HUAWEI")) {
            try {
                editor.putLong("timeAppRaterNextAsk", (Calendar.getInstance().getTimeInMillis() + ((1000L*60*60*24*240))));
                editor.putLong("timeAppRaterYesWatch", (Calendar.getInstance().getTimeInMillis()));
                editor.apply();

                Intent iHuawei = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.huawei.com/app/C105619073"));
                iHuawei.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(iHuawei);

            } catch (Exception e) {
                e.printStackTrace();
            }
            logSelection("selected", "HUAWEI");
        }
        else if(action.equals("no")) {
            // 440 days = 38,016,000,000 ms, the longest wait of all the choices.
            editor.putLong("timeAppRaterNextAsk", (Calendar.getInstance().getTimeInMillis() + ((1000L*60*60*24*440))));
            editor.apply();
            logSelection("selected", "NO");
        }

        //Close the Notification Drawer
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
