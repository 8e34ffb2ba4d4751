/*
 * Base class for the app's Robolectric tests: each test gets a fresh stub line server, can launch
 * MainActivity with a working network, and drives the main looper by hand. Time moves only through
 * run, runUntil and until, which each sleep a few real milliseconds so background threads can
 * progress before the main looper is idled. page() fakes the web page by running the app's last
 * evaluated script in Rhino against a tiny document object and handing the JSON answer back to the
 * app's callback. received() waits until the stub server holds a report with a given outcome.
 */
package com.ralderen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ralderen.stub.AppStart;
import com.ralderen.stub.DeviceNetwork;
import com.ralderen.stub.StubLineServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the stub line server, launches MainActivity and plays the page's and the device's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Line origins the stub server serves; url() checks compare against these plus "/".
     */
    static final String A = "https://m.line-a.example", B = "https://m.line-b.example",
            C = "https://m.line-c.example", D = "https://m.line-d.example";
    StubLineServer server;
    ActivityController<MainActivity> app;
    Application context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StubLineServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * With online false the device network is left as the test set it; setup() takes the activity
     * through create, start and resume.
     */
    MainActivity launch(boolean online) {
        if (online) DeviceNetwork.online(context);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    void offline() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // An empty capability set has no INTERNET capability, so ConnectionReport.hasNetwork turns
        // false and the report type becomes "none".
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    WebView web() { return AppStart.webView(app.get()); }
    String url() { return shadowOf(web()).getLastLoadedUrl(); }
    String title() { return AppStart.panelText(app.get(), 2); }
    String message() { return AppStart.panelText(app.get(), 3); }
    String info() { return AppStart.panelText(app.get(), 4); }
    boolean panelShown() { return AppStart.panel(app.get()).getVisibility() == View.VISIBLE; }
    View entry() { return ((ViewGroup) AppStart.panel(app.get()).getParent()).getChildAt(2); }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches visible text or content description; found.get(0) throws when nothing matches,
        // which fails the test.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    void click(String text) {
        find(app.get().getWindow().getDecorView(), text).performClick();
    }

    /** Lets the app's clock run for this long, in step with the background threads. */
    void run(Duration duration) {
        // Advances in slices of at most 20 ms; for 50 ms the steps are 20, 20 and 10.
        for (long at = 0; at < duration.toMillis(); at += 20) step(Math.min(20, duration.toMillis() - at));
    }

    /** Lets the app's clock run until the condition holds (at most a minute of the app's time). */
    void runUntil(BooleanSupplier condition) {
        // 3000 steps of 20 ms cap the wait at 60 s of app time before the assert fails.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) step(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for background work without moving the app's clock. */
    void until(BooleanSupplier condition) {
        // Each step idles the looper for zero time, so only already due tasks run; 2000 steps of
        // at least 5 ms real sleep give background work about 10 s.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) step(0);
        assertTrue(condition.getAsBoolean());
    }

    private void step(long millis) {
        try {
            // The real sleep lets background threads finish work that will post to the main
            // looper.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Advances the main looper's clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The page commits, then answers the ready script as a page with this #app (a JS object) would. */
    void page(String appElement, boolean readyMeta) {
        String url = url();
        // The script read below is the last one the app evaluated, so the commit has to happen
        // first.
        shadowOf(web()).getWebViewClient().onPageCommitVisible(web(), url);
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 makes Rhino interpret the script rather than compile it to classes.
            js.setOptimizationLevel(-1);
            org.mozilla.javascript.Scriptable scope = js.initStandardObjects();
            // getElementById returns the given #app object only for "app", and querySelector
            // returns an object or null depending on readyMeta.
            String dom = "var document={getElementById:function(id){return id=='app'?" + appElement
                    + ":null},querySelector:function(){return " + (readyMeta ? "{}" : "null") + "}};";
            // JSON.stringify makes the answer JSON text, the form WebView hands to an
            // evaluateJavascript callback.
            Object answer = js.evaluateString(scope, dom + "JSON.stringify("
                    + shadowOf(web()).getLastEvaluatedJavascript() + ")", "page", 1, null);
            shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(answer));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    void ready() {
        page("{dataset:{ralderenReady:'ready'}}", true);
    }

    /** The report the stub line server received with this outcome. */
    JSONObject received(String outcome) {
        JSONObject[] found = new JSONObject[1];
        // found keeps the last matching report in iteration order; until fails the test if none
        // arrives.
        until(() -> server.received.values().stream().map(AppHarness::json)
                .filter(r -> outcome.equals(r.optString("outcome"))).peek(r -> found[0] = r).count() > 0);
        return found[0];
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A main-frame or sub-frame GET with a gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }
}
