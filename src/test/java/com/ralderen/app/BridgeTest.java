/*
 * Checks MainActivity's JavaScript bridge and WebView handling through the harness. The bridge is
 * the object registered on the WebView as RalderenNative, and its type depends on how the line was
 * chosen: the legacy bridge, with token calls, on the launch used by most tests here, and a plain
 * one for a remembered manifest line. Other tests cover push registration through a broadcast, the
 * session token port, in-app versus external navigation, camera permission by origin, the back key
 * and the file chooser's cancel path.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebViewClient;

import cn.jpush.android.service.JPushMessageReceiver;

import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends AppHarness {
    MainActivity.NativeBridge bridge() {
        return (MainActivity.NativeBridge) shadowOf(web()).getJavascriptInterface("RalderenNative");
    }

    @Test
    public void aRegistrationReachesThePushReceiverAndTheBridgeReturnsItsId() {
        launch(true);
        // Before any registration the push id reads as an empty string.
        assertEquals("", bridge().getPushId());
        // The broadcast is limited to the app's own package; until waits for the receiver to store
        // the id.
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_REGISTRATION)
                .setPackage(context.getPackageName()).putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "1a0018970a"));
        until(() -> "1a0018970a".equals(bridge().getPushId()));
        assertTrue(ShadowLog.getLogsForTag("RalderenPush").get(0).msg.endsWith("registrationId=1a0018970a"));
        assertEquals("conn=false stop=false key=null id=1a0018970a", bridge().pushDiag());
    }

    @Test
    public void theSessionTokenGoesOverAPortOnlyToTheCurrentLinesOrigin() {
        launch(true);
        MainActivity.LegacyNativeBridge legacy = (MainActivity.LegacyNativeBridge) bridge();
        legacy.setToken("t-1");
        assertEquals("t-1", legacy.getToken());
        // A 32-hex-character key opens a message channel; a message posted on the second port
        // replaces the stored token.
        legacy.requestSession("0123456789abcdef0123456789abcdef");
        RoboWebMessagePort[] ports = shadowOf(web()).getCreatedPorts().get(0);
        ports[1].postMessage(new WebMessage("{\"token\":\"t-2\"}"));
        assertEquals("t-2", legacy.getToken());
        legacy.clearToken();
        assertEquals("", legacy.getToken());

        // Once the page is on another origin, requestSession creates no new channel, so the count
        // stays at one.
        web().loadUrl("https://outside.example/");
        legacy.requestSession("0123456789abcdef0123456789abcdef");
        assertEquals(1, shadowOf(web()).getCreatedPorts().size());
        legacy.setPullRefresh(false);
        // Disabling pull-to-refresh disables the WebView's parent view.
        assertFalse(((View) web().getParent()).isEnabled());
    }

    @Test
    public void manifestLinesGetTheBridgeWithoutTokenCallsAndItOpensDiagnostics() throws Exception {
        // With a manifest accepted and D remembered, the launch opens D and the bridge has no
        // token calls.
        LineResolver.acceptManifest(context, server.manifest());
        LineResolver.remember(context, D);
        launch(true);
        assertEquals(D + "/", url());
        assertFalse(bridge() instanceof MainActivity.LegacyNativeBridge);
        // The current line is the bare origin, without the trailing slash the loaded URL has.
        assertEquals(D, bridge().getCurrentLine());
        bridge().openNetworkDiagnostics();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void navigationRules() {
        // Line C is unreachable for this test.
        server.down.add("m.line-c.example");
        MainActivity activity = launch(true);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Returning false keeps the A link inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web(), request(A + "/orders", true)));
        // Opening B from the page is taken over: the panel shows the BAD_URL message, and the app
        // later loads B itself.
        assertTrue(client.shouldOverrideUrlLoading(web(), request(B + "/", true)));
        assertEquals(LoadFailure.message("BAD_URL"), message());
        runUntil(() -> (B + "/").equals(url()));
        ready();
        // A link off the known lines is handed to another app through an intent carrying the URL.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://outside.example/help", true)));
        assertEquals("https://outside.example/help", shadowOf(activity).getNextStartedActivity().getDataString());

        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // Camera access is granted only to the origin of the line now loaded.
        assertEquals("grant", permission(chrome, B));
        assertEquals("deny", permission(chrome, A));

        shadowOf(web()).setCanGoBack(true);
        // With history, the back key is consumed and goes back exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        // Starts non-null so the null check proves the callback ran with null.
        Uri[][] picked = {new Uri[0]};
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        chrome.onShowFileChooser(web(), value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        });
        // Robolectric has no WebView provider to parse a picked file, so the user cancels here.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    static String permission(WebChromeClient chrome, String origin) {
        // Stays "" when the chrome client neither grants nor denies.
        String[] answer = {""};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin + "/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "grant"; }
            @Override public void deny() { answer[0] = "deny"; }
        });
        return answer[0];
    }
}
