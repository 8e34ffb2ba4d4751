// Stand-in for the push SDK's entry point (the SDK is not served here). It returns the id that the
// last registration broadcast delivered (see JPushMessageReceiver); with no push server there is
// no connection, and push is never stopped.
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.service.JPushMessageReceiver;

public final class JPushInterface {
    private JPushInterface() { }

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(JPushMessageReceiver.PREFS, Context.MODE_PRIVATE)
                .getString(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "");
    }

    public static boolean getConnectionState(Context context) {
        return false;
    }

    public static boolean isPushStopped(Context context) {
        return false;
    }
}
