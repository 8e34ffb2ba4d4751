// Start launcher, not part of the test run: opens the app the way a user does, with Robolectric
// as its host. It starts the stub line server (hosts marked down by -Ddown=HOST,HOST), plays the
// device's part (DeviceNetwork), launches MainActivity with the real manifest and resources,
// advances the main looper in step with real time, prints each change of what the screen shows,
// and stops 5 s after the attempt has ended, or after 90 s.
// Run: mvn -q test -Dtest=AppStart   (surefire's argLine points the host names at stubs/hosts)
package com.ralderen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralderen.app.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String FAILED = "暂时无法连接";

    @Test
    public void open() throws Exception {
        StubLineServer server = StubLineServer.start();
        try {
            for (String host : System.getProperty("down", "").split(",")) {
                if (!host.isBlank()) server.down.add(host.trim());
            }
            DeviceNetwork.online(RuntimeEnvironment.getApplication());
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            String shown = "";
            long ended = -1;
            for (long at = 0; at < 90_000 && (ended < 0 || at - ended < 5_000); at += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                String now = screen(app.get());
                if (!now.equals(shown)) System.out.printf("[%5.1f s] %s%n", at / 1000.0, shown = now);
                if (ended < 0 && FAILED.equals(panelText(app.get(), 2))) ended = at;
            }
            app.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** What the screen shows: the WebView's loaded URL, then the panel's title, message and info line. */
    public static String screen(Activity activity) {
        WebView web = webView(activity);
        String page = "page " + (web == null ? "(none)" : shadowOf(web).getLastLoadedUrl());
        if (panel(activity).getVisibility() != View.VISIBLE) return page + " | panel hidden";
        return page + " | " + panelText(activity, 2) + " | " + panelText(activity, 3).replace('\n', ' ')
                + " | " + panelText(activity, 4).replace('\n', ' ');
    }

    public static View panel(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("connection-recovery-panel");
    }

    /** The panel's column holds brand, spinner, title (2), message (3) and info line (4). */
    public static String panelText(Activity activity, int index) {
        ViewGroup column = (ViewGroup) ((ViewGroup) panel(activity)).getChildAt(0);
        return ((TextView) column.getChildAt(index)).getText().toString();
    }

    public static WebView webView(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup swipe = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof WebView) return (WebView) swipe.getChildAt(i);
        }
        return null;
    }
}
