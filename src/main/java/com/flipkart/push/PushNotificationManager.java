/*
 * Connects the device to GCM push and turns incoming push payloads into status-bar notifications.
 * registerWithGCM finds or requests a GCM registration id. registerWithStackMob and
 * unregisterFromStackmob post that token with the account id as OAuth-signed JSON through
 * HttpRequestTask, with this class as the callback, which only logs the outcome. handlePushMessage
 * filters a message by app version range, URL-decodes its fields and posts a notification that
 * opens AlertMessageActivity. A lazily created shared instance holds the last registration id,
 * while the sender id and push host are static.
 */
package com.flipkart.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.flipkart.activities.AlertMessageActivity;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.miscellaneous.appSettings;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushNotificationManager implements HttpResponseItf {

    /**
     * Extra keys shared by the incoming push bundle and the intent handed to AlertMessageActivity.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";

    /**
     * Fixed notification id, so each new push replaces the notification still showing.
     */
    private static final int PUSH_NOTIFICATION = 10;
    private static final String TAG = "PushNotificationManager";

    /**
     * Shared instance created on the first getInstance call; the public constructor still allows
     * separate instances.
     */
    private static PushNotificationManager instance = null;
    private static String API_KEY = "YOUR_API_KEY";
    private static String API_SECRET = "YOUR_API_SECRET";
    private static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Sent as the version parameter of the Accept header.
     */
    private static int API_VERSION = 1;
    /**
     * Request ids that tag the two task kinds, so onHttpRequestCompleted can tell them apart.
     */
    private static String REGISTER_PUSH = "REGISTER_PUSH";
    private static String UNREGISTER_PUSH ="UNREGISTER_PUSH";
    /**
     * Most recent GCM token seen; registerWithStackMob sets it before sending, whatever the
     * request's outcome.
     */
    private String lastRegistrationId = "";

    public PushNotificationManager() {

    }

    public static PushNotificationManager getInstance() {
        if (instance == null) {
            instance = new PushNotificationManager();
        }
        return instance;
    }

    /**
     * Every request asks for the versioned JSON Accept type, and only POST and PUT also declare a
     * JSON Content-Type; "POST" yields two headers and "GET" yields one.
     */
    private List<NameValuePair> getRequestHeaders(String method) {

        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("Accept", String.format("application/vnd.stackmob+json; version=%d", API_VERSION)));

        if (method.equals("POST") || method.equals("PUT")) {
            headers.add(new BasicNameValuePair("Content-Type", "application/json;charset=UTF8"));
        }

        return headers;
    }

    public String getGCM_SENDER_ID() {
        return GCM_SENDER_ID;
    }

    public String getLastRegistrationId() {
        return lastRegistrationId;
    }

    /**
     * Drops the message when the installed versionCode lies outside [minAppVersion,
     * maxAppVersion], and otherwise posts a notification. Example: versionCode 12 with
     * minAppVersion "10" and maxAppVersion "11" is ignored. With no bounds sent, the range is 0 to
     * Integer.MAX_VALUE.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void handlePushMessage(Context context, Intent intent) {

        String message;
        String title;
        String description;
        int minAppVersion = 0, maxAppVersion = Integer.MAX_VALUE, appVersion;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        NotificationCompat.Builder nbuilder;
        long when = System.currentTimeMillis();
        Bundle extras = intent.getExtras();

        message = "";

        appVersion = 0;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.logError(e);
            // If the package lookup fails, appVersion stays 0, so any minAppVersion above 0 drops
            // the message.
            appVersion = 0;
        }

        if (extras.getString("minAppVersion") != null) {
            // The bounds arrive URL-encoded and are decoded before being parsed as integers.
            minAppVersion = Integer.valueOf(URLDecoder.decode(extras.getString("minAppVersion")));
        }

        if (extras.getString("maxAppVersion") != null) {
            maxAppVersion = Integer.valueOf(URLDecoder.decode(extras.getString("maxAppVersion")));
        }

        if (appVersion < minAppVersion || appVersion > maxAppVersion) {

            // ignore the message
            return;
        } else {
            // alert becomes the notification text and title its heading; description is only
            // passed to the activity.
            if (extras.getString("alert") != null) {
                message = URLDecoder.decode(extras.getString("alert"));
            }

            title = "";
            if (extras.getString(KEY_TITLE) != null) {
                title = URLDecoder.decode(extras.getString(KEY_TITLE));
                Logger.debug(TAG, "Message Received from Server" + message);
            }

            description = "";
            if (extras.getString(KEY_DESCRIPTION) != null) {
                description = URLDecoder.decode(extras.getString(KEY_DESCRIPTION));
                Logger.debug(TAG, "Message Received from Server" + title);
            }

            // The activity starts as a new task, stays out of recents and history, and receives
            // title and description as extras.
            Intent notificationIntent = new Intent(context, AlertMessageActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            notificationIntent.putExtra(KEY_TITLE, title);
            notificationIntent.putExtra(KEY_DESCRIPTION, description);

            // FLAG_ONE_SHOT lets the pending intent fire only once; FLAG_UPDATE_CURRENT gives it this message's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            nbuilder = new NotificationCompat.Builder(context);

            nbuilder.setTicker("FlyteMp3")
                    .setWhen(when)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);

            notification = nbuilder.build();

            notificationManager.notify(PUSH_NOTIFICATION, notification);
        }
    }

    /**
     * Success of either request is only logged; reqId picks which message is written.
     */
    @Override
    public void onHttpRequestCompleted(String reqId, String url, String response, String user, String bookId) {

        if (reqId.equals(REGISTER_PUSH)) {

            Logger.debug(TAG, "push registration succeeded. " + bookId);
        } else if (reqId.equals(UNREGISTER_PUSH)) {

            Logger.debug(TAG, "push unregistration succeeded" + bookId);
        }
    }

    /**
     * Failure is logged with the URL only; no retry or state change follows.
     */
    @Override
    public void onHttpRequestFailed(String reqId, String url, String user, String bookId) {

        Logger.error(TAG, "push request failed: " + url);
    }

    /**
     * checkDevice and checkManifest throw when GCM can't be used, which ends the method. An empty
     * stored id means the device isn't registered yet, so registration is started, and it returns
     * no id here. An existing id is recorded and posted right away.
     */
    public void registerWithGCM(Context context) {

        String registrationId;

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(context);

        GCMRegistrar.checkManifest(context);

        registrationId = GCMRegistrar.getRegistrationId(context);

        if (registrationId.equals("")) {

            GCMRegistrar.register(context, getGCM_SENDER_ID());
        } else {
            Logger.debug(TAG, "GCM Already registered " + registrationId);

            lastRegistrationId = registrationId;

            // Goes through the shared instance rather than this object, so lastRegistrationId is
            // set on that instance.
            getInstance().registerWithStackMob(registrationId);
        }
    }

    /** Where the push registrations go: a setting. */
    public static String pushHost = "https://push.mob1.stackmob.com";

    /**
     * Records the token, then posts
     * {"token":{"type":"androidgcm","token":token},"userId":accountId} to the register path on
     * pushHost, signed with the API key and secret. No timeouts are set, so the task makes one
     * 30-second attempt. The account id comes back to the callback as user, and the book id is
     * null.
     */
    public void registerWithStackMob(String token) {

        lastRegistrationId = token;

        String userId = appSettings.instance.getAccountId();
        List<NameValuePair> headers = getRequestHeaders("POST");
        String json = String.format("{\"token\": {\"type\": \"androidgcm\",\"token\": \"%s\"},\"userId\": \"%s\"}", token, userId);
        HttpRequestTask task = new HttpRequestTask("POST", pushHost + "/register_device_token_universal", json, headers, userId, null, this);
        task.setReqID(REGISTER_PUSH);
        task.setShouldSignRequest(true, API_KEY, API_SECRET);
        task.execute();
    }

    /**
     * The field is static, so setting it through any instance changes it for all of them.
     */
    public void setGCM_SENDER_ID(String gCM_SENDER_ID) {
        GCM_SENDER_ID = gCM_SENDER_ID;
    }

    public void setLastRegistrationId(String lastRegistrationId) {
        this.lastRegistrationId = lastRegistrationId;
    }

    /**
     * Posts the token and type to the removal path with the same signing; lastRegistrationId is
     * left unchanged.
     */
    public void unregisterFromStackmob(String token) {

        String userId = appSettings.instance.getAccountId();
        List<NameValuePair> headers = getRequestHeaders("POST");
        String json = String.format("{\"token\": \"%s\",\"type\": \"androidgcm\"}", token);
        HttpRequestTask task = new HttpRequestTask("POST", pushHost + "/remove_token_universal", json, headers, userId, null, this);
        task.setReqID(UNREGISTER_PUSH);
        task.setShouldSignRequest(true, API_KEY, API_SECRET);
        task.execute();
    }
}
