package com.galnenia.GalneniaActivity;

import android.content.Intent;

/**
 * Hears the activity's lifecycle through GalneniaListenerManager; its callers hand in the
 * implementation.
 */
public interface GalneniaActivityListener
{
    /**
     * Called from the activity's onActivityResult with the same request code, result code and
     * intent.
     */
    void onRestart();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
