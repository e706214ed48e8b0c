package com.galnenia.GalneniaActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GalneniaUnityPlayerNativeActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the activity from the package's launcher intent, so a given URI arrives as launch
     * data, like a deep link.
     */
    private ActivityController<GalneniaUnityPlayerNativeActivity> launch(Uri data)
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setData(data);
        // setup() runs create, start and resume and makes the activity visible, so every test
        // starts from a fully started activity.
        return Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class, intent).setup();
    }

    private static List<String> logs(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Polls for work that finishes on another thread: up to 500 checks 10 ms apart, about 5 s. It
     * fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void dropListener()
    {
        // The manager is a process-wide singleton, so a listener left in it would hear the
        // activities of later tests.
        GalneniaListenerManager.getInstance().setActivityListener(null);
    }

    @Test
    public void launchHidesBarsStartsAntiCheatFetchesAdIdAndCreatesChannel() throws Exception
    {
        GalneniaUnityPlayerNativeActivity activity = launch(null).get();

        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int wanted = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking with wanted checks only these three bits; other flags may also be set.
        assertEquals(wanted, flags & wanted);
        assertEquals(app, GalneniaUnityPlayerNativeActivity.GetContext());
        assertTrue(GalneniaUnityPlayerNativeActivity.IsEnableXIGNCODE());
        assertTrue(logs("XIGNCODE").contains("initialize"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("asbPushNotificationChannelID"));

        // The advertising id arrives asynchronously, so the test waits for it. It is then expected
        // in lowercase 8-4-4-4-12 UUID form.
        waitFor(() -> GalneniaUnityPlayerNativeActivity.getAdvertisingId() != null);
        String id = GalneniaUnityPlayerNativeActivity.getAdvertisingId();
        assertTrue(id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
    }

    @Test
    public void lifecycleReachesListenerAndAntiCheatClient()
    {
        List<String> heard = new ArrayList<>();
        GalneniaListenerManager.getInstance().setActivityListener(new GalneniaActivityListener()
        {
            public void onRestart() { heard.add("restart"); }
            public void onStart() { heard.add("start"); }
            public void onResume() { heard.add("resume"); }
            public void onPause() { heard.add("pause"); }
            public void onStop() { heard.add("stop"); }
            public void onDestroy() { heard.add("destroy"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                heard.add("result " + requestCode + " " + resultCode + " " + data.getAction());
            }
        });

        ActivityController<GalneniaUnityPlayerNativeActivity> controller = launch(null);
        // Pause, stop, restart and resume: after a restart the listener hears start and resume
        // again.
        controller.pause().stop().restart().resume();
        // Called directly; -1 is Activity.RESULT_OK.
        controller.get().onActivityResult(7, -1, new Intent("done"));
        controller.pause().stop().destroy();

        // The listener has no create callback, so the list begins with start.
        assertEquals(List.of("start", "resume", "pause", "stop", "restart", "start", "resume",
                "result 7 -1 done", "pause", "stop", "destroy"), heard);
        // The anti-cheat client hears only initialize, resume, pause and cleanup. Stop, restart
        // and start are not passed on to it.
        assertEquals(List.of("initialize", "onResume", "onPause", "onResume", "onPause", "cleanup"), logs("XIGNCODE"));
    }

    @Test
    public void urlSchemeIsHandedOnOnce()
    {
        ActivityController<GalneniaUnityPlayerNativeActivity> controller = launch(Uri.parse("mgds://open?id=1"));
        // At launch, Unity is sent the handler call with an empty argument. It must fetch the URL
        // through getIntentData.
        assertTrue(logs("Unity").contains("UnitySendMessage CommonManager.URLSchemeHandle()"));

        assertEquals("mgds://open?id=1", GalneniaUnityPlayerNativeActivity.getIntentData());
        // getIntentData hands the URL out once; the second read gives null.
        assertNull(GalneniaUnityPlayerNativeActivity.getIntentData());

        // A URL from a later intent is also sent inside the message itself.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mgds://gift?code=9")));
        assertTrue(logs("Unity").contains("UnitySendMessage CommonManager.URLSchemeHandle(mgds://gift?code=9)"));
        assertEquals("mgds://gift?code=9", GalneniaUnityPlayerNativeActivity.getIntentData());
    }

    @Test
    public void antiCheatCookiesDependOnPacketAndUserInfo()
    {
        launch(null);
        // Cookies differ by method and by packet.
        String cookie2 = GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode2("packet");
        String cookie3 = GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode3("packet");
        assertNotEquals("DEVELOPER", cookie2);
        assertNotEquals(cookie2, cookie3);
        assertNotEquals(cookie2, GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode2("other"));

        // Setting user info changes the cookie for the same packet.
        GalneniaUnityPlayerNativeActivity.Xigncode_SetUserInfo("user-42");
        assertNotEquals(cookie2, GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode2("packet"));
    }

    @Test
    public void deviceIds()
    {
        launch(null);
        String widevineId = GalneniaUnityPlayerNativeActivity.getWidevineId();
        // 64 uppercase hex digits, that is 32 bytes. The value is the same on every call.
        assertTrue(widevineId.matches("[0-9A-F]{64}"));
        assertEquals(widevineId, GalneniaUnityPlayerNativeActivity.getWidevineId());
        // Each byte becomes two uppercase hex digits, with leading zeros kept and bytes read
        // unsigned. For example, 0x0F gives "0F" and (byte) 0x80 gives "80".
        assertEquals("000FA57F80FF", GalneniaUnityPlayerNativeActivity.arrayToHexString(
                new byte[] { 0x00, 0x0F, (byte) 0xA5, 0x7F, (byte) 0x80, (byte) 0xFF }));
    }

    @Test
    public void permissionIsAskedOnlyWhenNotHeld()
    {
        ShadowActivity shadow = shadowOf(launch(null).get());

        // The app holds no runtime permission until the test grants it.
        assertFalse(PermissionManager.hasPermission(Manifest.permission.CAMERA));
        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        // The request goes out for that one permission with request code 0.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionManager.hasPermission(Manifest.permission.RECORD_AUDIO));
        // A permission already held is not requested, so the last request is still CAMERA.
        PermissionManager.requestPermission(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionResultReachesUnity()
    {
        GalneniaUnityPlayerNativeActivity activity = launch(null).get();
        String[] camera = { Manifest.permission.CAMERA };

        // Granted gives OnAllow. Denied with a rationale to show gives OnDeny. Denied without one
        // gives OnDenyAndNeverAskAgain. The last two calls, with request code 1 and with empty
        // results, add a single OnDeny between them.
        activity.onRequestPermissionsResult(0, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(0, camera, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(0, camera, new int[] { PackageManager.PERMISSION_DENIED });
        activity.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);

        List<String> results = logs("Unity").stream().filter(m -> m.contains("UniAndroidPermission")).collect(Collectors.toList());
        assertEquals(List.of("UnitySendMessage UniAndroidPermission.OnAllow()",
                "UnitySendMessage UniAndroidPermission.OnDeny()",
                "UnitySendMessage UniAndroidPermission.OnDenyAndNeverAskAgain()",
                "UnitySendMessage UniAndroidPermission.OnDeny()"), results);
    }

    @Test
    public void savedImageLandsInMediaStore() throws Exception
    {
        launch(null);
        // The first four bytes begin a PNG signature; the rest is filler, since the file is copied
        // byte for byte, not decoded.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 };
        File images = new File(app.getCacheDir(), "images");
        images.mkdirs();
        // SaveImageMediaStore always reads cache/images/SaveImage.png. The name it is given
        // becomes only the display name.
        Files.write(new File(images, "SaveImage.png").toPath(), png);

        // True means the save was started. The outcome reaches Unity later as
        // CallbackSaveImage(SUCCESS) or CallbackSaveImage(FAILED).
        assertTrue(GalneniaUnityPlayerNativeActivity.SaveImageMediaStore("shot.png"));
        waitFor(() -> logs("Unity").contains("UnitySendMessage Main Camera.CallbackSaveImage(SUCCESS)"));

        ContentResolver resolver = app.getContentResolver();
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = resolver.query(collection,
                new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING },
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] { "shot.png" }, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("image/png", cursor.getString(1));
            // IS_PENDING 0: the entry was published once the write finished.
            assertEquals(0, cursor.getInt(2));
            try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(collection, cursor.getString(0)))) {
                assertArrayEquals(png, in.readAllBytes());
            }
        }

        // A media store that can't make the entry gets FAILED back.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
        {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            // A null insert means the media store made no entry.
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The call still returns true; the failure shows only in the callback.
        assertTrue(GalneniaUnityPlayerNativeActivity.SaveImageMediaStore("lost.png"));
        waitFor(() -> logs("Unity").contains("UnitySendMessage Main Camera.CallbackSaveImage(FAILED)"));
    }
}
