/*
 * Shows a help screen whose buttons open system settings screens, a store page or an email draft,
 * and whose cards adapt to the device. onCreate inflates the view binding, pads the root layout by
 * the system-bar insets, wires the back button and, once notification access is granted, asks for
 * a battery-optimization exemption. onResume re-checks the device and the listener setting each
 * time the screen returns to the foreground, so the cards update after the user comes back from a
 * settings screen. The onClick methods are reached from the layout, and most catch their own
 * failures, so a missing settings screen only shows a toast or does nothing.
 */
package com.ixretix.navigation;

import app.watch.NavigationApps;
import app.watch.WatchMessageBuilder;
import app.watch.ColorIds;
import app.watch.ViewIds;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.customview.widget.Openable;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.ixretix.navigation.databinding.ActivityFaqBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FaqActivity extends AppCompatActivity {

    /**
     * View binding created in onCreate; it must exist before the back button listener is attached.
     */
    private ActivityFaqBinding binding;

    /**
     * Pads the view by the union of system-bar and display-cutout insets, so content stays clear
     * of the bars and any cutout; for example, a 63 px status bar and a 126 px navigation bar give
     * top padding 63 and bottom padding 126. The insets are returned unconsumed, so child views
     * still receive them.
     */
    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
        return insets;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Lets the navigation controller of the nav host fragment pop one destination, with no
        // drawer to close; the default up handling runs only when there is nothing to pop.
        return NavigationUI.navigateUp(Navigation.findNavController(this, ViewIds.navHostFragment), (Openable) null) || super.onSupportNavigateUp();
    }

    public void onClickButtonDisableAccess(View v) {
        try {
            Log.i("onClickButtonGiveAccess", "onClickButtonDisableAccess");

            // Opens the system notification-access list by its raw action string; when no activity
            // handles it, the catch tells the user where to find that screen by hand.
            Intent myIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(myIntent);

        } catch (Exception e) {
            e.printStackTrace();

            for (int i = 0; i < 7; i++) {
                Toast.makeText(getBaseContext(), "Could not load window, please go to: Settings > Security > Notification Access and enable this app", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onClickButtonGiveAccess(View v) {
        // Delegates to MainActivity through its static instance, so MainActivity must have been
        // created first; null is passed as the view.
        MainActivity.instance.onClickButtonGiveAccess(null);
    }

    public void onClickButtonMail(View v) {
        try {
            // Both stay "NA" in the email if the package lookup below fails.
            String appVersion = "NA", installDate = "NA";

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            // Installs a VM policy with no checks enabled, replacing whatever policy was active,
            // before the chooser is launched.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            try {
                PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pinfo.versionName;
                // Formats the first install time as day, month and four-digit year separated by
                // dots.
                installDate = new SimpleDateFormat("dd.MM.yyyy").format(new Date(pinfo.firstInstallTime));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String langCountry = Locale.getDefault().getLanguage();

            boolean powerSaving = false;
            final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // Reported as ON or OFF in the header.
            if (pm.isPowerSaveMode()) {
                powerSaving = true;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());


            // Both flags default to false, so a fresh install reports false for each.
            boolean mapsNotificationDetected = preferences.getBoolean("mapsNotificationDetected", false);
            boolean calendar30 = preferences.getBoolean("full_version_subscription2", false);


            String message = "";

            try {
                // Builds a two-line diagnostic header, for example "Device: [maker, model,
                // release, sdk]" and then "Versions: [en-US, OFF, false, appVersion, false,
                // installDate]". The language and country are joined by a dash, and a prompt for
                // the user's text follows. If anything here throws, message stays empty and the
                // email still opens.
                message = "Device: [" + android.os.Build.MANUFACTURER + ", " + android.os.Build.MODEL + ", " + android.os.Build.VERSION.RELEASE + ", " + currentapiVersion +
                        "]\nVersions: [" + langCountry
                        + "-" + getResources().getConfiguration().locale.getCountry() + ", "
                        + (powerSaving ? "ON" : "OFF") + ", " + mapsNotificationDetected + ", " + appVersion + ", " + calendar30 + ", " + installDate +
                        "]\n\n\nPlease write your request here:\n";

            } catch (Exception e) {
                e.printStackTrace();
            }


            // ACTION_SEND with text/plain, wrapped in a chooser, lets any app that sends text take
            // the draft; the outer catch turns a missing handler into a toast.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Navigation App Contact");

            email.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(email, "Send E-mail..."));
        } catch (Exception e) {
            Toast.makeText(this, "Could not open email program", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public void onClickButtonMapsNotifications(View v) {
        Log.i("onClickButton", "onClickButtonMapsNotifications ");
        try {
            Intent intent = new Intent();
            // All three branches open the per-app notification settings for the package in
            // NavigationApps.googleMaps. Above API 26 the new-task flag is added, at exactly 26 it
            // is not, and below 26 the older app_package and app_uid extras are sent instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, NavigationApps.googleMaps);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, NavigationApps.googleMaps);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", NavigationApps.googleMaps);
                // The uid lookup throws if that package is not installed; the empty catch then
                // means the button does nothing.
                intent.putExtra("app_uid", getPackageManager().getApplicationInfo(NavigationApps.googleMaps, 0).uid);
            }
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    public void onClickPowerSaving(View v) {
        Log.i("onClickButton", "onClickOpenFaq ");
        try {
            // Exact, case-sensitive match on the manufacturer string. Matching devices get the
            // vendor's own battery screen, whose package name differs above API 24 from the one
            // used at or below it.
            if ("samsung".equals(Build.MANUFACTURER)) {
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                } else {
                    intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Falls back to the general settings screen when the vendor screen is absent;
                    // a failure there is swallowed by the outer catch.
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
            } else {
                // Every other device goes straight to the battery saver settings.
                startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
            }
        } catch (ActivityNotFoundException e) {
        }
    }


    public void onClickUninstall(View v) {
        Log.i("onClickButton", "onClickUninstall ");
        try {
            // Opens the app's store listing through whatever handles ACTION_VIEW for this web URI;
            // with no handler, only a stack trace is printed.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.ixretix.navigation"));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFaqBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Applies the padding helper to the root layout whenever insets are dispatched to it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.mainLayout), (v, insets) -> applyInsetsPadding(v, insets));

        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            // The battery exemption is requested only after notification access has been granted;
            // a failure in either check is logged and ignored.
            if (WatchMessageBuilder.isNotificationListenerEnabled(getApplicationContext())) {
                try {
                    String packageName = getApplicationContext().getPackageName();
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations");
                        } else {
                            Log.i("WhitelistBattery", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            // Opens the system prompt to exempt this package from battery
                            // optimization, identified by a package: URI; the prompt reappears on
                            // every creation until the user accepts.
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                            startActivity(myIntent);
                        }
                    }
                } catch (Exception g) {
                    Log.i("error", g.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        try {
            String manufacturer = Build.MANUFACTURER;
            Log.i("phone manufacturer:", manufacturer);
            // Lower-cases the manufacturer before the substring test, so any capitalization
            // matches; on every other device the manufacturer-specific card is hidden.
            if ((manufacturer.toLowerCase()).contains("huawei")) {
                Log.i("PHONE TYPE:", "IS HUAWEI");
            } else {
                CardView card = findViewById(ViewIds.huaweiCard);
                card.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            CardView card = findViewById(ViewIds.notificationAccessCard);

            // Reads the system setting that lists enabled notification listeners and looks for
            // this app's package name as a substring. When the setting is unset, the read returns
            // null, the check throws, and the card keeps the visibility set by its layout.
            String enabledListeners = Settings.Secure.getString(getBaseContext().getContentResolver(), "enabled_notification_listeners");

            if (enabledListeners.contains("com.ixretix.navigation")) {

                card.setVisibility(View.GONE);
            } else {
                card.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            ImageView imageView = findViewById(ViewIds.firstFaqIcon);
            // Tints each of the five FAQ icons with the accent colour on every resume.
            imageView.setColorFilter(getApplicationContext().getResources().getColor(ColorIds.colorAccent));

            imageView = findViewById(ViewIds.secondFaqIcon);
            imageView.setColorFilter(getApplicationContext().getResources().getColor(ColorIds.colorAccent));

            imageView = findViewById(ViewIds.thirdFaqIcon);
            imageView.setColorFilter(getApplicationContext().getResources().getColor(ColorIds.colorAccent));

            imageView = findViewById(ViewIds.fourthFaqIcon);
            imageView.setColorFilter(getApplicationContext().getResources().getColor(ColorIds.colorAccent));

            imageView = findViewById(ViewIds.fifthFaqIcon);
            imageView.setColorFilter(getApplicationContext().getResources().getColor(ColorIds.colorAccent));

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

}
