// Stand-in for the anti-cheat SDK's client. Detection needs the vendor's engine, which can't be had
// here: initialize succeeds and keeps the callback, each call is logged, and the cookies are
// digests of the packet and the user info.
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XigncodeClient
{
    private static final String TAG = "XIGNCODE";
    private static final XigncodeClient instance = new XigncodeClient();

    private XigncodeClientSystem.Callback callback;
    private String userInfo = "";

    public static XigncodeClient getInstance()
    {
        return instance;
    }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback)
    {
        this.callback = callback;
        Log.i(TAG, "initialize");
        return 0;
    }

    public void cleanup()
    {
        callback = null;
        Log.i(TAG, "cleanup");
    }

    public void onPause()
    {
        Log.i(TAG, "onPause");
    }

    public void onResume()
    {
        Log.i(TAG, "onResume");
    }

    public void setUserInfo(String data)
    {
        userInfo = data;
    }

    public String getCookie2(String packet)
    {
        return cookie("2", packet);
    }

    public String getCookie3(String packet)
    {
        return cookie("3", packet);
    }

    private String cookie(String version, String packet)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((version + ":" + packet + ":" + userInfo).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
