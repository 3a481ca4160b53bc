/*
 * Drives the FAQ screen under Robolectric and checks what it shows and which intents its buttons
 * fire, reading started intents in order from the shadow application's queue. Which cards are
 * visible depends on the manufacturer set through ShadowBuild and on notification access, which
 * the activity checks again on resume. Buttons are found by their visible text through the click
 * helper shared with the main screen's test, which insists on exactly one match.
 */
package com.ixretix.navigation;

import static com.ixretix.navigation.MainActivityTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import app.watch.ColorIds;
import app.watch.NavigationApps;
import app.watch.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    /**
     * getNextStartedActivity removes the intent it returns from the queue, so each click here is
     * followed by one read.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Ids come from ViewIds rather than R.
     */
    private static int visibility(FaqActivity faq, int id) {
        return faq.findViewById(id).getVisibility();
    }

    /** The Huawei card shows only on a Huawei; the access card hides once access is granted, which asks for the battery exemption. */
    @Test
    public void cardsFollowPhoneAndAccess() {
        // A manufacturer the card isn't meant for keeps it hidden, and no activity is started.
        ShadowBuild.setManufacturer("samsung");
        ActivityController<FaqActivity> controller = Robolectric.buildActivity(FaqActivity.class).setup();
        assertEquals(View.GONE, visibility(controller.get(), ViewIds.huaweiCard));
        assertEquals(View.VISIBLE, visibility(controller.get(), ViewIds.notificationAccessCard));
        assertNull(app.getNextStartedActivity());

        // Granting access takes effect only after pause and resume, which re-evaluate the cards.
        Notifications.grantAccess();
        controller.pause().resume();
        assertEquals(View.GONE, visibility(controller.get(), ViewIds.notificationAccessCard));

        // A fresh activity is built because the manufacturer is read during setup; that same setup
        // starts the battery exemption request for this app's own package.
        ShadowBuild.setManufacturer("HUAWEI");
        FaqActivity huawei = Robolectric.buildActivity(FaqActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(huawei, ViewIds.huaweiCard));
        Intent exemption = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:com.ixretix.navigation", exemption.getDataString());
    }

    /** The five FAQ icons are tinted with the accent colour. */
    @Test
    public void iconsAreTintedWithTheAccentColour() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // assertEquals compares the filters by colour and mode, so each icon must carry the accent
        // colour with SRC_ATOP.
        PorterDuffColorFilter accent = new PorterDuffColorFilter(faq.getColor(ColorIds.colorAccent), PorterDuff.Mode.SRC_ATOP);
        for (int id : new int[]{ViewIds.firstFaqIcon, ViewIds.secondFaqIcon, ViewIds.thirdFaqIcon, ViewIds.fourthFaqIcon, ViewIds.fifthFaqIcon}) {
            assertEquals(accent, ((ImageView) faq.findViewById(id)).getColorFilter());
        }
    }

    /** Each button starts the screen it names; Back closes the FAQ. */
    @Test
    public void buttonsStartTheirIntents() {
        Robolectric.buildActivity(MainActivity.class).setup();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();

        // Both access buttons open the same listener settings screen.
        click(faq, "Disable access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", app.getNextStartedActivity().getAction());
        click(faq, "Give access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", app.getNextStartedActivity().getAction());

        // The per-app notification settings intent names the maps package in an extra and carries
        // FLAG_ACTIVITY_NEW_TASK.
        click(faq, "Maps notifications");
        Intent maps = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, maps.getAction());
        assertEquals(NavigationApps.googleMaps, maps.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue((maps.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Before the manufacturer changes, the generic battery saver screen opens; afterwards the
        // same button targets a vendor battery component, so the manufacturer is read at click
        // time.
        click(faq, "Power saving");
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, app.getNextStartedActivity().getAction());
        ShadowBuild.setManufacturer("samsung");
        click(faq, "Power saving");
        assertEquals("com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity", app.getNextStartedActivity().getComponent().flattenToString());

        // Mail is wrapped in a chooser; the inner ACTION_SEND intent holds the recipient, the
        // subject and a body that begins with device details including the manufacturer set just
        // above.
        click(faq, "Mail");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Navigation App Contact", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device: [samsung, "));

        // Uninstall opens the app's web store listing.
        click(faq, "Uninstall");
        Intent store = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixretix.navigation", store.getDataString());

        // Back finishes the FAQ instead of starting another screen.
        click(faq, "Back");
        assertTrue(faq.isFinishing());
    }
}
