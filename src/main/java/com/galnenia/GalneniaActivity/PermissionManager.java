package com.galnenia.GalneniaActivity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    /**
     * Shows no dialog if the permission is already held. Otherwise the result arrives in
     * onRequestPermissionsResult with request code 0.
     */
    public static void requestPermission(String type) {
        if (hasPermission(type)) {
            return;
        }

        UnityPlayer.currentActivity.requestPermissions(new String[] { type }, 0);
    }

    public static boolean hasPermission(String type) {
        // Below API 23 permissions are granted at install time, so they are always treated as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        return appContext.checkCallingOrSelfPermission(type) == PackageManager.PERMISSION_GRANTED;
    }
}
