/*
 * Shows a WebView page and, when it fails to load, a recovery panel that searches for another line
 * (base URL) and retries. It builds the view tree, loads the current base, then polls the page
 * through JavaScript until it reports ready; on failure it marks the base as failed and loads a
 * standby line or asks the resolver for a new one, excluding failed lines. Each attempt carries a
 * generation number and each page load a navigation number. Delayed callbacks capture both and
 * return early once either has moved on, so stale timers, polls and resolver answers are dropped.
 * A per-attempt report collects events and is saved through the store when a cycle fails, recovers
 * or was sampled.
 */
package com.ralderen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Owns the WebView reference, the panel views and all attempt state; the public methods are the
 * entry points for WebView client callbacks and activity lifecycle.
 */
final class RecoveryController {
    /**
     * Starts a line search that skips the blacklist and records into the report; the observer
     * receives progress text and a resolved origin, which resolve() treats as no line when empty,
     * and the returned job can be cancelled.
     */
    interface Resolver {
        LineResolver.Job resolve(Context context, Set<String> blacklist,
                ConnectionReport report, LineResolver.Observer observer);
    }

    private final Activity activity;
    private final Resolver resolver;
    private final Runnable refreshLines;
    /**
     * Decides whether a cold start is sampled, meaning its report is saved even when the page
     * loads fine; the default picks one start in ten (nextInt(10) == 0).
     */
    private final BooleanSupplier sampleStart;
    private WebView web;
    private final SwipeRefreshLayout swipe;
    private final Consumer<String> selected;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Origins that failed in the current attempt; cleared by resetAttempt and copied into the
     * resolver's blacklist.
     */
    private final Set<String> failed = new HashSet<>();
    private final DiagnosticStore store;
    private LineResolver.Job job;
    /**
     * Background resolution started two seconds into a non-diagnosing load that has not committed
     * a document; its answer lands in standbyBase, which failure() tries first so it need not wait
     * for a new search.
     */
    private LineResolver.Job standby;
    private String standbyBase = "";
    /**
     * Bumped for each new attempt and on close; callbacks compare a captured copy to detect that
     * their attempt is over.
     */
    private int generation;
    /**
     * Bumped for each page load and whenever a load is abandoned, so page timeouts and poll loops
     * of an earlier load stop.
     */
    private int navigation;
    private boolean loading;
    private boolean active;
    private boolean closed;
    private boolean diagnosing;
    private boolean sampled;
    private boolean mountSeen;
    private boolean scriptSeen;
    private boolean documentSeen;
    /**
     * Navigation number that already has a poll loop, so pageCommitted and pageFinished both
     * calling in start only one loop per load.
     */
    private int pollingNavigation = -1;
    private long started;
    private long cycleStarted;
    private String base = "";
    private String lastCode = "CONNECT";
    private String lastReport = "";
    private String memoryReport = "";
    /**
     * False when the store could not save the last report; reportText then falls back to
     * memoryReport.
     */
    private boolean savedLocally = true;
    private boolean hadFailure;
    private boolean rendererGone;
    private ConnectionReport report;
    private final ScrollView panel;
    private final ProgressBar spinner;
    private final TextView title;
    private final TextView message;
    private final TextView info;
    private final Button retry;
    private final Button diagnosticEntry;
    private Dialog diagnosticSheet;
    private boolean hadNetwork;
    private Network currentNetwork;
    private final ConnectivityManager cm;
    private final ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Milliseconds one page load may take before it counts as a PAGE_START failure.
     */
    private static final long PAGE_LIMIT = 12000;
    /**
     * Milliseconds one whole attempt may take across all line switches.
     */
    private static final long CYCLE_LIMIT = 30000;

    RecoveryController(Activity activity, WebView web,
            SwipeRefreshLayout swipe, Consumer<String> selected) {
        // Default wiring: the real resolver and line refresh, with one cold start in ten sampled.
        this(activity, web, swipe, selected, new DiagnosticStore(activity),
                LineResolver::resolve,
                () -> LineResolver.refresh(activity),
                () -> ThreadLocalRandom.current().nextInt(10) == 0);
    }

    RecoveryController(Activity activity, WebView web,
            SwipeRefreshLayout swipe, Consumer<String> selected,
            DiagnosticStore store, Resolver resolver) {
        // Same as the full constructor with a no-op line refresh and sampling turned off.
        this(activity, web, swipe, selected, store, resolver, () -> {}, () -> false);
    }

