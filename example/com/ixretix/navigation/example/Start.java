/*
 * Drives the app end to end inside Robolectric from a plain main method. main hands the input path
 * to the test through a system property, and JUnitCore runs the single test. That test sets up the
 * activity, the companion packages, the watches and both services, then replays the input file
 * line by line. Each replayed line either posts a notification to the listener or removes one, and
 * the main looper is drained so the app reacts before the next line. The test ends in an endless
 * looper loop, so it only finishes by throwing.
 */
package com.ixretix.navigation.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;


import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.huawei.wearengine.WatchLink;
import com.ixretix.navigation.ListenerService;
import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the app under Robolectric, which plays Android's part. It starts
 * MainActivity as the launcher does and saves a picture of its screen, installs the Fitbit, Garmin
 * and Huawei companion apps and pairs a Garmin and a Huawei watch through the stand-ins, creates the
 * services as the system does, hands the listener the notifications that the input file describes,
 * prints what the paired watches received, then keeps the main looper turning so that the app's
 * servers go on serving until the command is stopped.
 */
public class Start {

    /**
     * JUnitCore creates Run itself and cannot pass it arguments, so the input path travels as the
     * "example.input" system property; with no argument the bundled Google Maps script is used.
     */
    public static void main(String[] args) {
        System.setProperty("example.input", args.length > 0 ? args[0] : "example/google-maps.txt");
        Result result = new JUnitCore().run(Run.class);
        // run never returns normally because of its final loop, so these lines are reached only
        // when it throws; the trace is printed and the exit status is 1.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void run() throws Exception {
            // Routes android.util.Log output to the console, so the app's own log lines appear
            // beside the printed results.
            ShadowLog.stream = System.out;
            Context context = RuntimeEnvironment.getApplication();
            ComponentName listener = new ComponentName(context, NotificationListenerService.class);
            // The user has given the app notification access.
            Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());

            // setup() takes the activity through create, start and resume, so onResume's refreshUi
            // has already run here.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks posted to the main looper during start-up, so the screen is laid out
            // before it is drawn; Bitmap.createBitmap throws on a width or height of 0.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // FileOutputStream fails with FileNotFoundException if the target directory does not
            // exist; PNG ignores the quality value of 100, being lossless.
            try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/main-activity.png");

            // The companion apps are installed, and a Garmin and a Huawei watch are paired.
            for (String companion : new String[] {"com.fitbit.FitbitMobile", "com.garmin.android.apps.connectmobile", "com.huawei.health"}) {
                PackageInfo info = new PackageInfo();
                info.packageName = companion;
                // Once a package is registered, getPackageInfo finds it, so
                // MainActivity.isPackageInstalled returns true for it.
                shadowOf(context.getPackageManager()).installPackage(info);
            }
            ConnectIQ garminWatch = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS);
            garminWatch.connectDevice(new IQDevice(1, "Garmin watch"));
            WatchLink huaweiWatch = WatchLink.getInstance(context);
            huaweiWatch.connect("Huawei watch");

            NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
            // Robolectric creates the service but does not bind it as the system would, so the
            // connect callback is called by hand.
            service.onListenerConnected();
            Robolectric.setupService(ListenerService.class);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // The notifications built below use the channel id "navigation", so it is created
            // first.
            notificationManager.createNotificationChannel(new NotificationChannel("navigation", "Navigation", NotificationManager.IMPORTANCE_LOW));

            // Counts only posted lines, so the first posted notification gets id 1 and each later
            // one the next number.
            int id = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Fields are action, package, title, text, subText and an optional icon path; for
                // example "post | net.osmand | Turn left | 200 m | 5 min" posts under net.osmand.
                // The -1 limit keeps trailing empty fields, and any action other than "remove"
                // posts, which needs at least five fields.
                String[] fields = line.split(" \\| ", -1);
                String packageName = fields[1].trim();
                if (fields[0].trim().equals("remove")) {
                    StatusBarNotification removed = null;
                    // Every active notification of the package is cancelled, but the listener is
                    // told only of the last one found; a package with none active causes no
                    // callback.
                    for (StatusBarNotification sbn : service.getActiveNotifications()) {
                        if (sbn.getPackageName().equals(packageName)) {
                            removed = sbn;
                            service.cancelNotification(sbn.getKey());
                        }
                    }
                    if (removed != null) {
                        service.onNotificationRemoved(removed);
                    }
                } else {
                    Notification.Builder builder = new Notification.Builder(context, "navigation")
                            .setContentTitle(fields[2]).setContentText(fields[3]).setSubText(fields[4])
                            .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                            .setOngoing(true);
                    if (fields.length > 5 && !fields[5].trim().isEmpty()) {
                        // The path is relative to src/main/res, so the command must be run from
                        // the project root.
                        builder.setLargeIcon(Icon.createWithBitmap(BitmapFactory.decodeStream(new FileInputStream("src/main/res/" + fields[5].trim()))));
                    }
                    // The package doubles as the op package and the tag is null; the post time is
                    // the current clock, so each post carries a later time than the one before.
                    StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, ++id, null, Process.myUid(), Process.myPid(), builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
                    // Registering it with the shadow makes getActiveNotifications return it, which
                    // is how a later "remove" line finds it.
                    shadowOf(service).addActiveNotification(sbn);
                    service.onNotificationPosted(sbn);
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Spaces the lines at least a second apart, so consecutive post times differ and
                // the app sees time move forward between updates.
                Thread.sleep(1000);
            }

            for (Object message : garminWatch.getSentMessages()) {
                System.out.println("Garmin watch received: " + message);
            }
            for (String message : huaweiWatch.getSentMessages()) {
                System.out.println("Huawei watch received: " + message);
            }
            // 57210 is LocalHttpServer.PORT.
            System.out.println("Serving: WebSocket on 127.0.0.1:57209, HTTP on 127.0.0.1:57210. Stop with Ctrl-C.");
            // Keeps draining the main looper so work that the servers' threads post to it still
            // runs; nothing leaves this loop but stopping the process.
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
