// Device stand-in under Robolectric: the device's network part and no more. online() gives the
// active network the Wi-Fi transport and internet access; openConnection opens the URL with the
// JVM (Robolectric's Network.openConnection fails with NoSuchMethodError) and keeps each URL it
// opened, so a run can tell which network a request left on.
package com.ralderen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(Network.class)
public class DeviceNetwork extends ShadowNetwork {
    public final List<URL> opened = new CopyOnWriteArrayList<>();

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        opened.add(url);
        return url.openConnection();
    }

    public static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
