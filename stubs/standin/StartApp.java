// The app's start in Robolectric, its host here (there is no emulator): registers the stand-ins
// of this folder, points the app at the chat-completions stand-in, opens MainActivity and prints
// the page it loaded and the bridge its WebView holds. Run: mvn -q test -Dtest=StartApp
// With -Dkey=<API key> -Dnames='["2024年6月 真题.pdf", ...]' it also saves that key and sorts
// those file names through the bridge.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldavio.webtoapk.FileBridge;
import com.beldavio.webtoapk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Opens MainActivity with the stand-ins in place; returns the WebView it shows. */
    public static WebView start() throws IOException {
        AndroidKeyStoreStandIn.install();
        if (System.getProperty("deepseek.url") == null) {
            System.setProperty("deepseek.url", ChatCompletionsStandIn.start());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void run() throws Exception {
        WebView web = start();
        FileBridge bridge = (FileBridge) shadowOf(web).getJavascriptInterface("FileBridge");
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge attached as window.FileBridge: " + bridge);
        System.out.println("store: " + bridge.storePath() + ", DeepSeek at " + System.getProperty("deepseek.url"));
        String key = System.getProperty("key");
        String names = System.getProperty("names");
        if (key != null && names != null) {
            System.out.println("saveApiKey: " + bridge.saveApiKey(key) + " " + bridge.apiKeyStatus());
            System.out.println("classifyFiles: " + bridge.classifyFiles(names, "", "[]"));
        }
    }
}
