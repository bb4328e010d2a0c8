/*
 * Covers push registration, incoming push messages, analytics sending and error reporting. Push
 * messages arrive as a RECEIVE broadcast addressed to the app's own package, with URL-encoded text
 * extras and a minimum and optional maximum app version. The tests then inspect the notifications
 * posted to Robolectric's NotificationManager. Analytics and error reports are observed only
 * through ShadowLog entries under the AppMeasurement and Crittercism tags.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.flipkart.activities.AlertMessageActivity;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.push.PushNotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** N1, N2, X1 and X2: push registration and messages, analytics and error reporting. */
public class PushTest extends AppTest {

    private void deliverPush(String min, String max) {
        // Supplies a default title and description, both URL-encoded with %20 for spaces.
        deliverPush(min, max, "Flyte%20news", "Fresh%20Tamil%20music%20is%20in");
    }

    private void deliverPush(String min, String max, String title, String description) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage restricts the broadcast to the app's own receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        message.putExtra("alert", "New%20albums");
        message.putExtra("title", title);
        message.putExtra("description", description);
        message.putExtra("minAppVersion", min);
        // The maximum version is left out when null, which makes the window open-ended.
        if (max != null)
            message.putExtra("maxAppVersion", max);
        app.sendBroadcast(message);
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void loginRegistersForPushAndLogoutRemovesIt() {
        login("asha@example.com");
        launch();
        PushNotificationManager.getInstance().registerWithGCM(page);
        // Registration must leave exactly one token on the server; that token's removal is then
        // polled after unregistering with the last registration id.
        assertTrue(device.waitFor(() -> device.server.pushTokens().size() == 1, 5000));
        String token = device.server.pushTokens().iterator().next();
        PushNotificationManager.getInstance().unregisterFromStackmob(PushNotificationManager.getInstance().getLastRegistrationId());
        assertTrue(device.waitFor(() -> !device.server.pushTokens().contains(token), 5000));
    }

    @Test
    public void messageInsideTheVersionWindowIsShownAndOpensTheLatestAlert() {
        launch();
        deliverPush("1", null);
        // A message whose window starts at version 1 and has no maximum must be shown.
        assertTrue(device.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1, 5000));
        deliverPush("1", "10", "Punjabi%20hits", "Second%20message");
        // A second message inside the window must become the first notification, with its title
        // decoded from %20 to spaces.
        assertTrue(device.waitFor(() -> "Punjabi hits".equals(shadowOf(notifications()).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE)), 5000));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's content intent is replayed into AlertMessageActivity, which must show
        // the newest title in upper case together with its description.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        AlertMessageActivity alert = Robolectric.buildActivity(AlertMessageActivity.class, tap).setup().get();
        waitText(alert, "PUNJABI HITS");
        waitText(alert, "Second message");
    }

    @Test
    public void messageOutsideTheVersionWindowIsDropped() {
        launch();
        // Both windows, 1 to 2 and 4 to 10, must exclude the app's version; the 1.5-second settle
        // gives either message time to post before zero notifications are asserted.
        deliverPush("1", "2");
        deliverPush("4", "10");
        device.settle(1500);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void analyticsAreSentOnlyWhenOnline() {
        launch();
        AnalyticsRequest request = new AnalyticsRequest();
        request.tracker = new com.omniture.AppMeasurement(RuntimeEnvironment.getApplication());
        // A page view named TestPage must be logged with the flipkart-android account while the
        // network is available.
        request.setPageParams("TestPage", "TestType");
        request.setTrackPageView();
        FlyteAnalytics.sendTrackingData(request);
        assertTrue(device.waitFor(() -> ShadowLog.getLogsForTag("AppMeasurement").stream()
                .anyMatch(l -> l.msg.contains("pageName=TestPage") && l.msg.contains("account=flipkart-android")), 5000));

        // The same request object is reused offline under a new page name, and no log line may
        // mention that name within 500 ms.
        appSettings.instance.setNetworkAvailable(false);
        request.setPageParams("OfflinePage", "TestType");
        FlyteAnalytics.sendTrackingData(request);
        device.settle(500);
        assertFalse(ShadowLog.getLogsForTag("AppMeasurement").stream().anyMatch(l -> l.msg.contains("OfflinePage")));
    }

    @Test
    public void errorsReachTheReportingService() {
        launch();
        ErrorReporter.leaveBreadcrumb("Test", "crumb");
        // The reported exception must reach the log with its message, and the earlier breadcrumb
        // text must appear there too.
        ErrorReporter.logError(new IllegalStateException("boom"));
        assertTrue(device.waitFor(() -> ShadowLog.getLogsForTag("Crittercism").stream()
                .anyMatch(l -> l.throwable != null && "boom".equals(l.throwable.getMessage())), 5000));
        assertTrue(ShadowLog.getLogsForTag("Crittercism").stream().anyMatch(l -> l.msg.contains("crumb")));
    }
}
