/*
 * Runs one background probe pass at a time on the active non-VPN network, at most once per five
 * minutes for the same network. start records the throttle state under the class lock and hands
 * observe to a single-thread executor. observe probes up to three lines and submits one report.
 * Each probe first requests plain HTTP on the line's host to look for a block-page redirect, then
 * checks the line's /healthz and retries once after a connection reset.
 */
package com.ralderen.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

/**
 * Background probing of a few lines on the active network to look for signs of blocking.
 */
final class LineObservation {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock. It is true from scheduling until the executor task ends, so start
     * drops calls while a pass is queued or running.
     */
    private static boolean running;
    private static Network lastNetwork;
    /**
     * elapsedRealtime of the last accepted start, paired with lastNetwork for the throttle.
     */
    private static long lastStarted;
    /**
     * Connect and read timeout in milliseconds, applied by open to every probe connection.
     */
    private static final int TIMEOUT = 1500;

    static synchronized void start(Context context, DiagnosticStore diagnostics, String active) {
        if (running || !diagnostics.observationsEnabled()) return;
        Context appContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) return;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
        long now = SystemClock.elapsedRealtime();
        // Example: a start on the same network at 100000 ms and another at 350000 ms gives 250000
        // < 300000, so the second is skipped. A different network is not throttled.
        if (network.equals(lastNetwork) && now - lastStarted < 300_000) return;
        lastNetwork = network;
        lastStarted = now;
        // Throttle state is recorded before the task runs, so a pass that later aborts still
        // counts toward the window.
        running = true;
        IO.execute(() -> {
            try {
                // The active network may change while the task waits in the queue, and probing
                // then would report on a stale network.
                if (network.equals(cm.getActiveNetwork())) observe(appContext, diagnostics, network, active);
            } finally {
                // The flag is cleared under the same lock start uses, and the finally block clears
                // it even if observe throws.
                synchronized (LineObservation.class) {
                    running = false;
                }
            }
        });
    }

    private static void observe(Context context, DiagnosticStore diagnostics, Network network, String active) {
        // Insertion order puts the active line first when it is a known candidate, and duplicates
        // from the built-in list are dropped.
        Set<String> candidates = new LinkedHashSet<>();
        if (LineResolver.candidates(context).contains(active)) candidates.add(active);
        for (String line : context.getResources().getStringArray(R.array.builtin_lines)) candidates.add(line);
        JSONObject networkInfo = ConnectionReport.network(context, network);
        if ("none".equals(networkInfo.optString("type"))) return;
        ConnectionReport report = new ConnectionReport(context, "line_observation", false, networkInfo);
        List<Result> results = new ArrayList<>();
        for (String line : candidates) {
            // At most three lines are probed. Lines that are not their own origin are skipped and
            // don't count toward the three.
            if (results.size() == 3) break;
            if (!line.equals(LineResolver.origin(line))) continue;
            results.add(probe(network, line));
        }
        if (results.isEmpty()) return;
        boolean anyProbeOk = results.stream().anyMatch(r -> "PROBE_OK".equals(r.code));
        for (Result result : results) {
            String code = result.code;
            // Two resets in a row on one line while another line probed OK points at that line
            // specifically. A detected block page keeps its own code.
            if (result.repeatedReset && anyProbeOk && !"BLOCK_PAGE".equals(code)) code = "BLOCK_SUSPECTED";
            report.event(result.base, "block_probe", code, result.status, 0, result.elapsed);
        }
        // Reached only when at least one line was probed.
        diagnostics.submitObservation(report.id, report.finish("observed"), network);
    }

    private static final class Result {
        final String base;
        /**
         * Stays PROBE_FAILED unless probe finds evidence for another code.
         */
        String code = "PROBE_FAILED";
        int status;
        long elapsed;
        boolean repeatedReset;

        Result(String base) {
            this.base = base;
        }
    }

    private static Result probe(Network network, String base) {
        Result result = new Result(base);
        long started = SystemClock.elapsedRealtime();
        String host = URI.create(base).getHost();
        HttpURLConnection connection = null;
        boolean inconclusive = false;
        try {
            // Any failure of this plain-HTTP step is swallowed, and the health check alone decides
            // the code.
            connection = open(network, "http://" + host + "/");
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A matching block page ends the probe early with its status, skipping the health
            // check.
            if (knownBlockPage(host, status, location)) {
                result.code = "BLOCK_PAGE";
                result.status = status;
                return result;
            }
            // An off-origin redirect makes the result inconclusive, and that outranks a later OK
            // health check.
            if (redirect(status) && !base.equals(LineResolver.origin(location))) inconclusive = true;
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            // This covers the early return. Otherwise it is overwritten below to include the
            // health checks.
            result.elapsed = SystemClock.elapsedRealtime() - started;
        }
        String healthState = health(network, base);
        if ("RESET".equals(healthState)) {
            // Only a second consecutive RESET sets repeatedReset. Any other second state replaces
            // the first.
            healthState = health(network, base);
            result.repeatedReset = "RESET".equals(healthState);
        }
        if (inconclusive) result.code = "PROBE_INCONCLUSIVE";
        else if ("OK".equals(healthState)) result.code = "PROBE_OK";
        result.elapsed = SystemClock.elapsedRealtime() - started;
        return result;
    }

    // Matches a redirect to the telecom block page that points back at the probed host.
    static boolean knownBlockPage(String host, int status, String location) {
        // Rejects before parsing if the status is not a redirect or the Location is missing or
        // over 2048 characters.
        if (!redirect(status) || location == null || location.length() > 2048) return false;
        try {
            URI uri = new URI(location);
            // Because && binds tighter than ||, the port test rejects only an explicit port other
            // than 443.
            if (!"https".equals(uri.getScheme()) || !"safe.govfz.com".equalsIgnoreCase(uri.getHost())
                    || !"/telecom".equals(uri.getRawPath()) || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            Uri parsed = Uri.parse(location);
            List<String> values = parsed.getQueryParameters("u");
            // Requires exactly one u parameter.
            if (values.size() != 1) return false;
            URI target = new URI(values.get(0));
            // The u target must be http or https, name the probed host case-insensitively and
            // carry no user info. Any parse failure returns false.
            return ("http".equals(target.getScheme()) || "https".equals(target.getScheme()))
                    && host.equalsIgnoreCase(target.getHost()) && target.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String health(Network network, String base) {
        HttpURLConnection connection = null;
        boolean connected = false;
        try {
            connection = open(network, base + "/healthz");
            connection.connect();
            // Marks the connection as established, so a reset after this point counts as FAIL, not
            // RESET.
            connected = true;
            if (connection.getResponseCode() != 200) return "FAIL";
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    // Caps the body at 4096 bytes. For example, 3900 bytes already read plus 256
                    // more gives 4156, which returns FAIL.
                    if (out.size() + n > 4096) return "FAIL";
                    out.write(buffer, 0, n);
                }
                JSONObject body = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                // Malformed JSON throws and ends up as FAIL through the catch.
                return "ok".equals(body.optString("status")) ? "OK" : "FAIL";
            }
        } catch (Exception e) {
            boolean cert = false;
            boolean reset = false;
            // Only a reset while connecting counts; certificate errors anywhere in the chain rule it out.
            for (Throwable t = e; t != null; t = t.getCause()) {
                // A certificate error stops the cause walk, and the result is FAIL even if a reset
                // was seen earlier in the chain.
                if (t instanceof CertificateException || t instanceof SSLPeerUnverifiedException) {
                    cert = true;
                    break;
                }
                if (!connected && t instanceof SocketException && t.getMessage() != null
                        && t.getMessage().toLowerCase(Locale.ROOT).contains("connection reset")) reset = true;
            }
            if (cert) return "FAIL";
            return reset ? "RESET" : "FAIL";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static HttpURLConnection open(Network network, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL(url));
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Redirects are not followed so that probe can inspect the Location header itself.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Caching is disabled so results reflect the current network rather than a stored
        // response.
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private static boolean redirect(int status) {
        // Only these five codes count as redirects; 300 and 304 do not.
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }
}
