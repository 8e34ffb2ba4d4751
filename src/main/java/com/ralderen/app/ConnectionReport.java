package com.ralderen.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of one connection attempt: why it started, the network it ran on and every health
 * probe, manifest fetch and page stage as an event. finish() turns it into the JSON text that is
 * saved, uploaded, copied, shared and shown. Probe threads and the main thread add events at once.
 */
final class ConnectionReport {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Shown to the user as 诊断编号; support and DiagnosticStore look a report up by it. */
    final String id;
    private final Context context;
    private final String reason;
    private final boolean sampled;
    private final JSONObject network;
    private final long startedAt = System.currentTimeMillis();
    private final JSONArray events = new JSONArray();

    ConnectionReport(Context context) {
        this(context, "manual", false);
    }

    ConnectionReport(Context context, String reason, boolean sampled) {
        this(context, reason, sampled, network(context));
    }

    ConnectionReport(Context context, String reason, boolean sampled, JSONObject network) {
        this.context = context.getApplicationContext();
        this.reason = reason;
        this.sampled = sampled;
        this.network = network;
        id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(startedAt))
                + String.format(Locale.ROOT, "-%06x", RANDOM.nextInt(1 << 24));
    }

    synchronized void event(String base, String stage, String code, int status, int webError, long elapsed) {
        try {
            events.put(new JSONObject().put("line", base).put("stage", stage).put("code", code)
                    .put("status", status).put("web_error", webError).put("elapsed_ms", elapsed));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Why the attempt found no line: OFFLINE when any event says so, else the failure code that
     * most events carry (the later one on a tie). Successes and sub-resource failures do not count.
     */
    synchronized String summaryCode() {
        Map<String, Integer> counts = new HashMap<>();
        String summary = "CONNECT";
        int most = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            String code = event.optString("code");
            if ("OFFLINE".equals(code)) return code;
            if ("OK".equals(code) || "resource".equals(event.optString("stage"))) continue;
            int count = counts.merge(code, 1, Integer::sum);
            if (count >= most) {
                most = count;
                summary = code;
            }
        }
        return summary;
    }

    synchronized String finish(String outcome) {
        try {
            String version;
            try {
                version = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "";
            }
            return new JSONObject()
                    .put("id", id)
                    .put("reason", reason)
                    .put("sampled", sampled)
                    .put("outcome", outcome)
                    .put("started_at", Instant.ofEpochMilli(startedAt).toString())
                    .put("finished_at", Instant.now().toString())
                    .put("app", new JSONObject().put("package", context.getPackageName())
                            .put("version", version))
                    .put("device", new JSONObject().put("manufacturer", Build.MANUFACTURER)
                            .put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT))
                    .put("network", network)
                    .put("events", events)
                    .toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean hasNetwork(Context context) {
        ConnectivityManager cm = connectivity(context);
        return internet(cm, cm.getActiveNetwork()) != null;
    }

    static JSONObject network(Context context) {
        return network(context, connectivity(context).getActiveNetwork());
    }

    /** The network's type is none when it cannot reach the internet, as hasNetwork reads it. */
    static JSONObject network(Context context, Network network) {
        NetworkCapabilities caps = internet(connectivity(context), network);
        String type = caps == null ? "none"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : "other";
        try {
            return new JSONObject().put("type", type).put("validated",
                    caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities internet(ConnectivityManager cm, Network network) {
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? caps : null;
    }
}
