/*
 * Turns FCM data messages whose asbPush_style is "Rich" into a local notification built from the
 * message's data pairs. ShowBigPictureStyle downloads an optional big picture and large icon
 * through getBitmapfromUrl, then resolves the launch intent of the package named by bundle_name. A
 * tap opens browser_url in a viewer when that key is present; otherwise it opens the launched app
 * with every data pair attached as an extra. The small icon comes from that package's meta-data or
 * its app icon, and on Android O and later a channel is created under android_channel_id before
 * the notification is posted.
 */
package com.galnenia.asbpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class PushHandler extends FirebaseMessagingService
{
    public static String LOG_TAG = "asbPush";

    /**
     * メッセージを処理します。
     *
     * @param message FCM から送信された RemoteMessage 表現。
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.i(LOG_TAG, "asbPushHandler: onMessageReceived");
        Log.i(LOG_TAG, "asbPushHandler: onMessageReceived size = " + message.getData().size());
        Log.i(LOG_TAG, "asbPushHandler: onMessageReceived getData = " + message.getData());
        Log.i(LOG_TAG, "asbPushHandler: onMessageReceived intent = " + message.getData().toString());

        // Messages with no data pairs, or with any other style value, post nothing from this
        // service.
        if (message.getData().size() > 0) {
            String Style = message.getData().get("asbPush_style");
            Log.i(LOG_TAG, "onMessageReceived: Style = " + Style);
            if (Style != null) {
                // compareTo returning 0 means an exact, case-sensitive match, so a value such as
                // "rich" falls through and nothing is shown.
                if (Style.compareTo("Rich") == 0) {
                    Log.i(LOG_TAG, "onMessageReceived: go ShowBigPictureStyle");
                    ShowBigPictureStyle(message.getData());
                }
            }
        }

        message.getNotification();
    }

    private void ShowBigPictureStyle(Map<String, String> dataMap)
    {
        // Each value is read straight from the data map, so any key the sender left out is null
        // here.
        String bundleName           = dataMap.get("bundle_name");
        final String title          = dataMap.get("title");
        final String body           = dataMap.get("body");
        Log.i(LOG_TAG, "ShowBigPictureStyle: body = " + body);
        final String android_channel_id = dataMap.get("android_channel_id");
        final String sound          = dataMap.get("sound");
        final String badge          = dataMap.get("badge");
        final String content_url    = dataMap.get("content_url");
        final String icon_url       = dataMap.get("icon_url");
        final String browser_url    = dataMap.get("browser_url");

        NotificationCompat.BigPictureStyle bigPictureStyle = null;

        // If content_url is missing or its download fails, bigPictureStyle stays null and
        // setStyle(null) below leaves a plain title-and-text notification.
        if (content_url != null) {
            Bitmap fullImage = getBitmapfromUrl(content_url);
            if (fullImage != null) {
                bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(body);
                bigPictureStyle.bigPicture(fullImage);
            }
        }

        Bitmap icon = null;
        if (icon_url != null) {
            icon = getBitmapfromUrl(icon_url);
        }

        PackageManager manager = this.getPackageManager();
        // getLaunchIntentForPackage gives null when the package has no launcher activity; the
        // return then posts nothing, even though the images were already fetched.
        Intent intent = manager.getLaunchIntentForPackage(bundleName);
        if (null == intent)
        {
            return;
        }
        // setFlags replaces whatever flags the launch intent carried rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        final PendingIntent resultPendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        
        if (browser_url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browser_url));
            int flag = PendingIntent.FLAG_IMMUTABLE;
            
            // Request code 0 is shared by both branches; in the app branch FLAG_UPDATE_CURRENT
            // gives an earlier intent still waiting in the tray the new notification's extras.
            resultPendingIntent = PendingIntent.getActivity(this,
                    0,
                    browserIntent,
                    flag);
        } else {
            // Pass the push data on to the launched app as extras
            for (String key : dataMap.keySet()) {
                // Each pair is attached as a String extra under its own key, so asbPush_style, the
                // URLs and the other fields all reach the app.
                intent.putExtra(key, dataMap.get(key));
            }
            int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            
            resultPendingIntent = PendingIntent.getActivity(this,
                    0,
                    intent,
                    flag);
        }

        // Zero doubles as "not found": Bundle.getInt returns 0 for an absent key, which sends the
        // code on to the app icon.
        int notificationIcon = 0;
        try {
            ApplicationInfo info = manager.getApplicationInfo(bundleName, PackageManager.GET_META_DATA);
            // metaData is null when the package declares no meta-data; the app icon is used then.
            if (info.metaData != null)
                notificationIcon = info.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            if (notificationIcon == 0) {
                // info.icon is the package's application icon resource.
                notificationIcon = info.icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Context context = this;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prepare a notification channel with lights and badge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id also serves as its visible name; creating a channel whose id already
            // exists does not reset the settings the user chose for it.
            NotificationChannel channel = new NotificationChannel(android_channel_id, android_channel_id, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, android_channel_id)
                .setSmallIcon(notificationIcon)
                .setAutoCancel(true)
                .setLargeIcon(icon)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(bigPictureStyle);

        // Any sound value, whatever its text, turns on the default sound, vibration and lights
        // together.
        if (sound != null)
            builder.setDefaults(Notification.DEFAULT_ALL);
        // The count is always 1 rather than the sent number, so a badge of "5" gives 1, while "0"
        // or an absent key leaves the count unset.
        if (badge != null && !"0".equals(badge))
            builder.setNumber(1);

        // Notification id 0 is fixed, so each rich push replaces the one before it in the tray
        // instead of stacking.
        Log.i(LOG_TAG, "PushHandler: ShowBigPictureStyle notify");
        // Show the notification
        notificationManager.notify(0, builder.build());
    }

    /**
     * Returns null on any error or when the stream is not a decodable image; the stream is closed
     * and the connection let go either way.
     */
    public Bitmap getBitmapfromUrl(String imageUrl)
    {
        try
        {
            // A malformed URL, or a scheme whose connection is not an HttpURLConnection such as
            // file:, throws here and is caught below as null.
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;

        }
    }
}
