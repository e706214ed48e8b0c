package com.galnenia.asbpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galnenia.GalneniaActivity.GalneniaUnityPlayerNativeActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest
{
    private HttpServer server;
    private PushHandler handler;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void servePictures() throws Exception
    {
        // An 8x4 picture; its width of 8 is checked later to show that the downloaded image was
        // used.
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Port 0 picks a free port; richData reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path returns the same PNG, so both content_url and icon_url resolve.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();

        handler = Robolectric.buildService(PushHandler.class).create().get();
        manager = handler.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private Map<String, String> richData()
    {
        String images = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> data = new HashMap<>();
        data.put("asbPush_style", "Rich");
        data.put("bundle_name", "com.galnenia.mgds");
        data.put("title", "Event");
        data.put("body", "A new event has begun");
        data.put("android_channel_id", "events");
        data.put("content_url", images + "/picture.png");
        data.put("icon_url", images + "/icon.png");
        data.put("badge", "5");
        return data;
    }

    private void receive(Map<String, String> data)
    {
        // Calls the service's callback directly, as FCM would on delivery.
        handler.onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com").setData(data).build());
    }

    @Test
    public void richPushShowsPictureAndOpensAppWithData()
    {
        Map<String, String> data = richData();
        data.put("body", "An earlier event");
        receive(data);
        receive(richData());

        List<Notification> posted = notifications.getAllNotifications();
        // Two messages leave one notification: the later replaced the earlier, and its body is
        // shown.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("events", notification.getChannelId());
        // The channel named by android_channel_id is created when missing.
        assertNotNull(manager.getNotificationChannel("events"));
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event has begun", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(8, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertNotNull(notification.getLargeIcon());
        assertEquals(0x7f040016, notification.getSmallIcon().getResId());
        // number is 1 even though badge is 5.
        assertEquals(1, notification.number);

        // Tapping opens the game activity, carrying the push data as extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GalneniaUnityPlayerNativeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A new event has begun", open.getStringExtra("body"));
        assertEquals("Rich", open.getStringExtra("asbPush_style"));
    }

    @Test
    public void browserUrlOrOtherStyle()
    {
        Map<String, String> data = richData();
        // With browser_url set, the tap opens that URL in a VIEW intent instead of the game.
        data.put("browser_url", "https://game.test/news");
        receive(data);
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://game.test/news", open.getDataString());

        manager.cancelAll();
        // The style is matched case-sensitively, so "rich" posts nothing.
        data.put("asbPush_style", "rich");
        receive(data);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
