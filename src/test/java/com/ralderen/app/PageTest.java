/*
 * Robolectric tests of how MainActivity loads and watches the page. They cover the cold start on
 * the first built-in line, failover when the page marks a route error, and which asset failures
 * reach the recovery report. They also check how ready markers decide whether the diagnostics
 * entry shows.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PageTest extends AppHarness {
    @Test
    public void coldStartOpensTheFirstBuiltinLineAndRefreshesLinesWhenReady() {
        launch(true);
        // The page opens at the base with a trailing slash.
        assertEquals(A + "/", url());
        assertTrue(web().getParent() instanceof SwipeRefreshLayout);
        assertTrue(shadowOf(web()).getJavascriptInterface("RalderenNative") instanceof MainActivity.LegacyNativeBridge);
        // Once the page reports ready, the panel hides and the opened base is stored as picked in
        // the ralderen_lines preferences.
        ready();
        assertFalse(panelShown());
        assertEquals(A, context.getSharedPreferences("ralderen_lines", Context.MODE_PRIVATE).getString("picked", ""));
        // A manifest refresh runs after ready; the wait ends when D heads the candidates.
        until(() -> LineResolver.candidates(context).get(0).equals(D));
    }

    @Test
    public void routeErrorFailsOverAndTheReadyMarkerEndsLoadingWithAssetFailuresReported() {
        server.down.add("m.line-c.example");
        launch(true);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Asset errors alone leave the panel hidden; they are only kept for the report.
        client.onReceivedError(web(), request(A + "/assets/app.js", false), error(WebViewClient.ERROR_CONNECT));
        client.onReceivedError(web(), request(A + "/assets/logo.png", false), error(WebViewClient.ERROR_CONNECT));
        client.onReceivedHttpError(web(), request(A + "/assets/app.css", false),
                new WebResourceResponse("text/css", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        assertFalse(panelShown());

        // A route_error marker counts as a CONTENT failure and moves the page on to B.
        page("{dataset:{ralderenReady:'route_error'}}", true);
        assertEquals(LoadFailure.message("CONTENT"), message());
        runUntil(() -> (B + "/").equals(url()));
        // The panel stays up during the failover until the new page reports ready.
        assertTrue(panelShown());
        ready();
        assertFalse(panelShown());
        assertEquals(View.VISIBLE, entry().getVisibility());
        assertEquals(B, LineResolver.currentBase(context));

        // Escaped slashes are undone so the URLs can be matched as plain text.
        String events = received("recovered").optJSONArray("events").toString().replace("\\/", "/");
        assertTrue(events.contains("\"stage\":\"mount\",\"code\":\"CONTENT\""));
        assertTrue(events.contains(A + "/assets/app.js"));
        assertTrue(events.contains("\"line\":\"" + A + "/assets/app.css\",\"stage\":\"resource\",\"code\":\"HTTP\",\"status\":404"));
        // The failed image load is left out of the events, while the script and stylesheet
        // failures are kept, the latter with status 404.
        assertFalse(events.contains("logo.png"));
        assertTrue(events.contains("\"line\":\"" + B + "\",\"stage\":\"page\",\"code\":\"OK\""));
    }

    @Test
    public void pagesOfferingDiagnosticsHideTheEntryAndLegacyVueRootsCountAsReady() {
        launch(true);
        page("{dataset:{ralderenReady:'ready',ralderenDiagnostics:'available'}}", true);
        assertEquals(View.GONE, entry().getVisibility());

        // After recreate, a page with a Vue app object and child elements but no dataset marker
        // still counts as ready, which shows as the visible entry.
        app.recreate();
        page("{__vue_app__:{},childElementCount:3,dataset:{}}", false);
        assertEquals(View.VISIBLE, entry().getVisibility());
    }
}
