/*
 * Robolectric tests of the recovery panel and of each way a connection attempt ends. These are
 * failover on the page timer, no healthy line, starting offline, the 30 second budget, a lost
 * renderer and pull to refresh. A failed attempt leaves a report that is saved, uploaded to the
 * stub server and read back by its id. The panel's buttons copy, share, show and re-upload these
 * reports, or start the diagnosis again.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralderen.stub.AppStart;
import com.ralderen.stub.DeviceNetwork;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class RecoveryTest extends AppHarness {
    /**
     * The closing sentence the panel adds to the failure message once an attempt has ended.
     */
    static final String ENDED = "\n本轮检测已结束，可用下方按钮恢复访问。";

    @Test
    public void thePageTimerFailsOverToTheStandbyLineFoundAfterTwoSeconds() {
        server.down.add("m.line-c.example");
        launch(true);
        // Twelve seconds of looper time with no ready marker are enough for the page timer to move
        // the page from A to B.
        run(Duration.ofSeconds(12));
        // Without a standby line the next line is only resolved 200 ms after the failure.
        assertEquals(B + "/", url());
    }

    @Test
    public void anAttemptWithNoHealthyLineEndsWithASavedAndUploadedFailedReport() {
        for (String host : new String[]{"m.line-a.example", "m.line-b.example", "m.line-c.example", "m.line-d.example"}) {
            server.down.add(host);
        }
        launch(true);
        // With every line host down, this main-frame connect error on A leaves no healthy line to
        // fail over to.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(A + "/", true), error(WebViewClient.ERROR_CONNECT));
        runUntil(() -> AppStart.FAILED.equals(title()));
        assertEquals("线路返回异常响应，请重新检测或切换网络" + ENDED, message());
        // The id is taken from the failed report the stub server received; the info line must show
        // it together with the upload notice.
        String id = received("failed").optString("id");
        until(() -> info().equals("网络：Wi-Fi  ·  结果：HTTP\n诊断编号：" + id + "\n已上传，客服可按编号查询"));
    }

    @Test
    public void anOfflineStartEndsAtOnce() {
        // Starting offline fails at once, with no time advanced: the result is OFFLINE and the
        // network is shown as not connected.
        launch(false);
        assertEquals(AppStart.FAILED, title());
        assertEquals(LoadFailure.message("OFFLINE") + ENDED, message());
        assertTrue(info().startsWith("网络：未连接  ·  结果：OFFLINE\n诊断编号："));
    }

    @Test
    public void theThirtySecondBudgetEndsTheAttempt() {
        // No host is down but the page never reports ready, so only the 30 s budget can end the
        // attempt. It ends with the timeout message and a failed outcome.
        launch(true);
        run(Duration.ofSeconds(30));
        assertEquals(AppStart.FAILED, title());
        assertEquals("连接超时，请重新检测或切换网络" + ENDED, message());
        assertEquals("failed", received("failed").optString("outcome"));
    }

    @Test
    public void aReturningNetworkRerunsTheDiagnosisWhileTheFailurePanelShows() {
        launch(false);
        // After the network comes online, the test calls each registered callback's onAvailable
        // itself. The panel then shows the diagnosing title and a page gets loaded.
        DeviceNetwork.online(context);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        until(() -> "正在诊断连接".equals(title()));
        runUntil(() -> url() != null);
    }

    @Test
    public void aLostRendererIsRecreatedOnceWhileResumedThenEndsTheAttempt() {
        launch(true);
        WebView first = web();
        // The first renderer loss destroys the WebView and loads the page in a new one.
        shadowOf(first).getWebViewClient().onRenderProcessGone(first, gone());
        runUntil(() -> web() != null && url() != null);
        assertNotSame(first, web());
        assertTrue(shadowOf(first).wasDestroyCalled());

        // A second loss on the new WebView ends the attempt with RENDERER instead of recreating it
        // again.
        shadowOf(web()).getWebViewClient().onRenderProcessGone(web(), gone());
        assertEquals(AppStart.FAILED, title());
        assertEquals(LoadFailure.message("RENDERER") + ENDED, message());
    }

    @Test
    public void pullToRefreshReopensThePageAsAReloadAttempt() {
        launch(true);
        ready();
        offline();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) web().getParent();
        // The listener is read from its field by reflection to fire the refresh as a pull would.
        // While offline, the reopened page fails and its report carries the reason reload.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals("reload", received("failed").optString("reason"));
    }

    @Test
    public void panelButtons() {
        // Starting offline stores a report, and the copy and share buttons must carry its text.
        MainActivity activity = launch(false);
        DiagnosticStore store = new DiagnosticStore(context);
        String report = store.text(store.latestID());
        click("复制诊断信息");
        assertEquals(report, context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        click("分享诊断信息");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The shared text sits in the intent carried as EXTRA_INTENT of the started chooser.
        assertEquals(report, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        click("查看详细信息");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click("浏览器打开");
        assertEquals(A + "/", shadowOf(activity).getNextStartedActivity().getDataString());
        click("打开网络设置");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A separate failed report, saved here, is the one the re-upload button must deliver to
        // the stub server.
        String pending = new ConnectionReport(context, "manual", false).finish("failed");
        store.save(pending);
        click("重新上传已保存报告");
        until(() -> server.received.containsValue(pending));

        DeviceNetwork.online(context);
        // Retry runs with the network online; the diagnosing title shows before any page loads.
        click("重新检测并连接");
        assertEquals("正在诊断连接", title());
        runUntil(() -> url() != null);
        // Reloading resources clears the WebView cache, sets the cache mode to LOAD_NO_CACHE and
        // reopens the base.
        click("重新加载网页资源");
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web().getSettings().getCacheMode());
        assertEquals(A + "/", url());
    }

    @Test
    public void theDiagnosticSheetShowsTheNewestStoredReportAndStartsADiagnosis() {
        DiagnosticStore store = new DiagnosticStore(context);
        store.save(new ConnectionReport(context, "cold_start", false).finish("failed"));
        launch(true);
        ready();
        // The id is read after launch and ready, so the dialog must show whichever report is
        // newest then, not just the one saved before launch.
        String newest = store.latestID();
        entry().performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看最近一次报告").performClick();
        assertTrue(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), newest).isShown());
        entry().performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), "开始诊断").performClick();
        assertEquals("正在诊断连接", title());
    }

    /**
     * A renderer exit that reports a crash, used by the onRenderProcessGone calls above.
     */
    static RenderProcessGoneDetail gone() {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }
}
