/*
 * Base class for the Robolectric tests. Before each test it starts the app the way a launch does,
 * takes the activity from the WebView's context and fetches the FileBridge registered under the
 * name the page uses. callback() then waits for asynchronous bridge results. It does so by running
 * the main looper and watching the last script evaluated in the WebView.
 */
package com.beldavio.webtoapk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StartApp;

/** Starts the app as a person does and takes the bridge the way the page reaches it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Captures the request id, the true/false flag and the single-quoted payload. DOTALL and the
     * greedy last group let the payload span lines and hold escaped quotes up to the final "');".
     */
    private static final Pattern CALLBACK =
            Pattern.compile("window\\.__nativeCb\\('(.*?)',(true|false),'(.*)'\\);", Pattern.DOTALL);

    protected WebView web;
    protected Activity activity;
    protected FileBridge bridge;
    private String lastJs;

    @Before
    public void startApp() throws Exception {
        web = StartApp.start();
        activity = (Activity) web.getContext();
        bridge = (FileBridge) shadowOf(web).getJavascriptInterface("FileBridge");
    }

    /** Waits for the next window.__nativeCb call the page gets: {reqId, ok, payload}. */
    protected String[] callback() throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 seconds. Each round idles the main looper and then
        // sleeps, so results posted from other threads have time to arrive.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Only a script different from the one last returned counts, so a callback is never
            // returned twice. The next call must therefore produce a different script to be seen.
            if (js != null && !js.equals(lastJs)) {
                lastJs = js;
                Matcher m = CALLBACK.matcher(js);
                assertTrue(js, m.find());
                // Undoes the escaping of single quotes and backslashes in the payload so it parses
                // as JSON.
                return new String[] {m.group(1), m.group(2), m.group(3).replace("\\'", "'").replace("\\\\", "\\")};
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback");
    }
}
