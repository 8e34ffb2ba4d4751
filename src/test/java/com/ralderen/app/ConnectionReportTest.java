/*
 * Unit tests for ConnectionReport and LoadFailure. report() builds a manual report from short
 * "stage:code" strings to check how summaryCode picks one code, finish is read back as JSON to
 * check each top-level field and the event layout, network type is checked against Robolectric
 * capability sets, and LoadFailure's exception and WebView error mappings are checked directly.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ConnectionReportTest {
    Application context = RuntimeEnvironment.getApplication();

    /**
     * A string without a colon is a health event, so "resource:TIMEOUT" gives stage resource and
     * code TIMEOUT while "DNS" gives stage health and code DNS.
     */
    ConnectionReport report(String... codes) {
        ConnectionReport report = new ConnectionReport(context, "manual", false);
        for (String code : codes) {
            String[] parts = code.split(":");
            report.event("https://m.line-a.example", parts.length > 1 ? parts[0] : "health", parts[parts.length - 1], 0, 0, 0);
        }
        return report;
    }

    @Test
    public void summaryCode() {
        // No events leave the default CONNECT.
        assertEquals("CONNECT", report().summaryCode());
        // OK events and resource-stage failures are skipped, so the default stays.
        assertEquals("CONNECT", report("OK", "resource:TIMEOUT", "resource:TIMEOUT").summaryCode());
        // DNS ends with two counts against one for TLS: DNS, then TLS on the tie, then DNS again
        // at two.
        assertEquals("DNS", report("DNS", "TLS", "DNS", "OK", "OK", "OK").summaryCode());
        // One each is a tie, so the later code, TLS, wins.
        assertEquals("TLS", report("DNS", "TLS").summaryCode());
        // OFFLINE returns at once, whatever counts came before it.
        assertEquals("OFFLINE", report("HTTP", "HTTP", "network:OFFLINE").summaryCode());
    }

    @Test
    public void finishWritesTheWholeAttempt() throws Exception {
        ConnectionReport report = new ConnectionReport(context, "cold_start", true);
        report.event("https://m.line-a.example", "health", "HTTP", 503, -2, 120);
        // The version comes from the test build's package info; with no network set up here the
        // type is none.
        JSONObject text = new JSONObject(report.finish("recovered"));
        assertEquals(report.id, text.getString("id"));
        assertEquals("cold_start", text.getString("reason"));
        assertTrue(text.getBoolean("sampled"));
        assertEquals("recovered", text.getString("outcome"));
        assertEquals("1.2.4", text.getJSONObject("app").getString("version"));
        assertEquals("none", text.getJSONObject("network").getString("type"));
        // org.json escapes the slashes in the line, and the keys keep insertion order in this
        // output.
        assertEquals("{\"line\":\"https:\\/\\/m.line-a.example\",\"stage\":\"health\",\"code\":\"HTTP\","
                + "\"status\":503,\"web_error\":-2,\"elapsed_ms\":120}", text.getJSONArray("events").get(0).toString());
        // 24 random bits in each id keep two reports made in the same second apart.
        assertNotEquals(report.id, new ConnectionReport(context).id);
    }

    @Test
    public void networkType() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(7);
        assertEquals("none", ConnectionReport.network(context, null).optString("type"));
        // A Wi-Fi transport without the INTERNET capability still counts as none.
        assertEquals("none", type(cm, network, NetworkCapabilities.TRANSPORT_WIFI, false));
        assertEquals("wifi", type(cm, network, NetworkCapabilities.TRANSPORT_WIFI, true));
        assertEquals("cellular", type(cm, network, NetworkCapabilities.TRANSPORT_CELLULAR, true));
        assertEquals("ethernet", type(cm, network, NetworkCapabilities.TRANSPORT_ETHERNET, true));
        // The active network in this test has no INTERNET capability, so hasNetwork is false.
        assertFalse(ConnectionReport.hasNetwork(context));
    }

    /**
     * Sets capabilities with one transport, plus INTERNET when asked, on the given network and
     * reads back the type.
     */
    String type(ConnectivityManager cm, Network network, int transport, boolean internet) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return ConnectionReport.network(context, network).optString("type");
    }

    @Test
    public void loadFailureCodes() {
        // The cause chain is searched, so a wrapped UnknownHostException still maps to DNS and a
        // wrapped SSLHandshakeException to TLS.
        assertEquals("DNS", LoadFailure.classify(new IOException(new UnknownHostException("m.line-a.example"))));
        assertEquals("TIMEOUT", LoadFailure.classify(new SocketTimeoutException()));
        assertEquals("TLS", LoadFailure.classify(new RuntimeException(new SSLHandshakeException("expired"))));
        // An exception with no matched cause falls back to CONNECT.
        assertEquals("CONNECT", LoadFailure.classify(new InterruptedException()));
        assertEquals("DNS", LoadFailure.webCode(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("TLS", LoadFailure.webCode(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        assertEquals("BAD_URL", LoadFailure.webCode(WebViewClient.ERROR_UNSUPPORTED_SCHEME));
        assertEquals("WEBVIEW", LoadFailure.webCode(WebViewClient.ERROR_FILE_NOT_FOUND));
        // MANIFEST_INVALID shows the same message text as CONNECT.
        assertEquals(LoadFailure.message("CONNECT"), LoadFailure.message("MANIFEST_INVALID"));
    }
}
