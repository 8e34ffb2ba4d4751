// Stand-in for the push SDK's core service (the SDK is not served here): a plain Service that binds
// nothing, so that the app's PushCoreService can be declared and started.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
