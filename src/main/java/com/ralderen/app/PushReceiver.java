/*
 * Receives JPush callbacks and only logs each registration ID under a fixed tag. All other
 * callbacks keep the base receiver's behavior.
 */
package com.ralderen.app;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

// JPush 消息接收器：只记录注册结果。
public class PushReceiver extends JPushMessageReceiver {
    private static final String TAG = "RalderenPush";

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.i(TAG, "JPush onRegister registrationId=" + registrationId);
    }
}
