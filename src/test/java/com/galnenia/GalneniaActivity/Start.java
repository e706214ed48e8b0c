package com.galnenia.GalneniaActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, run by the README's start command and left out of the test run: Robolectric is the
 * Android host, which launches the app's launcher activity, logs to stdout, and shows what
 * reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void launch() throws ClassNotFoundException
    {
        // Sends Robolectric's log lines to stdout as they are written.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launcher.getComponent().flattenToShortString());
        // The activity class is found by name from the launcher intent, so this runs whichever
        // activity the manifest makes the launcher.
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launcher).setup();

        System.out.println("Reached Unity:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }
}
