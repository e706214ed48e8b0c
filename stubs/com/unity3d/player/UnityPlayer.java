// Stand-in for the Unity engine's UnityPlayer: only what the project calls. The engine itself
// can't run here; a message for the game is logged as one line so that a run shows what reached it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
