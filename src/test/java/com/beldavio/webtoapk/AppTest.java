/*
 * Tests the app end to end in Robolectric through the FileBridge the page sees. It covers the
 * start-up WebView settings, the document picker round trip with request code 4201, importing a
 * content URI, handing store files to other apps through send and view intents, and the store base
 * the page sets. Picked files are served by registering input streams on the shadow content
 * resolver. Asynchronous bridge calls are read back with callback(), which parses the script the
 * bridge runs in the WebView.
 */
package com.beldavio.webtoapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The start, the picker, importing, sharing and opening: jobs 1, 2, 3, 13, 14, 16, 20. */
public class AppTest extends AppTestBase {

    @Test
    public void startShowsThePageWithTheBridgeAttached() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(bridge);
    }

    /**
     * Registers a fake content URI; the lambda makes a new stream of the text's UTF-8 bytes each
     * time the URI is opened.
     */
    private Uri served(String name, String text) {
        Uri uri = Uri.parse("content://picker.test/docs/" + name);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    @Test
    public void pickedFilesAreCopiedIntoTheirSet() throws Exception {
        ShadowActivity sa = shadowOf(activity);
        // Request id "r1" comes back as the first callback field, and set id "s1" is recorded for
        // every picked file.
        bridge.pickAndStoreAsync("r1", "s1");
        ShadowActivity.IntentForResult picker = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(4201, picker.requestCode);

        Intent data = new Intent();
        // newRawUri with an empty label holds the first URI and addItem adds the second, so
        // MainActivity takes its ClipData (multiple choice) branch.
        ClipData clip = ClipData.newRawUri("", served("a.pdf", "AAA"));
        clip.addItem(new ClipData.Item(served("b.pdf", "BBBBB")));
        data.setClipData(clip);
        sa.receiveResult(picker.intent, Activity.RESULT_OK, data);

        String[] cb = callback();
        assertEquals("r1", cb[0]);
        assertEquals("true", cb[1]);
        JSONArray files = new JSONObject(cb[2]).getJSONArray("files");
        assertEquals(2, files.length());
        // Index 1 is the second picked file; its size, 5, is the byte count of "BBBBB".
        assertEquals("b.pdf", files.getJSONObject(1).getString("store"));
        assertEquals("s1", files.getJSONObject(1).getString("setId"));
        assertEquals(5, files.getJSONObject(1).getLong("size"));
        assertEquals("BBBBB", new String(Base64.decode(bridge.readBase64("b.pdf"), 0), StandardCharsets.UTF_8));
        // Job 20: the set of each picked file; none for a file saved without one.
        assertEquals("s1", bridge.setIdOf("a.pdf"));
        // saveBase64 answers "ok:<name>", so substring(3) takes the stored name. A file saved this
        // way has no set, and setIdOf gives the empty string.
        assertEquals("", bridge.setIdOf(bridge.saveBase64("c.pdf", "Q0M=").substring(3)));
        assertEquals("c.pdf", bridge.displayName("c.pdf"));
    }

    @Test
    public void cancelledOrRefusedPicksCallBackWithAnError() throws Exception {
        ShadowActivity sa = shadowOf(activity);
        bridge.pickAndStoreAsync("r2", "s1");
        // RESULT_CANCELED with null data goes to onPickCancelled, and the callback payload is the
        // "cancelled" error.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        String[] cb = callback();
        assertEquals("r2", cb[0]);
        assertEquals("{\"error\":\"cancelled\"}", cb[2]);

        // A set id with a parent step is refused before any picker is started, so the error
        // callback comes at once and no activity is launched.
        bridge.pickAndStoreAsync("r3", "../s1");
        assertEquals("{\"error\":\"bad set id\"}", callback()[2]);
        assertNull(sa.getNextStartedActivityForResult());
    }

    @Test
    public void saveFileImportsAContentUriButNotTheAppsOwn() {
        // A content URI from another app is copied into the store; the size 2 is the length of
        // "XX".
        assertEquals("ok:x.pdf", bridge.saveFile("x.pdf", "application/pdf", served("x", "XX").toString()));
        assertEquals(2, bridge.fileSize("x.pdf"));
        // A URI from the app's own file provider is refused with a read error instead of being
        // copied.
        assertEquals("error:无法读取所选文件", bridge.saveFile("y.pdf", "application/pdf",
                "content://com.beldavio.webtoapk.fileprovider/store/x.pdf"));
    }

    /**
     * Reads a URI's bytes back through the activity's content resolver, so the tests see the
     * content a receiving app would be handed.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareAndOpenHandStoreFilesOutThroughTheFileProvider() throws Exception {
        bridge.saveBase64("a.txt", Base64.encodeToString("aaa".getBytes(), 0));
        bridge.saveBase64("b.txt", Base64.encodeToString("bbb".getBytes(), 0));
        ShadowActivity sa = shadowOf(activity);

        assertEquals("ok", bridge.shareFile("a.txt", ""));
        // The started intent carries the ACTION_SEND under EXTRA_INTENT; its EXTRA_STREAM URI
        // resolves back to the stored bytes.
        Intent send = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("aaa", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // The missing name is skipped, so two of the three files are shared; uris.get(1) is b.txt
        // because the order is kept.
        assertEquals("ok:2", bridge.shareFiles(new String[] {"a.txt", "missing", "b.txt"}, null));
        send = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("bbb", read(uris.get(1)));

        // openFile starts a chooser that wraps an ACTION_VIEW whose data URI gives the stored
        // bytes.
        assertEquals("ok", bridge.openFile("b.txt"));
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("bbb", read(view.getData()));
        assertEquals("error:文件不存在", bridge.openFile("none.txt"));
    }

    @Test
    public void thePageSetsAndReadsBackItsStoreBase() throws Exception {
        // Reflection checks for the annotation, because a method without @JavascriptInterface
        // cannot be called from the page.
        assertNotNull(FileBridge.class.getMethod("setStoreBase", String.class)
                .getAnnotation(JavascriptInterface.class));
        bridge.setStoreBase("/base");
        assertEquals("/base", bridge.storeBase());
        // A null base is stored and read back as the empty string.
        bridge.setStoreBase(null);
        assertEquals("", bridge.storeBase());
    }
}