    RecoveryController(Activity activity, WebView web,
            SwipeRefreshLayout swipe, Consumer<String> selected,
            DiagnosticStore store, Resolver resolver, Runnable refreshLines,
            BooleanSupplier sampleStart) {
        this.activity = activity;
        this.resolver = resolver;
        this.refreshLines = refreshLines;
        this.sampleStart = sampleStart;
        this.web = web;
        this.swipe = swipe;
        this.selected = selected;
        this.store = store;

        // The panel and diagnostic button are added after the swipe layout, so in this FrameLayout
        // they draw on top of the page.
        FrameLayout root = new FrameLayout(activity);
        root.addView(swipe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        panel = new ScrollView(activity);
        panel.setFillViewport(true);
        panel.setBackgroundColor(Color.rgb(244, 241, 252));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(24), dp(36), dp(24), dp(28));
        panel.addView(column);

        TextView brand = label("示例应用 · 连接助手", 17);
        column.addView(brand);

        spinner = new ProgressBar(activity);
        LinearLayout.LayoutParams spinnerLayout =
                new LinearLayout.LayoutParams(dp(40), dp(40));
        spinnerLayout.setMargins(0, dp(28), 0, dp(20));
        column.addView(spinner, spinnerLayout);

        title = label("正在连接", 24);
        column.addView(title);
        message = label("正在检测可用线路…", 16);
        column.addView(message);

        info = label("", 12);
        info.setTextIsSelectable(true);
        column.addView(info);

        // Once the renderer is gone the WebView cannot be reused, so this button recreates the
        // activity instead of starting an attempt.
        retry = button(column, "重新检测并连接", () -> {
            if (rendererGone) activity.recreate(); else start();
        });
        button(column, "浏览器打开", () -> {
            // Prefers the last loaded base; if it is empty or not a trusted candidate, the stored
            // current base is used, and when neither passes trusted() nothing opens.
            String line = base.isEmpty() ? LineResolver.currentBase(activity) : base;
            if (!trusted(line))
                line = LineResolver.currentBase(activity);
            if (trusted(line))
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse(line + "/")));
        });
        button(column, "重新加载网页资源", () -> {
            if (rendererGone) {
                activity.recreate();
                return;
            }
            // The no-cache mode stays until pollReady sees a ready page and restores LOAD_DEFAULT.
            this.web.clearCache(true);
            this.web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            openPage("reload");
        });
        button(column, "打开网络设置", () ->
                launch(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));
        button(column, "复制诊断信息", () -> {
            // lastReport is set only by save() or the sheet's last-report action, so before that
            // the copy and share actions just show a hint.
            if (lastReport.isEmpty()) { toast("检测完成后可复制诊断信息"); return; }
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("示例应用网络诊断",
                    reportText()));
            toast("诊断信息已复制，可发给客服");
        });
        button(column, "分享诊断信息", () -> {
            if (lastReport.isEmpty()) { toast("检测完成后可分享诊断信息"); return; }
            launch(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, reportText()),
                    "发送诊断信息"));
        });
        button(column, "查看详细信息", this::details);
        button(column, "重新上传已保存报告", () -> {
            store.uploadPending(this::refreshInfo);
            toast("正在尝试上传，结果会显示在诊断编号下方");
        });

        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Hidden while the page loads normally; beginDiagnosis and finishFailure show it.
        panel.setVisibility(View.GONE);
        panel.setTag("connection-recovery-panel");
        root.addView(panel, panelLayout);
        diagnosticEntry = new Button(activity);
        diagnosticEntry.setText("网络诊断");
        diagnosticEntry.setTextSize(14);
        diagnosticEntry.setContentDescription("网络诊断");
        diagnosticEntry.setAllCaps(false);
        diagnosticEntry.setTextColor(Color.rgb(90, 75, 214));
        diagnosticEntry.setMinWidth(0);
        diagnosticEntry.setMinimumWidth(0);
        diagnosticEntry.setMinHeight(dp(44));
        diagnosticEntry.setMinimumHeight(dp(44));
        diagnosticEntry.setPadding(dp(16), 0, dp(16), 0);
        diagnosticEntry.setBackground(surface(Color.WHITE, 22, true));
        diagnosticEntry.setElevation(dp(2));
        FrameLayout.LayoutParams entryLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(44),
                Gravity.TOP | Gravity.END);
        entryLayout.topMargin = dp(16);
        entryLayout.setMarginEnd(dp(16));
        diagnosticEntry.setOnClickListener(v -> showDiagnosticSheet());
        root.addView(diagnosticEntry, entryLayout);
        activity.setContentView(root);
        cm = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        hadNetwork = ConnectionReport.hasNetwork(activity);
        currentNetwork = cm.getActiveNetwork();
        // Work is posted to the main handler before it touches controller state.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.post(() -> {
                    if (closed) return;
                    // A restart needs the renderer alive, no attempt running, the panel on screen
                    // and either a different network or one that came back after being lost.
                    boolean changed = !network.equals(currentNetwork);
                    boolean returned = !hadNetwork;
                    hadNetwork = true;
                    currentNetwork = network;
                    // Any new network is a chance to upload reports that are still pending.
                    store.uploadPending(() -> refreshInfo());
                    if (!rendererGone && (returned || changed) && !active
                            && panel.getVisibility() == View.VISIBLE) {
                        start("network_change");
                    }
                });
            }
            @Override
            public void onLost(Network network) {
                // Rechecks instead of setting false, since another network may still be connected.
                main.post(() -> hadNetwork = ConnectionReport.hasNetwork(activity));
            }
        };
        // Registration failures are swallowed; without the callback no automatic restart happens.
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            /* Network monitoring is optional; the manual button remains. */
        }
        // Pull-to-refresh reloads like the reload button but keeps the cache.
        this.swipe.setOnRefreshListener(() -> openPage("reload"));
    }

    void openPage() { openPage("cold_start"); }

    /**
     * Loads the current base quietly with the panel hidden; a missing network ends the attempt at
     * once as OFFLINE.
     */
    void openPage(String reason) {
        if (closed || rendererGone) return;
        resetAttempt(reason);
        diagnosing = false;
        panel.setVisibility(View.GONE);
        diagnosticEntry.setVisibility(View.VISIBLE);
        base = LineResolver.currentBase(activity);
        if (!ConnectionReport.hasNetwork(activity)) offline(); else loadPage(base, generation);
    }

    /**
     * Cancels the resolver and standby jobs and bumps both counters, which invalidates every
     * pending callback of the previous attempt before a fresh report is created. Sampling applies
     * only to the cold_start reason.
     */
    private void resetAttempt(String reason) {
        if (job != null) { job.cancel(); job = null; }
        cancelStandby();
        standbyBase = "";
        generation++;
        navigation++;
        web.stopLoading();
        sampled = "cold_start".equals(reason) && sampleStart.getAsBoolean();
        failed.clear();
        report = new ConnectionReport(activity, reason, sampled);
        lastReport = "";
        hadFailure = false;
        lastCode = "CONNECT";
        active = true;
        loading = false;
        startDeadline();
    }

    /**
     * Example: an attempt starts with generation 5; a manual start ten seconds later makes it 6,
     * so when this callback fires at thirty seconds it sees 6 != 5 and returns.
     */
    private void startDeadline() {
        cycleStarted = SystemClock.elapsedRealtime();
        int snapshot = generation;
        main.postDelayed(() -> {
            if (closed || !active || generation != snapshot) return;
            lastCode = "TIMEOUT";
            report.event(base, "network", "TIMEOUT", 0, 0, CYCLE_LIMIT);
            finishFailure();
        }, CYCLE_LIMIT);
    }

    private void cancelStandby() {
        if (standby != null) { standby.cancel(); standby = null; }
    }

    private void offline() {
        lastCode = "OFFLINE";
        report.event("", "network", "OFFLINE", 0, 0, 0);
        finishFailure();
    }

    void start() { start("manual"); }

    /**
     * Unlike openPage, this shows the panel and goes straight to the resolver instead of first
     * loading the current base.
     */
    private void start(String reason) {
        if (closed || rendererGone) return;
        resetAttempt(reason);
        beginDiagnosis();
        // Only manual starts begin a line observation, with an empty base.
        if ("manual".equals(reason)) {
            LineObservation.start(activity, store, "");
        }
        if (ConnectionReport.hasNetwork(activity)) resolve(generation); else offline();
    }

    /**
     * Swaps in the new WebView; if an attempt is still active it continues with a line search,
     * otherwise only the reference changes.
     */
    void recoverRenderer(WebView replacement) {
        web = replacement;
        rendererGone = false;
        if (!active) return;
        if (ConnectionReport.hasNetwork(activity)) resolve(generation); else offline();
    }

    /**
     * finishFailure returns early unless an attempt is active; rendererFailed makes one active, so
     * the failure panel appears.
     */
    void abortRendererRecovery() {
        if (rendererGone) finishFailure();
    }

    private void beginDiagnosis() {
        diagnosing = true;
        // resetAttempt normally has created a report already; this covers calls without one.
        if (report == null) report = new ConnectionReport(activity);
        panel.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        retry.setEnabled(false);
        diagnosticEntry.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        title.setText("正在诊断连接");
        message.setText("正在检测可用线路…");
        info.setText("");
    }

    /**
     * An untrusted line ends the attempt directly as BAD_URL. Each load gets its own navigation
     * number, start time and cleared stage flags.
     */
    private void loadPage(String next, int token) {
        if (!trusted(next)) { lastCode = "BAD_URL"; finishFailure(); return; }
        base = next;
        selected.accept(base);
        loading = true;
        navigation++;
        started = SystemClock.elapsedRealtime();
        documentSeen = mountSeen = scriptSeen = false;
        message.setText("正在打开 " + Uri.parse(base).getHost());
        web.loadUrl(base + "/");
        int snapshot = navigation;
        // Example: a load with navigation 7 turns ready after 3 s, so loading is false and this 12
        // s check fails valid(); if the page never turns ready, the check fires PAGE_START.
        main.postDelayed(() -> {
            if (valid(token, snapshot)) failure("PAGE_START", 0, 0);
        }, PAGE_LIMIT);
        // The standby search excludes the base being loaded and is skipped when no committed
        // document appeared to be needed, i.e. once documentSeen is true.
        if (!diagnosing) main.postDelayed(() -> {
            if (!valid(token, snapshot) || documentSeen) return;
            standby = resolver.resolve(activity, Collections.singleton(base), report,
                    new LineResolver.Observer() {
                        @Override public void progress(String text) {}
                        @Override public void resolved(String alternate) {
                            if (valid(token, snapshot)) standbyBase = alternate;
                        }
                    });
        }, 2000);
    }

    private void resolve(int token) {
        if (closed || generation != token || !active) return;
        if (!ConnectionReport.hasNetwork(activity)) { offline(); return; }
        // The cycle budget also covers line switches: once CYCLE_LIMIT has passed since
        // resetAttempt, no new search starts.
        if (SystemClock.elapsedRealtime() - cycleStarted >= CYCLE_LIMIT) {
            finishFailure();
            return;
        }
        // A copy is passed, so bases added to failed later do not change the set the resolver
        // holds.
        job = resolver.resolve(activity, new HashSet<>(failed), report,
                new LineResolver.Observer() {
            @Override public void progress(String text) {
                if (generation == token && active) message.setText(text);
            }
            @Override public void resolved(String next) {
                if (closed || generation != token || !active) return;
                if (job != null) job.cancel();
                // An empty answer or one that already failed ends the attempt, coded OFFLINE if
                // the network is gone, otherwise with the report's summary code.
                if (!next.isEmpty() && !failed.contains(next)) {
                    loadPage(next, token);
                } else {
                    lastCode = !ConnectionReport.hasNetwork(activity)
                            ? "OFFLINE" : report.summaryCode();
                    finishFailure();
                }
            }
        });
    }

    /**
     * The URL's origin must be non-empty and among the resolver's candidate origins.
     */
    boolean trusted(String url) {
        String origin = LineResolver.origin(url);
        return !origin.isEmpty() && LineResolver.candidates(activity).contains(origin);
    }

    /**
     * Filters WebView callbacks to the origin being loaded while a load is in progress.
     */
    boolean current(String url) {
        return loading && !base.isEmpty() && base.equals(LineResolver.origin(url));
    }

    void pageCommitted(String url) {
        // Both guards matter: other origins are ignored, and a second callback for the same
        // navigation does not start another poll loop.
        if (!current(url)) return;
        if (pollingNavigation == navigation) return;
        pollingNavigation = navigation;
        documentSeen = true;
        report.event(base, "document", "OK", 0, 0,
                SystemClock.elapsedRealtime() - started);
        pollReady(generation, navigation);
    }

    void pageFinished(String url) {
        // Shares pageCommitted's guard, so a finish after a commit only stops the refresh
        // indicator.
        pageCommitted(url);
        swipe.setRefreshing(false);
    }

    private boolean valid(int token, int nav) {
        return !closed && active && loading && generation == token && navigation == nav;
    }

    /**
     * evaluateJavascript hands back JSON, so string results arrive quoted, as "\"route_error\"",
     * while booleans arrive as true or false.
     */
    private void pollReady(int token, int nav) {
        if (!valid(token, nav)) return;
        // The script returns false when #app is missing. Pages without the ready meta count as
        // ready once Vue has mounted children. Otherwise it returns the data-ralderen-ready value,
        // or 'ready_with_diagnostics' when the page offers its own diagnostics.
        web.evaluateJavascript("(function(){var a=document.getElementById('app');"
                        + "if(!a)return false;"
                        /* Legacy pages used #app only as the Vue mount root;
                           accept them when the new ready marker is absent. */
                        + "if(!document.querySelector('meta[name=ralderen-ready]'))"
                        + "return !!(a.__vue_app__&&a.childElementCount>0);"
                        + "if(a.dataset.ralderenReady==='ready')"
                        + "return a.dataset.ralderenDiagnostics==='available'"
                        + "?'ready_with_diagnostics':true;"
                        + "return a.dataset.ralderenReady||false})()",
                result -> {
            if (!valid(token, nav)) return;
            if ("\"route_error\"".equals(result)
                    || "\"session_error\"".equals(result)) {
                // route_error is recorded against the mount stage and session_error against the
                // script stage; both fail the load as CONTENT.
                String stage = "\"route_error\"".equals(result) ? "mount" : "script";
                report.event(base, stage, "CONTENT", 0, 0,
                        SystemClock.elapsedRealtime() - started);
                failure("CONTENT", 0, 0);
                return;
            }
            boolean readyWithDiagnostics =
                    "\"ready_with_diagnostics\"".equals(result);
            boolean ready = "true".equals(result) || readyWithDiagnostics;
            boolean mounted = ready || "\"mounted\"".equals(result);
            long elapsed = SystemClock.elapsedRealtime() - started;
            // Each stage is recorded once per load: script when the page reports script or
            // anything mounted, mount when it reports mounted or ready.
            if (!scriptSeen && (mounted || "\"script\"".equals(result))) {
                scriptSeen = true;
                report.event(base, "script", "OK", 0, 0, elapsed);
            }
            if (!mountSeen && mounted) {
                mountSeen = true;
                report.event(base, "mount", "OK", 0, 0, elapsed);
            }
            // Success ends the attempt, remembers the working base and restores normal caching. A
            // report is saved as recovered after a diagnosis or failure, or as ready when the
            // start was only sampled.
            if (ready) {
                cancelStandby();
                loading = false;
                active = false;
                lastCode = "OK";
                LineResolver.remember(activity, base);
                web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                report.event(base, "page", "OK", 200, 0, elapsed);
                if (diagnosing || hadFailure || sampled) {
                    save(diagnosing || hadFailure ? "recovered" : "ready");
                }
                refreshLines.run();
                panel.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                // Pages that offer their own diagnostics hide the floating entry button.
                diagnosticEntry.setVisibility(readyWithDiagnostics
                        ? View.GONE : View.VISIBLE);
                store.uploadPending(this::refreshInfo);
            } else {
                // Not ready yet: polls again in 400 ms until ready, invalidated, or stopped by the
                // page timeout.
                main.postDelayed(() -> pollReady(token, nav), 400);
            }
        });
    }

    /**
     * Ignored unless a load is in progress. The first failure switches into diagnosis mode, and
     * network-level codes also start a line observation for the failing base.
     */
    void failure(String code, int status, int webError) {
        if (!active || !loading || closed) return;
        if ("CONNECT".equals(code) || "TLS".equals(code)
                || "TIMEOUT".equals(code) || "DNS".equals(code)
                || "BAD_URL".equals(code) || "HTTP".equals(code)) {
            LineObservation.start(activity, store, base);
        }
        if (!diagnosing) beginDiagnosis();
        hadFailure = true;
        lastCode = code;
        loading = false;
        // Invalidates the failed load's page timeout and poll loop.
        navigation++;
        report.event(base, "page", code, status, webError,
                SystemClock.elapsedRealtime() - started);
        failed.add(base);
        cancelStandby();
        web.stopLoading();
        title.setText("正在恢复连接");
        message.setText(LoadFailure.message(code));
        // Example: base A fails with DNS while standby found B; B is not failed and is trusted, so
        // B loads in the same generation. If B then fails, standbyBase is empty and a search
        // excluding A and B runs after 200 ms.
        String nextBase = standbyBase;
        standbyBase = "";
        int token = generation;
        if (!nextBase.isEmpty() && !failed.contains(nextBase)
                && trusted(nextBase) && ConnectionReport.hasNetwork(activity)) {
            loadPage(nextBase, token);
        } else {
            main.postDelayed(() -> resolve(token), 200);
        }
    }

    /**
     * Only script and stylesheet failures on the current origin are recorded, coded HTTP when a
     * status exists; the page load itself continues.
     */
    void resourceFailure(String url, int status, int webError) {
        if (!current(url)) return;
        String path = Uri.parse(url).getPath();
        boolean asset = path != null && (path.endsWith(".js")
                || path.endsWith(".mjs") || path.endsWith(".css"));
        if (asset) {
            report.event(url, "resource", status > 0 ? "HTTP" : LoadFailure.webCode(webError),
                    status, webError, SystemClock.elapsedRealtime() - started);
        }
    }

    void rendererFailed(boolean crashed) { rendererFailed(crashed, false); }

    /**
     * With no attempt running, a new one is opened with reason renderer_exit and its own deadline,
     * so recovery is bounded by CYCLE_LIMIT. Without recover it ends at once; with recover it
     * waits in diagnosis for recoverRenderer or abortRendererRecovery.
     */
    void rendererFailed(boolean crashed, boolean recover) {
        if (closed || rendererGone) return;
        rendererGone = true;
        cancelStandby();
        if (job != null) { job.cancel(); job = null; }
        standbyBase = "";
        loading = false;
        navigation++;
        if (report == null || !active) {
            generation++;
            failed.clear();
            sampled = false;
            report = new ConnectionReport(activity, "renderer_exit", false);
            active = true;
            startDeadline();
        }
        report.event(base, "page", "RENDERER", 0, crashed ? 1 : 0, 0);
        lastCode = "RENDERER";
        hadFailure = true;
        if (!recover) {
            finishFailure();
            return;
        }
        // A crashed base joins the failed set so the next search avoids it.
        if (crashed && !base.isEmpty()) failed.add(base);
        beginDiagnosis();
    }

    boolean canGoBack() { return !rendererGone && panel.getVisibility() != View.VISIBLE; }
    boolean rendererAlive() { return !rendererGone; }

    /**
     * Returns at once when no attempt is active, so repeated calls show the panel and save a
     * report only once. The WebView is not touched once the renderer is gone.
     */
    private void finishFailure() {
        if (!active) return;
        active = false;
        loading = false;
        navigation++;
        cancelStandby();
        if (job != null) job.cancel();
        if (!rendererGone) web.stopLoading();
        panel.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        retry.setEnabled(true);
        diagnosticEntry.setVisibility(View.GONE);
        title.setText("暂时无法连接");
        // The per-code message says another line is being tried; since the cycle has ended, that
        // phrase becomes advice to recheck or switch network.
        String advice = LoadFailure.message(lastCode)
                .replace("正在尝试其他可用线路", "请重新检测或切换网络")
                .replace("正在尝试其他线路", "请重新检测或切换网络");
        message.setText(advice
                        + "\n本轮检测已结束，可用下方按钮恢复访问。");
        save("failed");
    }

    /**
     * The report text is kept in memory as well, so it can still be copied when store.save returns
     * false.
     */
    private void save(String outcome) {
        lastReport = report.id;
        memoryReport = report.finish(outcome);
        savedLocally = store.save(memoryReport);
        refreshInfo();
        store.uploadPending(this::refreshInfo);
    }

    /**
     * Reads from the store when saved, otherwise prefixes the in-memory text with a warning to
     * copy it immediately.
     */
    private String reportText() {
        return savedLocally ? store.text(lastReport)
                : "报告未能保存到手机，请立即复制并发给客服\n" + memoryReport;
    }

    /**
     * Maps the network type to a display label and shows one of three states: save failed,
     * uploaded, or stored only on the phone.
     */
    private void refreshInfo() {
        if (closed || lastReport.isEmpty()) return;
        String network = ConnectionReport.network(activity)
                .optString("type", "unknown");
        if ("wifi".equals(network)) network = "Wi-Fi";
        else if ("cellular".equals(network)) network = "移动数据";
        else if ("none".equals(network)) network = "未连接";
        info.setText("网络：" + network
                + "  ·  结果：" + lastCode
                + "\n诊断编号：" + lastReport + "\n"
                + (!savedLocally ? "保存失败，请立即复制完整信息发给客服"
                : store.uploaded(lastReport) ? "已上传，客服可按编号查询"
                : "仅本机保存，可复制完整信息发给客服"));
    }

    /**
     * Shows the full report text in a selectable, scrollable dialog.
     */
    private void details() {
        if (lastReport.isEmpty()) {
            toast("暂无诊断报告，访问失败或手动诊断后会生成报告");
            return;
        }
        TextView text = label(reportText(), 13);
        text.setGravity(Gravity.START);
        text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity).setTitle("诊断详情").setView(scroll)
                .setPositiveButton("关闭", null).show();
    }

    /**
     * Rounded background with an optional one-dp outline.
     */
    private GradientDrawable surface(int color, int radiusDp, boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        if (stroke) shape.setStroke(dp(1), Color.rgb(220, 213, 248));
        return shape;
    }

    /**
     * Only one sheet shows at a time. Its start action mirrors the retry button, recreating the
     * activity when the renderer is gone.
     */
    void showDiagnosticSheet() {
        if (closed) return;
        if (diagnosticSheet != null && diagnosticSheet.isShowing()) return;
        diagnosticSheet = new Dialog(activity);
        diagnosticSheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(24), dp(16), dp(24), dp(24));
        sheet.setBackground(surface(Color.WHITE, 24, false));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label("网络诊断", 20);
        heading.setGravity(Gravity.START);
        header.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button(header, "关闭", () -> diagnosticSheet.dismiss());
        close.setContentDescription("关闭网络诊断");
        close.setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(48)));
        sheet.addView(header);
        TextView intro = label("页面打不开或加载缓慢时，可以检查网络并尝试其他线路。正常使用无需诊断。", 15);
        intro.setGravity(Gravity.START);
        sheet.addView(intro);
        Button start = button(sheet, "开始诊断", () -> {
            diagnosticSheet.dismiss();
            if (rendererGone) activity.recreate(); else start();
        });
        start.setTextColor(Color.WHITE);
        start.setBackground(surface(Color.rgb(108, 92, 231), 12, false));
        LinearLayout.LayoutParams startLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        startLayout.setMargins(0, dp(16), 0, dp(8));
        start.setLayoutParams(startLayout);
        button(sheet, "查看最近一次报告", () -> {
            diagnosticSheet.dismiss();
            // With no report this session, the newest stored ID is used and treated as saved
            // locally, so reportText reads it from the store.
            if (lastReport.isEmpty()) {
                lastReport = store.latestID();
                savedLocally = true;
            }
            details();
        });
        diagnosticSheet.setContentView(sheet);
        Window window = diagnosticSheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
        }
        diagnosticSheet.show();
        /* The size is applied after show() so the sheet spans the full width. */
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The closed flag blocks every entry point; removing all handler messages drops pending
     * deadlines, page timeouts and polls, and bumping generation voids resolver answers.
     */
    void close() {
        closed = true;
        generation++;
        cancelStandby();
        if (diagnosticSheet != null) diagnosticSheet.dismiss();
        if (job != null) job.cancel();
        main.removeCallbacksAndMessages(null);
        try { cm.unregisterNetworkCallback(networkCallback); }
        catch (Exception ignored) {}
    }

    /**
     * Rounds to the nearest pixel: 44 dp at density 2.625 is 115.5 + 0.5, truncated to 116.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(64, 56, 87));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(10), 0, dp(10));
        return view;
    }
    /**
     * Adds a full-width button to the given layout and returns it so callers can restyle it.
     */
    private Button button(LinearLayout column, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(15);
        button.setOnClickListener(v -> action.run());
        column.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
    /**
     * startActivity throws when no app handles the intent; the failure becomes a toast.
     */
    private void launch(Intent intent) {
        try { activity.startActivity(intent); }
        catch (Exception exception) { toast("手机没有可打开此入口的应用，请联系客户服务"); }
    }
}
