package com.ixretix.navigation;

import static org.junit.Assert.assertEquals;

import app.watch.NavigationApps;
import app.watch.RawIcons;
import app.watch.WatchMessageBuilder;
import app.watch.WearSocketMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @Test
    public void guidanceNotificationBecomesTheWatchMessage() throws Exception {
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        Notifications.post(service, Notifications.notification(NavigationApps.googleMaps, "200 m", "Turn right onto Main Street", "5 min · 1,2 km · 12:34", RawIcons.normal_right, System.currentTimeMillis()));

        assertEquals(WatchMessageBuilder.AppState.NAVIGATING, WatchMessageBuilder.state);
        assertEquals("Turn right onto Main Street", WearSocketMessenger.lastSentJson.getString("i"));
        assertEquals("200 m", WearSocketMessenger.lastSentJson.getString("d"));
        assertEquals("12:34;ETA;;", WearSocketMessenger.lastSentJson.getString("e"));
        assertEquals("normal_right_16.png", WearSocketMessenger.lastSentJson.getString("p"));
    }
}
