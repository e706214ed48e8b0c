package com.galnenia.GalneniaActivity;

import android.content.Intent;

/**
 * Process-wide holder for a single activity listener; each lifecycle call below is passed on to
 * it.
 */
public class GalneniaListenerManager
{
    static private GalneniaListenerManager _instance;
    private GalneniaListenerManager()
    {}
    
    /**
     * Creates the instance on first use without locking, so the first call should come from one
     * thread.
     */
    static public GalneniaListenerManager getInstance() 
    {
        if (_instance == null) 
            _instance = new GalneniaListenerManager();

        return _instance;
    }

    private GalneniaActivityListener activityListener;
    /**
     * Replaces any earlier listener; passing null stops all forwarding.
     */
    public void setActivityListener(GalneniaActivityListener listener)
    {
        activityListener = listener;
    }

    /**
     * Each forwarder does nothing while no listener is set.
     */
    public void onRestart()
    {
        if(activityListener != null) activityListener.onRestart();
    }

    public void onStart()
    {
        if(activityListener != null) activityListener.onStart();
    }

    public void onResume()
    {
        if(activityListener != null) activityListener.onResume();
    }

    public void onPause()
    {
        if(activityListener != null) activityListener.onPause();
    }

    public void onStop()
    {
        if(activityListener != null) activityListener.onStop();
    }

    public void onDestroy()
    {
        if(activityListener != null) activityListener.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(activityListener != null) activityListener.onActivityResult(requestCode, resultCode, data);
    }
}
