/*
 * Checks the main screen under Robolectric: the access status text and button, the screens its
 * buttons open, the watch-app card, and two other ways in, an intent extra that opens the store
 * and an update callback that shows a dialog. Before each test the static card flags are reset and
 * the secure setting that lists enabled notification listeners is cleared, so access starts off
 * and the card is eligible to show. Buttons are found by their visible text, and started
 * activities are read one at a time from the shadow application's queue.
 */
package com.ixretix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        // These statics outlive a single test, so both are reset before each one.
        MainActivity.garminCardDismissed = MainActivity.garminAppInstalled = false;
        // A null listener list means no listener is enabled, which the screen shows as access off.
        Settings.Secure.putString(Notifications.context().getContentResolver(), "enabled_notification_listeners", null);
    }

    /**
     * Also used by the FAQ test: finds views whose text contains the string, ignoring case,
     * requires exactly one match and fails if the click reached no listener.
     */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        assertTrue(found.get(0).performClick());
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.accessStatus)).getText().toString();
    }

    /** The status and the give-access button follow notification access. */
    @Test
    public void accessStatusFollowsNotificationAccess() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Notification access is off", status(controller.get()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.giveAccessButton).getVisibility());

        // The status is refreshed on resume, hence the pause and resume after access is granted.
        Notifications.grantAccess();
        controller.pause().resume();
        assertEquals("Notification access is on", status(controller.get()));
        assertEquals(View.GONE, controller.get().findViewById(R.id.giveAccessButton).getVisibility());
    }

    /** The buttons open the access settings, the FAQ, the settings and the Garmin store. */
    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each click is followed by one read of the queue; the final null shows that no click
        // started a second activity.
        click(activity, "Give notification access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", app.getNextStartedActivity().getAction());
        click(activity, "FAQ");
        assertEquals(FaqActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        click(activity, "Settings");
        assertEquals(SettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        click(activity, "Garmin store");
        assertEquals("https://apps.garmin.com/en/apps/YOUR_CONNECT_IQ_APP_ID", app.getNextStartedActivity().getDataString());
        assertNull(app.getNextStartedActivity());
    }

    /** The Garmin card hides once dismissed or once the watch app is installed. */
    @Test
    public void garminCardHidesOnceDismissedOrInstalled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = activity.findViewById(R.id.garminCard);
        assertEquals(View.VISIBLE, card.getVisibility());

        // refreshUi reads the static flags again, so the card can be checked without recreating
        // the activity.
        MainActivity.garminCardDismissed = true;
        activity.refreshUi();
        assertEquals(View.GONE, card.getVisibility());

        MainActivity.garminCardDismissed = false;
        // Dismissed is reset first, so this check shows that installation alone hides the card.
        MainActivity.garminAppInstalled = true;
        activity.refreshUi();
        assertEquals(View.GONE, card.getVisibility());
    }

    /** The licence notification's intent ("buy") opens the app's store page. */
    @Test
    public void buyOpensTheStorePage() {
        // Both the extra's key and its value are buy; the activity acts on it during setup and
        // starts a market view.
        Intent buy = new Intent(Notifications.context(), MainActivity.class).putExtra("buy", "buy");
        Robolectric.buildActivity(MainActivity.class, buy).setup();

        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ixretix.navigation", started.getDataString());
    }

    /** No dialog without an update; an update's dialog names the version and opens AppGallery. */
    @Test
    public void updateDialogOpensAppGallery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No update callback has run yet, so there is no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The callback reads the upgrade info from the intent extra and shows an AlertDialog whose
        // message includes the version string.
        new UpdateCheckCallback(activity).onUpdateInfo(new Intent().putExtra("updatesdk_update_info", new ApkUpgradeInfo("9.1")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("9.1"));

        // The positive button opens the gallery page, read after Notifications.idle, and closes
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Notifications.idle();
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://appgallery.huawei.com/app/C105619073", started.getDataString());
        assertFalse(dialog.isShowing());
    }
}
