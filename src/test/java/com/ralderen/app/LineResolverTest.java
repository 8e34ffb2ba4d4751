/*
 * Tests of LineResolver against the stub line server and fake transports. They cover picking a
 * healthy base line, building the candidate list from the built-in lines plus an accepted signed
 * manifest, refusing bad manifests, and the URL rules for manifest lines and origins. The resolve
 * helper runs one asynchronous resolution and waits for the observer's answer. Each test then
 * checks that result and the candidates or report the run left behind.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralderen.stub.DeviceNetwork;
import com.ralderen.stub.StubLineServer;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class LineResolverTest extends AppHarness {
    /**
     * The built-in candidates in their order; after a refused manifest the candidates must equal
     * exactly this list.
     */
    static final List<String> BUILTINS = List.of(A, B, C);

    /**
     * With a null transport the four-argument overload runs, and in the first test that reaches
     * the stub server's health answers. Otherwise every probe goes through the given fake.
     */
    String resolve(Set<String> exclude, ConnectionReport report, LineResolver.Transport transport) {
        DeviceNetwork.online(context);
        // A one-element array lets the anonymous observer store the result. Only resolved() fills
        // it, and an empty base also counts as an answer, because the wait below stops on anything
        // but null.
        String[] found = {null};
        LineResolver.Observer observer = new LineResolver.Observer() {
            @Override public void progress(String message) { }
            @Override public void resolved(String base) { found[0] = base; }
        };
        if (transport == null) LineResolver.resolve(context, exclude, report, observer);
        else LineResolver.resolve(context, exclude, report, observer, transport);
        until(() -> found[0] != null);
        return found[0];
    }

    @Test
    public void whenNoBuiltinLineIsHealthyTheSignedManifestsLineIsUsedAndComesFirst() {
        // The three hosts now answer /healthz with 503, so the built-in lines fail their health
        // checks.
        server.down.addAll(List.of("m.line-a.example", "m.line-b.example", "m.line-c.example"));
        assertEquals(D, resolve(Set.of(), new ConnectionReport(context), null));
        // The accepted manifest line goes ahead of the built-ins, which keep their order.
        assertEquals(List.of(D, A, B, C), LineResolver.candidates(context));
    }

    @Test
    public void refusedManifestsLeaveTheBuiltins() throws Exception {
        String good = server.manifest();
        // Editing the envelope text changes the payload but not the signature, so it fails with
        // SIGNATURE.
        refused(good.replace("m.line-d", "m.line-e"), "SIGNATURE");
        server.expiresAt = Instant.now().minusSeconds(1);
        refused(server.manifest(), "EXPIRED");
        // The expiry is moved forward again so that only the version 0 is wrong.
        server.version = 0;
        server.expiresAt = Instant.now().plusSeconds(600);
        refused(server.manifest(), "VERSION");
        assertEquals(BUILTINS, LineResolver.candidates(context));

        server.version = 2;
        String second = server.manifest();
        // Accepting the same version 2 text a second time does not throw.
        LineResolver.acceptManifest(context, second);
        LineResolver.acceptManifest(context, second);
        // The older version 1 manifest is refused as VERSION, and so is a version 2 manifest whose
        // lines differ. A version number can't be accepted again with new content.
        refused(good, "VERSION");
        server.lines.add(C);
        refused(server.manifest(), "VERSION");
        // The candidates still come from the first version 2 manifest.
        assertEquals(List.of(D, A, B, C), LineResolver.candidates(context));
    }

    void refused(String manifest, String why) {
        try {
            LineResolver.acceptManifest(context, manifest);
            // fail throws AssertionError, an Error that the catch for Exception does not take. An
            // accepted manifest therefore fails the test instead of being read as a wrong message.
            fail(why);
        } catch (Exception e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test
    public void manifestLineUrlRules() throws Exception {
        // Each URL breaks one rule: plain http, a non-default port, user info, a path, a query, a
        // fragment or an empty host.
        for (String url : new String[]{"http://m.x.example", "https://m.x.example:8443", "https://u@m.x.example",
                "https://m.x.example/app", "https://m.x.example/?a=1", "https://m.x.example/#a", "https:///x"}) {
            try {
                ManifestVerifier.verify(StubLineServer.envelope(payload(url)), key(), 0);
                fail(url);
            } catch (IllegalArgumentException e) {
                assertEquals("URL", e.getMessage());
            }
        }
        // This unescaped value turns into two entries: an upper-case host with a trailing slash,
        // and its lower-case form. Both reduce to the same origin, which comes back once.
        assertEquals(List.of("https://m.x.example"), ManifestVerifier.verify(
                StubLineServer.envelope(payload("https://M.X.example/\"},{\"base_url\":\"https://m.x.example")), key(), 0));
    }

    String key() {
        return context.getString(R.string.lines_pubkey);
    }

    static String payload(String url) {
        // The url is spliced in raw, without JSON escaping, and the last check of
        // manifestLineUrlRules relies on that.
        return "{\"version\":1,\"expires_at\":\"2030-01-01T00:00:00Z\",\"lines\":[{\"base_url\":\"" + url + "\"}]}";
    }

    @Test
    public void origin() {
        // Scheme and host are lower-cased, and the default port 443, the path and the query are
        // dropped.
        assertEquals("https://m.line-a.example", LineResolver.origin("https://M.Line-A.example:443/x?y=1"));
        for (String url : new String[]{null, "http://m.line-a.example/", "https://m.line-a.example:8443/",
                "https://u@m.line-a.example/", "https:/x", "not a url"}) {
            // Null, plain http, another port, user info, a missing host or a non-URL all give the
            // empty string.
            assertEquals("", LineResolver.origin(url));
        }
    }

    @Test
    public void theFirstHealthyLineWinsAndABodyOtherThanOkIsContent() {
        CountDownLatch late = new CountDownLatch(1);
        // C is excluded and every probe answers ok, but probes to A block on the latch, so B
        // answers first and wins.
        assertEquals(B, resolve(Set.of(C), new ConnectionReport(context), (url, timeout, job) -> {
            LineResolver.Probe probe = new LineResolver.Probe();
            probe.body = "{\"status\":\"ok\"}";
            if (url.startsWith(A)) try { late.await(); } catch (InterruptedException ignored) { }
            return probe;
        }));
        // Releases the probe for A, still blocked after the result came in.
        late.countDown();

        ConnectionReport report = new ConnectionReport(context);
        // With B and C excluded, the lines.json fetch fails with HTTP and every other probe
        // answers a status other than ok. Nothing is healthy, so the result is empty and the
        // report sums up as CONTENT.
        assertEquals("", resolve(Set.of(B, C), report, (url, timeout, job) -> {
            LineResolver.Probe probe = new LineResolver.Probe();
            if (url.endsWith("/lines.json")) probe.code = "HTTP";
            else probe.body = "{\"status\":\"starting\"}";
            return probe;
        }));
        assertEquals("CONTENT", report.summaryCode());
    }
}
