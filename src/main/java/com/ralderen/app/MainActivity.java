/*
 * Hosts the app's single WebView inside a pull-to-refresh layout and passes page loads, blocked
 * navigations, HTTP and TLS errors and renderer deaths to a RecoveryController, which is handed
 * selectLine as its line-switch callback. The current line origin set by selectLine decides which
 * main-frame navigations stay in the WebView, which permission requests are granted, and whether
 * bridge calls such as requestSession or openNetworkDiagnostics act. Pages reach the app through a
 * JavaScript interface named RalderenNative. The stored token reaches a page either over a
 * WebMessage channel opened on request or, on the three built-in legacy lines, through direct
 * getter and setter methods. A dead renderer is rebuilt at most once, and only while the activity
 * is resumed.
 */
package com.ralderen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    // 网页当前所在的线路源站，bridge 调用入口会与页面 URL 的 origin 比对。
    private volatile String currentLine = "";
    /**
     * The token sits in private SharedPreferences under this file and key. The session port and
     * the legacy bridge read and write the same entry.
     */
    private static final String TOKEN_PREFS = "ralderen_auth";
    private static final String TOKEN_KEY = "token";

    private SwipeRefreshLayout swipe;
    private WebView webView;

    // 文件选择支持
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Request code that onActivityResult matches to route a picker result back to
     * filePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;
    /**
     * Created by the first createPage call only and kept across WebView rebuilds, so a rebuilt
     * page reuses the same controller.
     */
    private RecoveryController recovery;
    /**
     * App-side end of the current message channel. It is replaced on each accepted requestSession
     * and closed on page start, on a line change and on page teardown.
     */
    private WebMessagePort sessionPort;
    /**
     * Limits renderer rebuilds to one. It is written into the saved state, so a recreated activity
     * does not get a second rebuild.
     */
    private boolean rendererRecoveryUsed;
    /**
     * True between onResume and onPause. A renderer rebuild is attempted, and finished, only while
     * this is set.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before createPage so that a renderer crash right after recreation already sees
        // whether the single rebuild was used.
        rendererRecoveryUsed = savedInstanceState != null && savedInstanceState.getBoolean("rendererRecoveryUsed");
        swipe = new SwipeRefreshLayout(this);
        swipe.setColorSchemeColors(0xFF6CC5E7);

        // createPage must run before openPage because it is what constructs recovery. The mode
        // passed is "reload" whenever a saved state exists.
        createPage();
        recovery.openPage(savedInstanceState == null ? "cold_start" : "reload");
    }

    /**
     * Builds a fresh WebView inside swipe, configures it and attaches both clients. It runs once
     * from onCreate and again after a renderer death, when it reuses the existing controller.
     */
    private void createPage() {
        webView = new WebView(this);
        webView.setBackgroundColor(0xFFF4F1FC);
        swipe.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // An HTTPS page can then never load HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Every callback below checks view == webView, so events still arriving from a WebView
        // torn down after a renderer death are dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String url = req.getUrl().toString();
                if (!req.isForMainFrame()) {
                    // Subframes load only from trusted URLs. While recovery is still null, every
                    // subframe load is blocked.
                    return recovery == null || !recovery.trusted(url);
                }
                if (recovery != null && recovery.trusted(url)) {
                    // 同一线路内的导航留在 WebView 中
                    if (LineResolver.origin(url).equals(currentLine)) return false;
                    // 跳到另一条可信线路：拦截，当前页面则记为失败
                    if (recovery.current(view.getUrl())) recovery.failure("BAD_URL", 0, 0);
                    return true;
                }
                if (recovery != null && recovery.current(view.getUrl())) {
                    recovery.failure("BAD_URL", 0, 0);
                    return true;
                }
                String scheme = req.getUrl().getScheme();
                if ("https".equals(scheme) || "http".equals(scheme)
                        || "tel".equals(scheme) || "mailto".equals(scheme)) {
                    // Launch failures, such as when no app handles the URL, are ignored. The
                    // navigation stays blocked either way.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view == webView && recovery != null) recovery.pageFinished(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A page starting to load closes any open port, so a channel granted to the
                // previous page cannot be used by the new one.
                if (view == webView) closeSessionPort();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (view == webView && recovery != null) recovery.pageCommitted(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only a main-frame error for the URL recovery treats as current fails the page,
                // with the code mapped by LoadFailure.webCode. Any other failed request is
                // reported as a resource failure, with the raw error code.
                if (view == webView && recovery != null && req != null) {
                    if (req.isForMainFrame() && recovery.current(req.getUrl().toString())) {
                        recovery.failure(LoadFailure.webCode(err.getErrorCode()), 0, err.getErrorCode());
                    } else {
                        recovery.resourceFailure(req.getUrl().toString(), 0, err.getErrorCode());
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse response) {
                if (view == webView && recovery != null) {
                    if (req.isForMainFrame() && recovery.current(req.getUrl().toString())) {
                        recovery.failure("HTTP", response.getStatusCode(), 0);
                    } else {
                        recovery.resourceFailure(req.getUrl().toString(), response.getStatusCode(), 0);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load. Only one on the current page is also
                // reported as a TLS failure, with the primary SSL error code.
                handler.cancel();
                if (view == webView && recovery != null && recovery.current(error.getUrl())) {
                    recovery.failure("TLS", 0, error.getPrimaryError());
                }
            }

            // Returning true tells the platform the app handled the renderer's exit, so the app
            // process is not killed with it.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 渲染进程退出：销毁 WebView，前台时只重建一次
                if (view != webView) return true;
                boolean crashed = detail.didCrash();
                // First death while in the foreground: rebuild. A second death, or any death while
                // paused, leaves the page destroyed, and recovery is told no retry follows.
                boolean retry = resumed && !rendererRecoveryUsed;
                if (recovery != null) recovery.rendererFailed(crashed, retry);
                destroyPage();
                if (retry) {
                    rendererRecoveryUsed = true;
                    // The rebuild is posted rather than run inline, and the foreground check is
                    // repeated because the activity may pause or finish before the post runs. In
                    // that case recovery is told the rebuild was abandoned.
                    swipe.post(() -> {
                        if (resumed && !isFinishing() && !isDestroyed()) {
                            createPage();
                            recovery.recoverRenderer(webView);
                        } else {
                            recovery.abortRendererRecovery();
                        }
                    });
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An earlier chooser still waiting is answered with null first, so it is never
                // left pending when its field is overwritten.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (Exception e) {
                    filePathCallback = null;
                    // If no picker activity can start, the field is cleared and false tells the
                    // WebView no chooser is showing.
                    return false;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 只给当前线路源站授予页面请求的权限
                if (recovery != null
                        && recovery.trusted(request.getOrigin().toString())
                        && currentLine.equals(LineResolver.origin(request.getOrigin().toString()))) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        if (recovery == null) {
            // The controller is given the first WebView, the refresh layout and selectLine. Later
            // WebViews are passed to it through recoverRenderer.
            recovery = new RecoveryController(this, webView, swipe, this::selectLine);
        }
    }

    // 按所选线路重新挂载 bridge。
    private void selectLine(String line) {
        // The old port belongs to the previous origin, so it is closed before currentLine changes.
        closeSessionPort();
        currentLine = line;
        // The interface name is removed and re-added, so the object a page gets depends on the
        // line chosen. Injected objects show up in JavaScript only after the next page load.
        webView.removeJavascriptInterface("RalderenNative");
        boolean legacy = "https://m.line-a.example".equals(line)
                || "https://m.line-b.example".equals(line)
                || "https://m.line-c.example".equals(line);
        if (legacy) {
            // 内置旧线路仍使用可直接读写 App token 的旧接口。
            webView.addJavascriptInterface(new LegacyNativeBridge(), "RalderenNative");
        } else {
            webView.addJavascriptInterface(new NativeBridge(), "RalderenNative");
        }
    }

    /**
     * Idempotent, so it is safe to call with no port open.
     */
    private void closeSessionPort() {
        if (sessionPort != null) {
            sessionPort.close();
            sessionPort = null;
        }
    }

    // 只向当前线路 origin 的页面，经 WebMessagePort 发送 nonce 和 token。
    private void openSessionPort(String nonce) {
        WebView page = webView;
        String origin = currentLine;
        // Both the trusted check and an exact match between the page URL's origin and currentLine
        // are required. The captured page and origin are checked again on every incoming message.
        if (page == null || recovery == null || !recovery.trusted(origin)
                || !origin.equals(LineResolver.origin(page.getUrl()))) {
            return;
        }
        // Closing first keeps at most one open channel.
        closeSessionPort();
        final WebMessagePort[] ports;
        try {
            ports = page.createWebMessageChannel();
        } catch (RuntimeException e) {
            return;
        }
        // Port 0 stays with the app. Port 1 is transferred to the page with the first message.
        sessionPort = ports[0];
        sessionPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // Messages are ignored once this port has been replaced, the WebView rebuilt, or
                // the page moved to another origin.
                if (sessionPort != port || page != webView
                        || !origin.equals(LineResolver.origin(page.getUrl()))) {
                    return;
                }
                try {
                    // Expects an object with a "token" string. A missing key fails as
                    // JSONException and is ignored, a value over 8192 characters is dropped, and
                    // an empty string deletes the stored token.
                    String next = new JSONObject(message.getData()).getString(TOKEN_KEY);
                    if (next.length() > 8192) return;
                    SharedPreferences.Editor editor = getSharedPreferences(TOKEN_PREFS, MODE_PRIVATE).edit();
                    if (next.isEmpty()) editor.remove(TOKEN_KEY).apply();
                    else editor.putString(TOKEN_KEY, next).apply();
                } catch (JSONException ignored) {
                }
            }
        });
        try {
            String token = getSharedPreferences(TOKEN_PREFS, MODE_PRIVATE)
                    .getString(TOKEN_KEY, "");
            // The first message echoes the caller's nonce with the stored token. The token is ""
            // when none is saved.
            String payload = new JSONObject()
                    .put("nonce", nonce)
                    .put(TOKEN_KEY, token)
                    .toString();
            // Passing the line origin as the target means the WebView delivers the message only if
            // the page still has that origin.
            page.postWebMessage(new WebMessage(payload, new WebMessagePort[]{ports[1]}), Uri.parse(origin));
        } catch (RuntimeException | JSONException e) {
            // If sending fails, both ends are closed so neither port stays open.
            closeSessionPort();
            ports[1].close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Does nothing once the WebView is gone. A pending file chooser is answered with null, the
     * view is detached before destroy, and the field is cleared so later code sees null.
     */
    private void destroyPage() {
        if (webView == null) return;
        closeSessionPort();
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) parent.removeView(webView);
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onDestroy() {
        // The controller is closed before the WebView it watches is destroyed.
        if (recovery != null) recovery.close();
        destroyPage();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (filePathCallback == null) return;
            Uri[] results = null;
            // A cancelled picker or a missing result intent delivers null, which the WebView
            // treats as no file chosen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The WebView goes back only when the controller allows it and the WebView has history.
        // Otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && recovery != null && recovery.canGoBack() && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is always saved. WebView history is saved only when the controller reports the
        // renderer alive.
        outState.putBoolean("rendererRecoveryUsed", rendererRecoveryUsed);
        if (recovery != null && recovery.rendererAlive()) webView.saveState(outState);
    }

    /**
     * Adds direct token methods on top of NativeBridge. selectLine installs it only for the three
     * built-in legacy origins.
     */
    public final class LegacyNativeBridge extends NativeBridge {
        @JavascriptInterface
        public String getToken() {
            return getSharedPreferences(TOKEN_PREFS, MODE_PRIVATE)
                    .getString(TOKEN_KEY, "");
        }

        @JavascriptInterface
        public void setToken(String token) {
            // A null token from JavaScript is stored as "", not removed.
            getSharedPreferences(TOKEN_PREFS, MODE_PRIVATE).edit()
                    .putString(TOKEN_KEY, token == null ? "" : token).apply();
        }

        @JavascriptInterface
        public void clearToken() {
            getSharedPreferences(TOKEN_PREFS, MODE_PRIVATE).edit()
                    .remove(TOKEN_KEY).apply();
        }
    }

    /**
     * Methods exposed to JavaScript run on a WebView background thread, so anything touching views
     * is posted with runOnUiThread.
     */
    public class NativeBridge {
        @JavascriptInterface
        public String getPushId() {
            // A null registration ID, for example before registration completes, is returned as
            // "".
            String id = JPushInterface.getRegistrationID(getApplicationContext());
            return id == null ? "" : id;
        }

        @JavascriptInterface
        public void setPullRefresh(boolean enabled) {
            runOnUiThread(() -> { if (swipe != null) swipe.setEnabled(enabled); });
        }

        @JavascriptInterface
        public void requestSession(String nonce) {
            // Only a nonce of exactly 32 lowercase hex characters is accepted, and anything else
            // is silently ignored. The reply comes back over the message port, not as a return
            // value.
            if (nonce == null || !nonce.matches("[a-f0-9]{32}")) return;
            runOnUiThread(() -> openSessionPort(nonce));
        }

        // 只返回当前线路源站，不返回 WebView 的完整 URL。
        @JavascriptInterface
        public String getCurrentLine() {
            return currentLine == null ? "" : currentLine;
        }

        @JavascriptInterface
        public void openNetworkDiagnostics() {
            // The diagnostics sheet opens only while the WebView shows the current trusted line's
            // origin.
            runOnUiThread(() -> {
                if (webView == null || recovery == null
                        || !recovery.trusted(currentLine)
                        || !currentLine.equals(LineResolver.origin(webView.getUrl()))) return;
                recovery.showDiagnosticSheet();
            });
        }

        @JavascriptInterface
        public String pushDiag() {
            Context ctx = getApplicationContext();
            String reg;
            try { reg = JPushInterface.getRegistrationID(ctx); } catch (Throwable t) { reg = "ERR:" + t.getClass().getSimpleName(); }
            String conn;
            try { conn = String.valueOf(JPushInterface.getConnectionState(ctx)); } catch (Throwable t) { conn = "ERR"; }
            String stopped;
            try { stopped = String.valueOf(JPushInterface.isPushStopped(ctx)); } catch (Throwable t) { stopped = "ERR"; }
            String appKey;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Object v = ai.metaData != null ? ai.metaData.get("JPUSH_APPKEY") : null;
                appKey = v == null ? "null" : String.valueOf(v);
                // Only the last six characters of a longer key are returned. A shorter value,
                // including "null" when the key is absent, is kept whole.
                if (appKey.length() >= 6) appKey = appKey.substring(appKey.length() - 6);
            } catch (Throwable t) {
                appKey = "ERR";
            }
            return "conn=" + conn + " stop=" + stopped + " key=" + appKey + " id=" + (reg == null || reg.isEmpty() ? "空" : reg);
        }

        /**
         * Fixed values a page can read to detect the app build and its features.
         */
        @JavascriptInterface
        public String appVersion() { return "1.2.4"; }

        @JavascriptInterface
        public String platform() { return "android"; }

        @JavascriptInterface
        public String pushProvider() { return "jpush"; }

        @JavascriptInterface
        public boolean usesPageOriginForApi() { return true; }
    }
}
