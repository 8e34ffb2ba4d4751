/*
 * Runs line observation against real local sockets: line a's plain-http port answers with a
 * block-page redirect, and line r's HTTPS port resets each connection. The first run starts from a
 * main-frame connect error on r and is read back from the store as an "observed" report; the
 * second starts directly after b is taken down and ten minutes pass. The codes show that r's reset
 * is called BLOCK_SUSPECTED only while another line's probe succeeds. knownBlockPage is checked on
 * its own against redirects that match or just miss the block page.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LineObservationTest extends AppHarness {
    static final String R = "https://m.line-r.example";

    @Test
    public void probesFindABlockPageAHealthyLineAndResetsOnlyWhenAnotherLineSucceeded() throws Exception {
        // Line a's plain http answer is the block page; line r resets every connection.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getByName("m.line-a.example"), 80), 0);
        plain.createContext("/", exchange -> {
            // Only requests for line a's host get the 302 to the block page; every other host gets
            // 404 with no body.
            boolean blocked = exchange.getRequestHeaders().getFirst("Host").startsWith("m.line-a.example");
            if (blocked) exchange.getResponseHeaders().set("Location",
                    "https://safe.govfz.com/telecom?u=http%3A%2F%2Fm.line-a.example%2F");
            exchange.sendResponseHeaders(blocked ? 302 : 404, -1);
            exchange.close();
        });
        plain.start();
        ServerSocket resets = new ServerSocket(443, 50, InetAddress.getByName("m.line-r.example"));
        Thread resetting = new Thread(() -> {
            while (!resets.isClosed()) {
                try (Socket socket = resets.accept()) {
                    socket.getInputStream().read(new byte[512]);
                    // A zero linger makes the close send a reset instead of a normal close.
                    socket.setSoLinger(true, 0);
                } catch (IOException ignored) {
                }
            }
        });
        resetting.start();
        try {
            server.lines.add(R);
            LineResolver.acceptManifest(context, server.manifest());
            LineResolver.remember(context, R);
            // A run on the same network within five minutes is skipped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            launch(true);
            // A connect error on the main frame for line r is what starts this observation run.
            shadowOf(web()).getWebViewClient().onReceivedError(web(), request(R + "/", true), error(WebViewClient.ERROR_CONNECT));
            DiagnosticStore store = new DiagnosticStore(context);
            // The latest stored report counts only once its outcome is "observed".
            until(() -> store.text(store.latestID()).contains("\"observed\""));
            assertEquals("[r BLOCK_SUSPECTED, a BLOCK_PAGE, b PROBE_OK]", codes(store.text(store.latestID())));
            String first = store.latestID();

            // Ending the activity and taking line b down means the next run sees no line succeed.
            app.pause().stop().destroy();
            server.down.add("m.line-b.example");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            // start is called repeatedly until a report with a new id becomes the latest.
            until(() -> {
                LineObservation.start(context, store, R);
                return !first.equals(store.latestID());
            });
            // With no line succeeding, r's reset is only PROBE_FAILED, while a's block page is
            // still found.
            assertEquals("[r PROBE_FAILED, a BLOCK_PAGE, b PROBE_FAILED]", codes(store.text(store.latestID())));
        } finally {
            plain.stop(0);
            resets.close();
        }
    }

    static String codes(String report) {
        // Each line is reduced to its letter, so an event for m.line-r.example with code PROBE_OK
        // shows as "r PROBE_OK".
        JSONArray events = json(report).optJSONArray("events");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            out.append(i == 0 ? "[" : ", ").append(event.optString("line").replace("https://m.line-", "").replace(".example", ""))
                    .append(' ').append(event.optString("code"));
        }
        return out.append(']').toString();
    }

    @Test
    public void knownBlockPage() {
        String page = "https://safe.govfz.com/telecom?u=";
        // A 302 or 307 redirect matches, with host and scheme compared without regard to case and
        // port 443 written out.
        assertTrue(LineObservation.knownBlockPage("m.line-a.example", 302, page + "http://m.line-a.example/x"));
        assertTrue(LineObservation.knownBlockPage("m.line-a.example", 307, "https://SAFE.govfz.com:443/telecom?u=https://M.LINE-A.example"));
        // Only redirect statuses count; the other rejected cases are a different or repeated u
        // value, plain http, another port or path, user info, a non-web scheme and an overlong
        // target.
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 200, page + "http://m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, page + "http://m.line-b.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, page + "http://m.line-a.example/&u=http://m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, "http://safe.govfz.com/telecom?u=http://m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, "https://safe.govfz.com:8443/telecom?u=http://m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, "https://safe.govfz.com/other?u=http://m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, page + "http://user@m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, page + "ftp://m.line-a.example/"));
        assertFalse(LineObservation.knownBlockPage("m.line-a.example", 302, page + "http://m.line-a.example/" + "x".repeat(2048)));
    }
}
