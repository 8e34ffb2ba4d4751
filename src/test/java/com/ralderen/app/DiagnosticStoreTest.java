/*
 * Checks DiagnosticStore against the stub line server: reports are saved, read back and found as
 * latest, uploaded once, kept pending after a failed upload until the server is back, and an
 * observation is sent through the network it probed.
 */
package com.ralderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.Network;

import com.ralderen.stub.DeviceNetwork;
import com.ralderen.stub.StubLineServer;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

public class DiagnosticStoreTest extends AppHarness {
    /**
     * An array so the lambda passed to uploadPending can set it.
     */
    boolean[] done = {false};

    /**
     * Blocks until the done callback has run on the main looper, so the upload pass has ended.
     */
    void upload(DiagnosticStore store) {
        done[0] = false;
        store.uploadPending(() -> done[0] = true);
        until(() -> done[0]);
    }

    @Test
    public void aSavedReportIsReadBackFoundAsLatestAndUploadedOnce() {
        DiagnosticStore store = new DiagnosticStore(context);
        ConnectionReport older = new ConnectionReport(context, "cold_start", false);
        ConnectionReport report = new ConnectionReport(context, "manual", false);
        assertTrue(store.save(older.finish("failed")));
        String text = report.finish("failed");
        assertTrue(store.save(text));
        assertEquals(text, store.text(report.id));
        assertEquals(report.id, store.latestID());
        assertFalse(store.uploaded(report.id));
        // Text that is not JSON is rejected by save.
        assertFalse(store.save("not a report"));

        upload(store);
        assertEquals(text, server.received.get(report.id));
        // One pass uploads both pending reports, the older one too.
        assertTrue(store.uploaded(report.id) && store.uploaded(older.id));
        server.received.clear();
        upload(store);
        // Rows already marked are not sent again.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void aFailedUploadStaysPendingForTheNextCall() throws Exception {
        DiagnosticStore store = new DiagnosticStore(context);
        ConnectionReport report = new ConnectionReport(context);
        store.save(report.finish("failed"));
        // With the server down, the send fails and the report stays pending.
        server.stop();
        upload(store);
        assertFalse(store.uploaded(report.id));
        server = StubLineServer.start();
        upload(store);
        assertTrue(store.uploaded(report.id));
        assertTrue(server.received.containsKey(report.id));
    }

    @Test
    public void anObservationLeavesThroughTheNetworkItProbed() {
        DiagnosticStore store = new DiagnosticStore(context);
        Network network = context.getSystemService(ConnectivityManager.class).getActiveNetwork();
        ConnectionReport report = new ConnectionReport(context, "line_observation", false, ConnectionReport.network(context, network));
        store.submitObservation(report.id, report.finish("observed"), network);
        until(() -> store.uploaded(report.id));
        assertEquals(report.id, store.latestID());
        assertTrue(server.received.containsKey(report.id));
        // Exactly one connection to line A's upload URL was opened through the probed network.
        assertEquals(1, ((DeviceNetwork) Shadow.extract(network)).opened.stream().map(URL::toString)
                .filter(url -> url.equals(A + DiagnosticStore.UPLOAD_PATH + report.id)).count());
    }
}
