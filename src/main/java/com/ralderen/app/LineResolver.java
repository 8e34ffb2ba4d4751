/*
 * Picks a working base URL from a list of candidate lines by probing each line's /healthz
 * endpoint. When no candidate answers, it fetches manifests from discovery endpoints, checked
 * through ManifestVerifier. resolve runs on a shared background pool and races probes three at a
 * time through race and submitProbe. It then falls back to discover and to a slower second round,
 * and posts progress and the result to the main thread. A Job shared by all these steps carries
 * the cancel flag, the open connections and the probe futures, so one cancel call stops
 * everything. SharedPreferences hold the picked line, the last accepted manifest with its version,
 * and the refresh time.
 */
package com.ralderen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class LineResolver {
    /**
     * Callbacks run on the main looper and only while the job is not cancelled; resolved receives
     * an empty string when no line passed.
     */
    public interface Observer { void progress(String message); void resolved(String base); }

    /**
     * Cancellation handle returned by resolve and passed through every probe; the futures list
     * keeps growing across rounds, so cancel reaches probes of any round.
     */
    public static final class Job {
        /**
         * Volatile because the caller's thread sets it while pool threads and posted callbacks
         * read it.
         */
        volatile boolean cancelled;
        final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
        final List<Future<?>> futures = new CopyOnWriteArrayList<>();
        /**
         * Interrupts running probes and disconnects sockets so blocked reads return at once
         * instead of waiting out their timeout; request also checks the flag before opening and
         * while reading.
         */
        public void cancel() {
            cancelled = true;
            for (Future<?> value : futures) value.cancel(true);
            for (HttpURLConnection value : connections) value.disconnect();
        }
    }

    private static final String PREFS = "ralderen_lines";
    private static final int PARALLEL_PROBES = 3;
    /**
     * Unbounded cached pool: the resolve task blocks on probes submitted to this same pool, which
     * works because the pool adds threads instead of queueing them.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Guards refresh so at most one background discovery runs at a time in this process.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean();

    /**
     * Lines from the stored manifest come first and built-in lines after, and the LinkedHashSet
     * drops repeats while keeping first position. If the stored manifest fails verification at the
     * current time, only built-in lines are returned.
     */
    public static List<String> candidates(Context context) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("signed_manifest", "");
        if (!saved.isEmpty()) {
            try { values.addAll(ManifestVerifier.verify(saved, context.getString(R.string.lines_pubkey), System.currentTimeMillis())); }
            catch (Exception ignored) {}
        }
        values.addAll(Arrays.asList(context.getResources().getStringArray(R.array.builtin_lines)));
        return new ArrayList<>(values);
    }

    /**
     * Falls back to the first built-in line when nothing was picked or the picked line is no
     * longer a candidate, for example after a newer manifest dropped it.
     */
    public static String currentBase(Context context) {
        String picked = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("picked", "");
        return candidates(context).contains(picked) ? picked : context.getResources().getStringArray(R.array.builtin_lines)[0];
    }

    static String origin(String url) {
        if (url == null) return "";
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return "";
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * The timestamp is written before the work starts, so even a failed attempt holds off the next
     * one for 15 minutes; the returned lines are discarded, and only the manifest stored by
     * acceptManifest matters here.
     */
    static void refresh(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // compareAndSet is checked last so a throttled call never takes the flag.
        if (now - prefs.getLong("last_refresh", 0) < 15 * 60_000L || !refreshing.compareAndSet(false, true)) return;
        prefs.edit().putLong("last_refresh", now).apply();
        IO.execute(() -> {
            // A null report makes discover log nothing; finally clears the flag even if discover
            // throws.
            try { discover(app, new Job(), null, LineResolver::request, Collections.emptySet()); }
            finally { refreshing.set(false); }
        });
    }

    public static void remember(Context context, String base) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("picked", base).apply();
    }

    public static Job resolve(Context context, Set<String> exclude, ConnectionReport report, Observer observer) {
        return resolve(context, exclude, report, observer, LineResolver::request);
    }

    /**
     * Up to three rounds, each only if the previous found nothing and the job is live: candidates
     * at 3 s, then a fresh manifest's lines excluding everything already tried, then the
     * first-round lines again at 6 s. Any exception ends the search with an empty result, and
     * resolved is still posted.
     */
    static Job resolve(Context context, Set<String> exclude, ConnectionReport report, Observer observer, Transport transport) {
        Context app = context.getApplicationContext();
        Handler ui = new Handler(app.getMainLooper());
        Job job = new Job();
        IO.execute(() -> {
            String result = "";
            try {
                List<String> lines = candidates(app);
                // candidates returns a new list, so removing the exclusions leaves the caller's
                // set untouched.
                lines.removeAll(exclude);
                if (!ConnectionReport.hasNetwork(app)) report.event("", "network", "OFFLINE", 0, 0, 0);
                else {
                    post(ui, job, () -> observer.progress("正在检测可用线路…"));
                    result = race(lines, 3000, job, report, transport);
                    if (result.isEmpty() && !job.cancelled) {
                        post(ui, job, () -> observer.progress("正在检查备用线路清单…"));
                        Set<String> avoid = new HashSet<>(exclude);
                        avoid.addAll(lines);
                        result = race(discover(app, job, report, transport, avoid), 3000, job, report, transport);
                    }
                    if (result.isEmpty() && !job.cancelled && !lines.isEmpty()) {
                        post(ui, job, () -> observer.progress("网络较慢，正在进行第二轮检测…"));
                        // Drops lines that a manifest accepted in round two no longer lists.
                        lines.retainAll(candidates(app));
                        result = race(lines, 6000, job, report, transport);
                    }
                }
            } catch (Exception ignored) {}
            String found = result;
            post(ui, job, () -> observer.resolved(found));
        });
        return job;
    }

    /**
     * The cancel check runs on the main thread when the message is handled, so a callback queued
     * just before cancel is still dropped.
     */
    private static void post(Handler ui, Job job, Runnable action) {
        ui.post(() -> { if (!job.cancelled) action.run(); });
    }

    /**
     * Keeps at most PARALLEL_PROBES probes in flight, adding one per finished probe, and returns
     * the first line that answered healthy. The whole race shares one deadline of twice the
     * timeout plus 500 ms, e.g. 6500 ms for 3000. A probe's exception propagates through
     * future.get.
     */
    private static String race(List<String> lines, int timeout, Job job, ConnectionReport report, Transport transport) throws Exception {
        if (lines.isEmpty() || job.cancelled) return "";
        ExecutorCompletionService<String> service = new ExecutorCompletionService<>(IO);
        ArrayList<Future<String>> futures = new ArrayList<>();
        Iterator<String> iterator = lines.iterator();
        try {
            for (int i = 0; i < PARALLEL_PROBES && iterator.hasNext(); i++) submitProbe(iterator.next(), timeout, job, report, service, futures, transport);
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout * 2L + 500L);
            // Each pass consumes one completed probe, so lines.size() passes can cover every
            // submitted probe.
            for (int finished = 0; finished < lines.size() && !job.cancelled; finished++) {
                // Math.max keeps the wait positive after the deadline passes, so poll returns null
                // right away if nothing is ready.
                Future<String> future = service.poll(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (future == null) break;
                String found = future.get();
                if (!found.isEmpty()) return found;
                if (iterator.hasNext()) submitProbe(iterator.next(), timeout, job, report, service, futures, transport);
            }
            return "";
        } finally {
            // Runs on success too: losing probes are interrupted and every connection still
            // registered on the job is closed.
            for (Future<String> future : futures) future.cancel(true);
            for (HttpURLConnection connection : job.connections) connection.disconnect();
        }
    }

    /**
     * A line counts only if /healthz answers 200 with JSON whose status is ok; any other body
     * turns OK into CONTENT.
     */
    private static void submitProbe(String line, int timeout, Job job, ConnectionReport report, ExecutorCompletionService<String> service, List<Future<String>> futures, Transport transport) {
        Future<String> future = service.submit(() -> {
            Probe probe = transport.fetch(line + "/healthz", timeout, job);
            if ("OK".equals(probe.code)) {
                try {
                    if (!"ok".equals(new JSONObject(probe.body).optString("status"))) probe.code = "CONTENT";
                } catch (Exception e) {
                    probe.code = "CONTENT";
                }
            }
            // Probes interrupted by race's cleanup or by Job.cancel skip reporting, so only probes
            // that finished on their own are logged.
            if (!job.cancelled && !Thread.currentThread().isInterrupted()) {
                report.event(line, "health", probe.code, probe.status, 0, probe.elapsed);
            }
            return "OK".equals(probe.code) ? line : "";
        });
        futures.add(future);
        // Also registered on the job so Job.cancel can interrupt it.
        job.futures.add(future);
    }

    /**
     * Tries discovery endpoints in order and returns the first accepted manifest's lines minus
     * excluded ones. A manifest whose lines are all excluded is still stored, and the loop moves
     * on. An empty list means no endpoint gave new lines.
     */
    private static List<String> discover(Context context, Job job, ConnectionReport report, Transport transport, Set<String> exclude) {
        LinkedHashSet<String> endpoints = new LinkedHashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.discovery_endpoints)));
        for (String endpoint : endpoints) {
            if (job.cancelled) break;
            Probe probe = transport.fetch(endpoint + "/lines.json", 3000, job);
            if ("OK".equals(probe.code)) {
                try {
                    if (job.cancelled) break;
                    List<String> discovered = acceptManifest(context, probe.body);
                    if (report != null) report.event(endpoint, "manifest", "OK", probe.status, 0, probe.elapsed);
                    discovered.removeAll(exclude);
                    if (!discovered.isEmpty()) return discovered;
                    // Skips the failure report below, since the success was already logged.
                    continue;
                } catch (Exception e) {
                    // Covers verification failures and the VERSION rejection alike, reported under
                    // one code.
                    probe.code = "MANIFEST_INVALID";
                }
            }
            if (report != null) report.event(endpoint, "manifest", probe.code, probe.status, 0, probe.elapsed);
        }
        return new ArrayList<>();
    }

    /**
     * Synchronized so refresh and resolve cannot interleave the read-compare-write of the stored
     * version. With stored version 5, version 4 fails, version 5 passes only if its payload
     * repeats the stored one, and version 6 replaces it.
     */
    static synchronized List<String> acceptManifest(Context context, String body) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ManifestVerifier.Manifest manifest = ManifestVerifier.read(body, context.getString(R.string.lines_pubkey), System.currentTimeMillis());
        long stored = prefs.getLong("manifest_version", 0);
        String stale = prefs.getString("signed_manifest", "");
        if (manifest.version < stored || manifest.version == stored
                && (stale.isEmpty() || !manifest.payload.equals(new JSONObject(stale).getString("payload")))) {
            throw new IllegalArgumentException("VERSION");
        }
        prefs.edit().putLong("manifest_version", manifest.version).putString("signed_manifest", body).apply();
        return manifest.lines;
    }

    interface Transport { Probe fetch(String url, int timeout, Job job); }

    /**
     * code starts as OK and is overwritten by HTTP or a LoadFailure code; status stays 0 when no
     * response arrived; elapsed is in milliseconds.
     */
    static final class Probe {
        String code = "OK"; int status; long elapsed; String body = "";
    }

    /**
     * Every exception, cancellation included, is caught and recorded in probe.code, and elapsed is
     * filled in either way.
     */
    private static Probe request(String url, int timeout, Job job) {
        Probe probe = new Probe();
        long start = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        try {
            if (job.cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Registered before connecting so Job.cancel or race's cleanup can disconnect it while
            // it blocks.
            job.connections.add(connection);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            // Redirects are not followed, so any 3xx is reported as HTTP rather than probing
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            probe.status = connection.getResponseCode();
            if (probe.status != 200) probe.code = "HTTP";
            else try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    if (job.cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    // Caps the body at 32768 bytes, checked before writing; the resulting
                    // IOException has no recognized cause, so classify returns CONNECT.
                    if (out.size() + read > 32768) throw new IOException("SIZE");
                    out.write(buffer, 0, read);
                }
                probe.body = out.toString("UTF-8");
            }
        } catch (Exception e) {
            probe.code = LoadFailure.classify(e);
        } finally {
            probe.elapsed = SystemClock.elapsedRealtime() - start;
            if (connection != null) { job.connections.remove(connection); connection.disconnect(); }
        }
        return probe;
    }
}
