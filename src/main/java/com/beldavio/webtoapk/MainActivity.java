/*
 * Shows the app as one full-screen WebView that loads a bundled page and gives the page's scripts
 * a FileBridge object. The bridge is created and attached to the WebView, then registered, and
 * only then is the page loaded, because an interface added with addJavascriptInterface is visible
 * only to pages loaded after the call. Results of the system document picker come back through
 * onActivityResult, which hands them to that same bridge.
 */
package com.beldavio.webtoapk;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

// 启动页：整页一个 WebView，网页经 window.FileBridge 调 native。
public class MainActivity extends Activity {

    /**
     * Set in onCreate and used later by onActivityResult; it is the same object the page calls, so
     * picker results reach the bridge that started the pick.
     */
    private FileBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        setContentView(web);
        bridge = new FileBridge(this);
        bridge.attachWebView(web);
        web.addJavascriptInterface(bridge, "FileBridge");
        web.loadUrl("file:///android_asset/index.html");
    }

    /** pickAndStoreAsync 发起的系统选择器（4201）的结果交给 FileBridge。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is ignored, so another activity result can never reach the
        // bridge's pick handling.
        if (requestCode != 4201) return;
        // A cancelled pick still reports to the bridge, so the page's pending request gets an
        // error answer instead of waiting forever.
        if (resultCode != RESULT_OK) { bridge.onPickCancelled(); return; }
        // 多选时 URI 在 ClipData 里，单选时是 data 本身。
        List<Uri> uris = new ArrayList<>();
        // data can be null even on RESULT_OK; the list then stays empty and onPickedUris gets an
        // empty list.
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        bridge.onPickedUris(uris);
    }
}
