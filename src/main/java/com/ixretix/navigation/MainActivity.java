/*
 * Shows the start screen with the notification access status and the Garmin card, and holds the
 * process-wide flags and watch helpers as static fields. Other classes read and set these fields
 * directly; for example, HuaweiManager's receiver sets huaweiClosed. The static helpers are
 * created when the class loads, so they exist even before any activity does. Two static entry
 * points need no activity: isPackageInstalled and showRatingNotification.
 */
package com.ixretix.navigation;

import app.watch.DrawableIds;
import app.watch.GarminManager;
import app.watch.HuaweiManager;
import app.watch.LayoutIds;
import app.watch.WatchMessageBuilder;
import app.watch.WearMessenger;
import app.watch.WearSocketMessenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.huawei.updatesdk.UpdateSdkAPI;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

import java.util.Calendar;

/**
 * The app's start screen. It also holds the state and the watch helpers that the listener
 * service, the messengers and the receivers share.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the newest activity and null until one is created.
     */
    public static MainActivity instance;

    public static boolean wearAppActive = false;
    public static boolean firstStartBuilt = false;
    public static boolean wearSendEnabled = false;
    public static boolean watchConnected = false;
    public static boolean listenerActivityStarted = false;
    public static boolean licensed = true;
    public static boolean fullVersion = false;
    public static boolean isPaidVersion = false;
    public static boolean showTranslationHelp = false;

    public static boolean wearOsInstalled = false;
    public static boolean fitbitInstalled = false;
    public static boolean zeppInstalled = false;
    public static boolean garminInstalled = false;
    public static boolean huaweiInstalled = false;

    public static boolean garminAppConnected = false;
    /**
     * garminCardDismissed and garminAppInstalled each hide the Garmin card in refreshUi.
     */
    public static boolean garminAppExited = false;
    public static boolean garminAppInstalled = false;
    public static boolean garminCardDismissed = false;
    public static boolean garminConnectionReset = false;
    public static boolean huaweiClosed = false;

    /**
     * Gates for each transport in buildMessage: every transport gets the message unless its gate
     * is closed or it is paused.
     */
    public static boolean wearOsEnabled = true;
    public static boolean wearOsPaused = false;
    public static boolean garminEnabled = true;
    public static boolean garminPaused = false;
    public static boolean huaweiEnabled = true;
    public static boolean huaweiPaused = false;
    public static boolean fitbitEnabled = true;
    public static boolean outwardDataExchangeEnabled = false;

    /**
     * Each helper is created once at class load and shared, so state such as HuaweiManager's link
     * lives as long as the process.
     */
    public static WearMessenger wearOsHelper = new WearMessenger();
    public static WearSocketMessenger fitbitHelper = new WearSocketMessenger();
    public static GarminManager garminHelper = new GarminManager();
    public static HuaweiManager huaweiHelper = new HuaweiManager();

    /**
     * The update dialog's button opens this page.
     */
    private static final String appGalleryPage = "https://appgallery.huawei.com/app/C105619073";

    /**
     * Flags 0 ask only whether the package exists; NameNotFoundException is the only failure read
     * as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posts the rating question as notification 2 once timeAppRaterNextAsk has passed. Each button
     * hands RateReceiver its "action"; a store button is offered for each installed watch
     * companion.
     */
    public static void showRatingNotification(Context context) {
        // The default 0 lets the first call through, as any current time is later than 0.
        long nextAsk = PreferenceManager.getDefaultSharedPreferences(context).getLong("timeAppRaterNextAsk", 0);
        if (Calendar.getInstance().getTimeInMillis() < nextAsk) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound is cleared so the rating prompt is silent; creating a channel whose id already
        // exists does not add a second one.
        NotificationChannel channel = new NotificationChannel("my_channel_01", "General", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01")
                .setContentTitle("Do you like the app?")
                .setContentText("Please rate it in the store.")
                .setSmallIcon(DrawableIds.iconNotification)
                .setAutoCancel(true);
        // Each button carries its own "action" extra for RateReceiver.
        builder.addAction(0, "Later", rateIntent(context, "later"));
        builder.addAction(0, "Rate", rateIntent(context, "GOOGLE"));
        // Either Fitbit or Zepp being installed offers the same FITBIT action.
        if (fitbitInstalled || zeppInstalled) {
            builder.addAction(0, "Rate the watch app", rateIntent(context, "FITBIT"));
        }
        if (garminInstalled) {
            builder.addAction(0, "Rate the Garmin app", rateIntent(context, "GARMIN"));
        }
        if (huaweiInstalled) {
            builder.addAction(0, "Rate the Huawei app", rateIntent(context, "HUAWEI"));
        }
        builder.addAction(0, "No", rateIntent(context, "no"));
        // Id 2 makes a new rating notification replace an earlier one still shown.
        notificationManager.notify(2, builder.build());
    }

    private static PendingIntent rateIntent(Context context, String action) {
        Intent intent = new Intent(context, RateReceiver.class).putExtra("action", action);
        // PendingIntent matching ignores extras, so with one request code every button would share
        // one PendingIntent and carry the last action; the action's hash keeps them apart.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // instance is set before the layout, so the activity is reachable while its views are
        // built.
        setContentView(LayoutIds.layoutMain);

        // The licence notification opens this screen with "buy": show the app's store page.
        if (getIntent().hasExtra("buy")) {
            // A market: URI opens the store app on this app's own page; openPage logs it when no
            // app can handle it.
            openPage("market://details?id=" + getPackageName());
        }

        UpdateSdkAPI.checkAppUpdate(this, new UpdateCheckCallback(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume updates the status after the user returns from the access
        // settings.
        refreshUi();
    }

    public void refreshUi() {
        boolean enabled = WatchMessageBuilder.isNotificationListenerEnabled(this);
        ((TextView) findViewById(R.id.accessStatus)).setText(enabled ? "Notification access is on" : "Notification access is off");
        findViewById(R.id.giveAccessButton).setVisibility(enabled ? View.GONE : View.VISIBLE);
        // The card stays visible only while it is neither dismissed nor the Garmin app installed.
        findViewById(R.id.garminCard).setVisibility(garminCardDismissed || garminAppInstalled ? View.GONE : View.VISIBLE);
    }

    public void onClickButtonGiveAccess(View v) {
        try {
            // An exception is caught for devices where no activity answers this settings action.
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickFaq(View v) {
        startActivity(new Intent(this, FaqActivity.class));
    }

    public void onClickSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onClickGarminStore(View v) {
        garminHelper.openStore(this);
    }

    /**
     * Tells of a new version in AppGallery, with a button to its page there.
     */
    public void showUpdateDialog(boolean forceUpdate, ApkUpgradeInfo info) {
        // With forceUpdate the dialog cannot be cancelled and has no other button, so Update is
        // its only way out.
        new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage("Version " + info.getVersionName() + " is available.")
                .setCancelable(!forceUpdate)
                .setPositiveButton("Update", (dialog, which) -> openPage(appGalleryPage))
                .show();
    }

    /**
     * startActivity throws when no installed app handles the URI; the error is only logged.
     */
    private void openPage(String page) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        } catch (Exception e) {
            Log.e("Main", "No activity for " + page);
        }
    }
}
