// Stand-in for the push SDK's message receiver: the SDK is not served by the registries reachable
// here and its push service is remote. A registration broadcast (ACTION_REGISTRATION with the id in
// EXTRA_REGISTRATION_ID) keeps the id for JPushInterface.getRegistrationID and hands it to
// onRegister. Nothing else of the SDK is here.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "push.stub.action.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String PREFS = "push_stub";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_REGISTRATION.equals(intent.getAction())) return;
        String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (id == null || id.isEmpty()) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_REGISTRATION_ID, id).apply();
        onRegister(context, id);
    }

    public void onRegister(Context context, String registrationId) {
    }
}
