/*
 * Gives the page in a WebView string-returning methods to import, store, pack, read, share and
 * export files kept in one flat app-owned store directory, plus a batched call to a
 * chat-completions service that sorts file names into exams and sets. The page names files only by
 * bare store names: sanitize and uniqueTarget produce them, and fileInStore resolves them. Slow
 * work (picker imports and classification) runs on one background executor and reports through
 * callBack, which runs window.__nativeCb in the attached WebView, so attachWebView must run before
 * any async result arrives. A picker flow keeps its set id and request id in
 * pendingSetId/pendingReqId from pickAndStoreAsync until onPickedUris or onPickCancelled, and set
 * ids are saved per store name in a SharedPreferences file.
 */
package com.beldavio.webtoapk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

// 网页侧的文件桥：选文件、落盘、打包、分享都在 native 侧完成，网页只拿文件名字符串。
//
// 存放处：app 自己的外部文件目录 (Android/data/<pkg>/files/store)，建不出来时退回内部存储。
//   * 不需要任何读权限，也不会去翻别的 app 的目录；
//   * 卸了 app 就随之清掉。

public class FileBridge {

    private static final String TAG = "PaperStore";

    /** 分类时每批最多送给模型的文件数。 */
    private static final int BATCH_SIZE = 24;

    /**
     * Runs work on the UI thread and starts the picker and chooser activities; all other work uses
     * the application context taken from it.
     */
    private final Activity activityRef;
    /**
     * Application context used for storage directories, the content resolver, preferences and
     * assets.
     */
    private final Context context;
    /**
     * classifyFiles loads the key from here on every call, so a key saved during a session is used
     * by the next classification.
     */
    private final SecureApiKeyStore keyStore;
    /** 选进来的文件各自落在哪个套号：store 文件名 -> setId。 */
    private final SharedPreferences setIds;
    /**
     * One worker thread, so imports and classification batches run strictly one after another; a
     * long classification holds back a pending import callback until it ends.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // 选文件是异步的：网页发起"选文件"，用户操作完系统选择器才回结果，
    // 结果经网页注册的 window.__nativeCb 送回去。
    // 这里记着这一次选择要落到哪个套号、对应网页的哪个请求。
    private volatile String pendingSetId = null;
    /**
     * Only one pick can be pending: a second pickAndStoreAsync replaces both ids, and the earlier
     * request never gets a callback.
     */
    private volatile String pendingReqId = null;
    /**
     * Kept in memory only, starts empty and is lost whenever a new FileBridge is built.
     */
    private volatile String storeBase = "";

    /**
     * The key store and the "set_ids" preferences are opened here; the store directory is created
     * only later, by storeDir.
     */
    public FileBridge(Activity activity) {
        this.activityRef = activity;
        this.context = activity.getApplicationContext();
        this.keyStore = new SecureApiKeyStore(context);
        this.setIds = context.getSharedPreferences("set_ids", Context.MODE_PRIVATE);
    }

    // 所有 startActivity 都放到主线程上去做。
    private void startChooser(final Intent chooser) {
        // JavascriptInterface methods run on a WebView background thread, so starting activities
        // is posted to the UI thread; the caller returns before the chooser shows, and a launch
        // failure is only logged.
        activityRef.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    activityRef.startActivity(chooser);
                } catch (Exception e) {
                    Log.w(TAG, "cannot start chooser", e);
                }
            }
        });
    }

    @JavascriptInterface
    public String storePath() {
        File dir = storeDir();
        return dir.getAbsolutePath();
    }

    /** 外部文件目录下的 store；建不出来就退回内部存储。 */
    private File storeDir() {
        // Resolved on every call rather than cached, so a deleted store directory is rebuilt by
        // the next operation; the internal fallback is chosen only when the external one cannot be
        // created.
        File dir = new File(context.getExternalFilesDir(null), "store");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create store dir, falling back to internal storage");
            dir = new File(context.getFilesDir(), "store");
            if (!dir.exists()) dir.mkdirs();
        }
        return dir;
    }

    // ---- 网页按名字来引用文件，native 在固定目录里解析 ----
    // 网页拿到的 store 字符串只是文件名；是 .. 或含 /、\ 的一律拒绝。

    private File fileInStore(String store) {
        // The name ".." and names with '/' or '\' are rejected, so the result is always directly
        // inside the store dir. A sanitized name like "a..b" is accepted.
        if (store == null || store.isEmpty()) return null;
        if (store.equals("..") || store.contains("/") || store.contains("\\")) return null;
        // A plain name such as a.pdf maps to <store>/a.pdf; existence is not checked here, so
        // callers test isFile themselves.
        return new File(storeDir(), store);
    }

    /** 把一个可读 URI 的字节拷进固定目录，返回落下的文件名。
     *  返回 "ok:文件名" / "error:原因"。 */
    @JavascriptInterface
    public String saveFile(String suggestedName, String mime, String uriString) {
        // Every failure maps to a string with an "error:" prefix rather than an exception, since
        // the page only reads the returned string.
        if (uriString == null || uriString.isEmpty()) return "error:没有拿到文件";
        try {
            Uri uri = Uri.parse(uriString);
            if (!"content".equalsIgnoreCase(uri.getScheme())
                    || (context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())) {
                return "error:无法读取所选文件";
            }
            // A resolver that returns null instead of throwing counts as an unreadable file.
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return "error:无法读取所选文件";
            try {
                // The stored name can differ from the suggestion: sanitize rewrites unsafe
                // characters and uniqueTarget adds (1), (2) and so on when names clash, so the
                // page must use the returned name.
                File target = uniqueTarget(sanitize(suggestedName));
                copyTo(in, target);
                Log.d(TAG, "saved " + target.getName() + " (" + target.length() + " bytes)");
                return "ok:" + target.getName();
            } finally {
                try { in.close(); } catch (IOException ignored) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "saveFile failed", e);
            return "error:" + e.getMessage();
        }
    }

    /**
     * Shared by uriFor and by the self-URI check in saveFile; it must equal the authority
     * FileProvider is registered under, or uriFor fails.
     */
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * Must be called before any async method finishes; while no WebView is attached, callBack logs
     * and drops results.
     */
    public void attachWebView(WebView wv) {
        this.webViewRef = wv;
    }

    /** 网页侧设定的 store 基址，原样存着供网页取回。 */
    @JavascriptInterface
    public void setStoreBase(String base) { storeBase = (base == null) ? "" : base; }

    @JavascriptInterface
    public String storeBase() { return storeBase; }

    /**
     * Set by attachWebView and read inside the UI-thread runnable of callBack.
     */
    private WebView webViewRef;

    /**
     * An empty or null reqId means nobody is waiting, so nothing is sent to the page.
     */
    private void callBack(String reqId, boolean ok, String payload) {
        if (reqId == null || reqId.isEmpty()) return;
        // The && guard turns the call into a no-op if the page has not registered its callback.
        // Example: reqId r1 with payload {"files":[]} gives
        // window.__nativeCb&&window.__nativeCb('r1',true,'{"files":[]}');
        final String js = "window.__nativeCb&&window.__nativeCb("
                + jsStr(reqId) + ","
                + (ok ? "true" : "false") + ","
                + jsStr(payload) + ");";
        // evaluateJavascript must run on the UI thread, and callers run on the io executor or a
        // bridge thread.
        activityRef.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (webViewRef != null) webViewRef.evaluateJavascript(js, null);
                    else Log.w(TAG, "callBack: WebView 还没挂上");
                } catch (Exception e) { Log.w(TAG, "callBack failed", e); }
            }
        });
    }

    /**
     * Builds a single-quoted JavaScript string literal, with null as the bare token null.
     * Backslash and single quote are escaped so the literal cannot end early, CR/LF become \r and
     * \n, and U+2028/U+2029 are escaped because older JavaScript engines treat them as line ends
     * inside literals. Example: it's becomes 'it\'s'.
     */
    private static String jsStr(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\u2028': b.append("\\u2028"); break;
                case '\u2029': b.append("\\u2029"); break;
                default:   b.append(c);
            }
        }
        return b.append("'").toString();
    }

    /** 发起一次选择。setId 决定这批文件落到哪个套号。
     *  reqId 是网页侧的一次性 id，用来把异步回调和这次调用对上。 */
    @JavascriptInterface
    public void pickAndStoreAsync(final String reqId, final String setId) {
        // The set id must be 1 to 40 letters, digits, underscores or hyphens; anything else is
        // reported through the callback at once, and no picker opens.
        if (setId == null || !setId.matches("[A-Za-z0-9_-]{1,40}")) {
            Log.w(TAG, "pickAndStore rejected set id: " + setId);
            callBack(reqId, false, "{\"error\":\"bad set id\"}");
            return;
        }
        // Stored before the picker starts so the result handler can find them; they are written on
        // the bridge thread and read later on another thread, hence volatile.
        pendingSetId = setId;
        pendingReqId = reqId;
        activityRef.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // Request code 4201 marks this picker's result when it comes back to the
                    // activity.
                    activityRef.startActivityForResult(i, 4201);
                } catch (Exception e) {
                    Log.w(TAG, "cannot open picker", e);
                    // A failed launch clears the pending ids, so no later result can be matched to
                    // this request, and the error goes back through the callback.
                    pendingSetId = null;
                    pendingReqId = null;
                    callBack(reqId, false, "{\"error\":\"" + esc(String.valueOf(e.getMessage())) + "\"}");
                }
            }
        });
    }

    /** 归档的 AI 分类，放到后台线程做，结果经回调送回网页。 */
    @JavascriptInterface
    public void classifyFilesAsync(final String reqId, final String namesJson,
                                   final String rule, final String existingJson) {
        // classifyFiles blocks on network calls, so it runs on the io executor and the bridge
        // thread returns at once.
        io.execute(new Runnable() {
            @Override public void run() {
                String res = classifyFiles(namesJson, rule, existingJson);
                // ok is read from the prefix: classifyFiles starts every success string with
                // exactly {"ok":true and every error string with {"ok":false.
                boolean ok = res != null && res.startsWith("{\"ok\":true");
                callBack(reqId, ok, res);
            }
        });
    }

    // ---- DeepSeek API Key 保存 ----
    // 交给 SecureApiKeyStore 保存；旧版的 key 经 migrateLegacyApiKey 迁移过去。

    @JavascriptInterface
    public String apiKeyStatus() {
        // An empty masked() result means no key is saved; the masked text is escaped before it
        // goes into the JSON.
        String masked = keyStore.masked();
        return "{\"saved\":" + (!masked.isEmpty()) + ",\"masked\":\"" + esc(masked) + "\"}";
    }

    /**
     * Each key method returns a fixed JSON string, and the boolean from the key store picks ok or
     * the fixed error message.
     */
    @JavascriptInterface
    public String saveApiKey(String key) {
        return keyStore.save(key) ? "{\"ok\":true}" :
                "{\"ok\":false,\"error\":\"无法加密保存 API Key\"}";
    }

    @JavascriptInterface
    public String clearApiKey() {
        return keyStore.clear() ? "{\"ok\":true}" : "{\"ok\":false,\"error\":\"无法清除 API Key\"}";
    }

    @JavascriptInterface
    public String migrateLegacyApiKey(String key) {
        return keyStore.migrateLegacy(key) ? "{\"ok\":true}" :
                "{\"ok\":false,\"error\":\"无法加密保存 API Key\"}";
    }

    /** 把用户选中的 URI 复制进固定目录，经回调逐个回传存放位置。
     *  没有待处理的选择时什么也不做。 */
    public void onPickedUris(final List<Uri> uris) {
        // Takes the pending ids once and clears them, so a second or late delivery of the same
        // result finds null and does nothing.
        final String setId = pendingSetId;
        final String reqId = pendingReqId;
        if (setId == null || reqId == null) return;
        pendingSetId = null;
        pendingReqId = null;
        // Copying runs on the io executor. The callback is always ok=true and lists the files that
        // succeeded; a URI that fails or cannot be opened is simply missing from the list.
        io.execute(new Runnable() {
            @Override public void run() {
                StringBuilder arr = new StringBuilder();
                arr.append("{\"files\":[");
                int n = 0;
                for (Uri u : uris) {
                    try {
                        // The provider's visible name goes back to the page as name, while target
                        // gets the sanitized, unique store name.
                        String name = displayNameOf(u);
                        // An empty sanitized name falls back to "file". Example: a display name of
                        // "..." loses all its dots, becomes empty, and is stored as file, file(1)
                        // and so on.
                        File target = uniqueTarget(sanitize(name).isEmpty() ? "file" : sanitize(name));
                        InputStream in = context.getContentResolver().openInputStream(u);
                        // Skipping here leaves no file behind, because target is created only when
                        // copyTo opens it.
                        if (in == null) continue;
                        try { copyTo(in, target); } finally {
                            try { in.close(); } catch (IOException ignored) {}
                        }
                        // The set id is saved only after a successful copy, keyed by the final
                        // store name that setIdOf looks up later.
                        setIds.edit().putString(target.getName(), setId).apply();
                        // n++ > 0 puts a comma before every element except the first.
                        if (n++ > 0) arr.append(',');
                        // Each element is {store,name,setId,size}, where size is the byte length
                        // of the copied file.
                        arr.append("{\"store\":\"").append(esc(target.getName()))
                           .append("\",\"name\":\"").append(esc(name))
                           .append("\",\"setId\":\"").append(esc(setId))
                           .append("\",\"size\":").append(target.length()).append('}');
                    } catch (Exception e) {
                        Log.w(TAG, "cannot import " + u, e);
                    }
                }
                arr.append("]}");
                callBack(reqId, true, arr.toString());
            }
        });
    }

    /** 用户取消了选择，通知网页。 */
    public void onPickCancelled() {
        // Clears both ids even when nothing was pending; the callback goes out only when a request
        // was waiting.
        String reqId = pendingReqId;
        pendingSetId = null;
        pendingReqId = null;
        if (reqId != null) callBack(reqId, false, "{\"error\":\"cancelled\"}");
    }

    /** 把一段 base64 解码后写进固定目录。
     *  返回 "ok:文件名" / "error:原因"。 */
    @JavascriptInterface
    public String saveBase64(String fileName, String base64) {
        // The name is checked before the content, so with a bad name and empty data the name error
        // is returned.
        String name = sanitize(fileName);
        if (name.isEmpty()) return "error:名字不合法";
        if (base64 == null || base64.isEmpty()) return "error:没有内容";
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch turns into an
            // error string; the decoded payload is held whole in memory.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // Decoding comes before a target is chosen, so bad input never creates a file.
            File target = uniqueTarget(name);
            FileOutputStream out = new FileOutputStream(target);
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
            return "ok:" + target.getName();
        } catch (Exception e) {
            Log.w(TAG, "saveBase64 failed", e);
            return "error:" + e.getMessage();
        }
    }

    /**
     * 把已在 store 中的文件流式打成一个 zip，不压缩（STORED）。
     *
     * specJson: [{"store":"<固定文件名>","path":"<zip 内路径>"}, ...]
     *
     * 边读边写边算 CRC，文件不整个读进内存。STORED 让 size == compressed。
     */
    @JavascriptInterface
    public String zipToStore(String specJson, String outName) {
        // Example: "paper" becomes "paper.zip", "Pack.ZIP" is kept as is, and a null name or one
        // that sanitizes to empty falls back to the default; uniqueTarget then avoids overwriting
        // an existing archive.
        String safeOut = sanitize(outName == null ? "" : outName);
        if (safeOut.isEmpty()) safeOut = "试卷包.zip";
        if (!safeOut.toLowerCase().endsWith(".zip")) safeOut = safeOut + ".zip";
        // Only a name is chosen here; the file is created by the FileOutputStream below, so a bad
        // spec returns before anything is written.
        File target = uniqueTarget(safeOut);

        java.util.List<String[]> entries = new java.util.ArrayList<>();
        try {
            // A null spec reads as an empty array; each element must be an object, and missing
            // store or path keys become empty strings through optString.
            JSONArray arr = new JSONArray(specJson == null ? "[]" : specJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                entries.add(new String[]{ o.optString("store"), o.optString("path") });
            }
        } catch (Exception e) {
            Log.w(TAG, "zipToStore: bad spec", e);
            return "{\"ok\":false,\"error\":\"打包清单格式错误\"}";
        }
        // An empty spec is refused, but entries found missing later are skipped, so an archive
        // with zero entries can still be built and reported as ok.
        if (entries.isEmpty()) return "{\"ok\":false,\"error\":\"没有可打包的文件\"}";

        try {
            // fos is written directly, with no buffer in between; that is what lets the
            // RandomAccessFile below seek back and patch a header whose bytes are already in the
            // file.
            FileOutputStream fos = new FileOutputStream(target);
            // 手写 STORED + CRC32 + 逐条中央目录，不用 zip64：单文件须 <4GB 且条目数在 16 位以内。
            java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
            java.io.OutputStream out = fos; // 只顺序写，crc 事后回填
            // offset counts the bytes written so far; it gives each entry's local header position
            // and, at the end, the archive length.
            long offset = 0;
            int count = 0;
            // Central directory records are kept in memory and written after all file data, since
            // the ZIP layout puts them at the end.
            java.util.List<byte[]> centrals = new java.util.ArrayList<>();

            // 128 KiB copy buffer shared by all entries.
            byte[] buf = new byte[131072];
            try {
                for (String[] e : entries) {
                    File src = fileInStore(e[0]);
                    if (src == null || !src.isFile()) {
                        Log.w(TAG, "zipToStore: skip missing " + e[0]);
                        continue;
                    }
                    // An empty zip path falls back to the store name; the path is written as
                    // given, so slashes in it make folders inside the archive.
                    String zipPath = (e[1] == null || e[1].isEmpty()) ? src.getName() : e[1];
                    // Names are stored as UTF-8 bytes, and the 0x0800 flag in both headers tells
                    // readers they are UTF-8.
                    byte[] nameBytes = zipPath.getBytes("UTF-8");
                    // The size is taken before copying and goes into both size fields, since
                    // STORED data has equal compressed and uncompressed sizes.
                    long size = src.length();

                    // 本地文件头。flag=0x0800（UTF-8 名），crc 留 0 待回填。
                    java.io.ByteArrayOutputStream lh = new java.io.ByteArrayOutputStream();
                    // Local header starts with signature 0x04034b50 and version needed 20 (2.0).
                    writeLE32(lh, 0x04034b50L); writeLE16(lh, 20); writeLE16(lh, 0x0800);
                    writeLE16(lh, 0);                 // method STORED
                    writeLE16(lh, 0); writeLE16(lh, 0); // time/date
                    writeLE32(lh, 0);                 // crc 回填
                    writeLE32(lh, size);              // compressed = size
                    writeLE32(lh, size);              // uncompressed = size
                    // The header is 30 fixed bytes plus the name, so an 8-byte name gives a
                    // 38-byte header.
                    writeLE16(lh, nameBytes.length);
                    writeLE16(lh, 0);                 // extra len
                    lh.write(nameBytes);
                    byte[] lhBytes = lh.toByteArray();

                    // The CRC object is reused, so it must be reset for every entry.
                    crc32.reset();
                    FileInputStream fis = new FileInputStream(src);
                    try {
                        out.write(lhBytes);
                        // localOffset is where this entry's header begins; both the CRC patch and
                        // the central record need it.
                        long localOffset = offset;
                        offset += lhBytes.length;
                        int n;
                        // The CRC covers exactly the bytes written, updated chunk by chunk, so no
                        // file is loaded whole.
                        while ((n = fis.read(buf)) > 0) {
                            crc32.update(buf, 0, n); out.write(buf, 0, n);
                            offset += n;
                        }
                        // Closing here and setting fis to null keeps the finally block from
                        // closing it a second time.
                        fis.close(); fis = null;

                        // 回填本地文件头 +14 处的 crc。
                        long crc = crc32.getValue();
                        // A second handle on the same file is opened per entry; it writes in place
                        // and does not move fos, whose position stays at the end.
                        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(target, "rw");
                        try {
                            // Example: an entry whose header starts at offset 0 has its CRC at
                            // bytes 14 to 17, after the 4-byte signature and five 2-byte fields
                            // (version, flag, method, time, date).
                            raf.seek(localOffset + 14);
                            // Least significant byte first, as in every ZIP field.
                            raf.write(new byte[]{
                                (byte)(crc & 0xff),(byte)((crc>>>8)&0xff),(byte)((crc>>>16)&0xff),(byte)((crc>>>24)&0xff)});
                        } finally { raf.close(); }

                        // 中央目录条目。
                        java.io.ByteArrayOutputStream cd = new java.io.ByteArrayOutputStream();
                        // Central record starts with signature 0x02014b50, version made by 20 and
                        // version needed 20.
                        writeLE32(cd, 0x02014b50L); writeLE16(cd, 20); writeLE16(cd, 20);
                        writeLE16(cd, 0x0800); writeLE16(cd, 0); writeLE16(cd, 0); writeLE16(cd, 0); // flag,method,time,date
                        // Same CRC and sizes as the patched local header; readers that go by the
                        // central directory rely on these values.
                        writeLE32(cd, crc);
                        writeLE32(cd, size); writeLE32(cd, size);
                        writeLE16(cd, nameBytes.length);
                        writeLE16(cd, 0); writeLE16(cd, 0);       // extra, comment
                        // Disk number, internal attributes and external attributes are all zero.
                        writeLE16(cd, 0); writeLE16(cd, 0); writeLE32(cd, 0); // disk, iattr, eattr
                        // Offset of the local header, which is how the central record points back
                        // at its data.
                        writeLE32(cd, localOffset);
                        cd.write(nameBytes);
                        centrals.add(cd.toByteArray());
                        // count includes only entries actually written, not skipped ones.
                        count++;
                    } finally {
                        if (fis != null) { try { fis.close(); } catch (IOException ignored) {} }
                    }
                }

                // 中央目录 + 结束记录。
                long cdStart = offset;
                long cdSize = 0;
                for (byte[] c : centrals) { out.write(c); offset += c.length; cdSize += c.length; }
                java.io.ByteArrayOutputStream eocd = new java.io.ByteArrayOutputStream();
                // End record: signature 0x06054b50, this disk 0, central-directory disk 0, then
                // the entry count twice (on this disk and in total).
                writeLE32(eocd, 0x06054b50L); writeLE16(eocd, 0); writeLE16(eocd, 0);
                writeLE16(eocd, count); writeLE16(eocd, count);
                // Central directory size and start, then a zero comment length. Example: entries
                // a.pdf and b.pdf give 2 × (46 + 5) = 102 bytes of central directory.
                writeLE32(eocd, cdSize); writeLE32(eocd, cdStart); writeLE16(eocd, 0);
                out.write(eocd.toByteArray());
                // After this, offset equals the archive length, which is returned as bytes.
                offset += eocd.size();

                out.flush();
            } finally {
                fos.close();
            }

            Log.d(TAG, "zipToStore -> " + target.getName() + " entries=" + count + " bytes=" + offset);
            return "{\"ok\":true,\"file\":\"" + esc(target.getName()) + "\",\"entries\":"
                    + count + ",\"bytes\":" + offset + "}";
        } catch (Exception e) {
            Log.w(TAG, "zipToStore failed", e);
            // A partly written archive is removed, so a failed pack leaves nothing in the store.
            if (target.exists()) target.delete();
            return "{\"ok\":false,\"error\":\"" + esc(String.valueOf(e.getMessage())) + "\"}";
        }
    }

    /**
     * Writes the low 16 bits, low byte first; higher bits are dropped. Example: 0x0800 is written
     * as 00 08.
     */
    private static void writeLE16(java.io.OutputStream o, int v) throws java.io.IOException {
        o.write(v & 0xff); o.write((v >>> 8) & 0xff);
    }
    /**
     * Writes the low 32 bits of v, low byte first. Example: 0x04034b50 is written as 50 4b 03 04.
     */
    private static void writeLE32(java.io.OutputStream o, long v) throws java.io.IOException {
        o.write((int)(v & 0xff)); o.write((int)((v >>> 8) & 0xff));
        o.write((int)((v >>> 16) & 0xff)); o.write((int)((v >>> 24) & 0xff));
    }


    /** 归档的 AI 分类：按批（每批 BATCH_SIZE 个）调 DeepSeek 给文件分组，
     *  返回 {"ok":true,"groups":[...]}，groups 里的 files 是全局下标。 */
    public String classifyFiles(String namesJson, String rule, String existingSetsJson) {
        // The key is read fresh each call; a missing or blank key fails before any request.
        String key = keyStore.load();
        if (key == null || key.trim().isEmpty()) {
            return "{\"ok\":false,\"error\":\"没有设置 API Key\"}";
        }
        // Null, blank and a literal [] are refused here; another empty array such as [ ] reaches
        // the loop, runs zero batches and gives ok with an empty groups array.
        if (namesJson == null || namesJson.trim().isEmpty() || "[]".equals(namesJson.trim())) {
            return "{\"ok\":false,\"error\":\"没有文件\"}";
        }
        try {
            // namesJson must be a JSON array; anything else throws and is reported by the catch
            // below.
            JSONArray all = new JSONArray(namesJson);
            String existing = (existingSetsJson == null || existingSetsJson.trim().isEmpty())
                    ? "[]" : existingSetsJson;

            JSONArray groups = new JSONArray();
            // pool holds the global indices 0..n-1, and batches are views into it, so the model
            // only ever sees numbers local to a batch.
            List<Integer> pool = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) pool.add(i);
            // Example: 50 names give batches [0,24), [24,48) and [48,50), sent one after another;
            // an HTTP failure in any batch ends the whole classification.
            for (int start = 0; start < pool.size(); start += BATCH_SIZE) {
                int end = Math.min(start + BATCH_SIZE, pool.size());
                List<Integer> batch = pool.subList(start, end);
                Log.d(TAG, "classify batch " + start + ".." + end + " / " + pool.size());
                // Depth 3 lets a 24-file batch split to 12, 6 and then 3 files before giving up.
                JSONArray batchGroups = classifyBatch(all, batch, rule, existing,
                                                      key, 3 /* split depth */);
                // classifyBatch 返回的 files 已经是全局下标——直接合进来。
                for (int i = 0; i < batchGroups.length(); i++) groups.put(batchGroups.opt(i));
            }

            return "{\"ok\":true,\"groups\":" + groups.toString() + "}";
        } catch (Exception e) {
            Log.w(TAG, "classifyFiles failed", e);
            String msg = String.valueOf(e.getMessage());
            // Timeouts and DNS failures get fixed user-facing messages; any other exception's
            // message is passed on, escaped.
            if (e instanceof SocketTimeoutException) msg = "请求超时，检查手机网络";
            else if (e instanceof UnknownHostException) msg = "连不上网络，检查手机网络";
            return "{\"ok\":false,\"error\":\"" + esc(msg) + "\"}";
        }
    }

    /** 把一批文件名送给模型分组；模型回的是批内 0-based 序号，这里映射回全局下标。
     *  回复解析不了就拆半重试，最多拆 splitDepthRemaining 层。 */
    private JSONArray classifyBatch(JSONArray all, List<Integer> batchIdx,
                                     String rule, String existingSets, String key,
                                     int splitDepthRemaining) throws Exception {
        // Files are listed as "0. name", "1. name" and so on, numbered within the batch, which is
        // the numbering the prompt tells the model to use.
        StringBuilder listing = new StringBuilder();
        for (int j = 0; j < batchIdx.size(); j++) {
            listing.append(j).append(". ").append(all.optString(batchIdx.get(j))).append('\n');
        }
        // existingSets goes in verbatim as the JSON the page sent, so the model sees the ids it
        // may copy into examId.
        String user = "已存在的场次：" + existingSets + "\n\n"
                + "待归档的文件：\n" + listing
                + "\n用户的分类要求：" + (rule == null ? "" : rule);

        // The system prompt fixes the reply schema: groups of exams, each with sets that list file
        // numbers local to the batch, and type limited to four values.
        String sys =
                "你是一个试卷归档助手。用户会给你一批文件名和一句分类要求，你要给出归档方案。只输出 JSON，不要任何解释、不要 markdown 代码块。\n"
                + "输出格式：\n"
                + "{\"groups\":[{\"exam\":\"2026年6月\",\"examId\":\"\",\"sets\":[{\"name\":\"第 1 套\",\"type\":\"真题\",\"files\":[0,3]}]}]}\n"
                + "规则：\n"
                + "1. files 里的序号就是文件清单前面的编号，每个编号必须恰好出现一次，不能漏也不能重复。\n"
                + "2. exam 是考试场次的名称，尽量用「YYYY年M月」这种写法（如 2026年6月）。\n"
                + "3. set 的 name 用「第 N 套」这种写法；解析、听力这类归到一起时可以叫「解析」「听力」。\n"
                + "4. type 取值只能是：真题、解析、听力、其他。\n"
                + "5. 如果列表里的已存在场次名称合适复用，就把它的 id 填进 examId，否则留空字符串。\n"
                + "6. 严格按用户那句话来分，不要自己加戏。\n"
                + "7. 输出要精简：同一个 exam+set 只写一次，把 files 都列在里面。";

        JSONObject sysMsg = new JSONObject(); sysMsg.put("role", "system"); sysMsg.put("content", sys);
        JSONObject usrMsg = new JSONObject(); usrMsg.put("role", "user");   usrMsg.put("content", user);
        JSONArray messages = new JSONArray(); messages.put(sysMsg); messages.put(usrMsg);

        // Asks for temperature 0 and a JSON-object reply, with max_tokens capping the reply at
        // 8000 tokens.
        JSONObject body = new JSONObject();
        body.put("model", "deepseek-chat");
        body.put("messages", messages);
        body.put("temperature", 0);
        body.put("max_tokens", 8000);
        body.put("response_format", new JSONObject().put("type", "json_object"));

        byte[] payload = body.toString().getBytes("UTF-8");

        int status = 0; String text;
        // 系统属性 deepseek.url 可以把请求指到别的地址（本机的替身服务器）。
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(
                "deepseek.url", "https://api.deepseek.com/chat/completions")).openConnection();
        try {
            conn.setRequestMethod("POST");
            // 20 s to connect and 90 s to read; a timeout surfaces as SocketTimeoutException,
            // which classifyFiles maps to its network message.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(90000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The key is trimmed, matching the blank check in classifyFiles.
            conn.setRequestProperty("Authorization", "Bearer " + key.trim());
            // Fixed-length mode sends the known payload length up front, so the connection does
            // not buffer the body.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream os = conn.getOutputStream();
            try { os.write(payload); os.flush(); } finally { os.close(); }

            status = conn.getResponseCode();
            // A 2xx status reads the normal stream and any other status the error stream; a null
            // error stream reads as the empty string through readAll.
            text = readAll(status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (status < 200 || status >= 300) {
                Log.w(TAG, "classify HTTP " + status);
                String msg = "HTTP " + status;
                // Uses error.message when the body is JSON with an error object, else keeps "HTTP
                // <status>"; the IOException then ends the whole classification rather than
                // causing a split.
                try {
                    JSONObject j = new JSONObject(text);
                    JSONObject err = j.optJSONObject("error");
                    if (err != null) msg = err.optString("message", msg);
                } catch (Exception ignored) {}
                throw new IOException(msg);
            }

            JSONObject resp = new JSONObject(text);
            // Takes the first choice's message content; a reply without choices or message throws
            // here and ends the classification with that error.
            JSONObject choice = resp.optJSONArray("choices").optJSONObject(0);
            String content = choice.optJSONObject("message").optString("content", "");
            // finish_reason is only logged; a reply cut short that no longer parses takes the
            // split path like any other unparseable reply.
            String finish = choice.optString("finish_reason", "");
            Log.d(TAG, "classify batch size=" + batchIdx.size()
                    + " content=" + content.length() + " finish=" + finish);

            JSONArray groups = parseGroups(content);
            if (groups == null) {
                // 这一批的 JSON 烂了——拆半重调。递归深度由 splitDepthRemaining 封顶。
                if (splitDepthRemaining > 0 && batchIdx.size() > 1) {
                    // Example: a 24-file batch that fails to parse becomes two calls of 12, and
                    // each may split again until splitDepthRemaining hits 0 or a half holds one
                    // file. Left results come before right ones.
                    int mid = batchIdx.size() / 2;
                    Log.w(TAG, "classify: 这一批没解析成功，拆成 " + mid + " + " + (batchIdx.size() - mid) + " 再试");
                    JSONArray combined = new JSONArray();
                    // The subList views keep the global indices, so results from both halves come
                    // back already mapped.
                    JSONArray left = classifyBatch(all, batchIdx.subList(0, mid), rule, existingSets, key, splitDepthRemaining - 1);
                    JSONArray right = classifyBatch(all, batchIdx.subList(mid, batchIdx.size()), rule, existingSets, key, splitDepthRemaining - 1);
                    for (int i = 0; i < left.length(); i++) combined.put(left.opt(i));
                    for (int i = 0; i < right.length(); i++) combined.put(right.opt(i));
                    return combined;
                }
                // 拆到底还是不行——返回空数组，这批留给网页自己兜底。
                Log.w(TAG, "classify: 拆到最小还是不行，这批交给网页按文件名兜底");
                // classifyFiles still returns ok, so the files of this batch are simply absent
                // from groups.
                return new JSONArray();
            }

            // 把这一批的 0-based 序号映射回调用方的全局下标。
            JSONArray outGroups = new JSONArray();
            // Groups or sets that are not objects are dropped; a set with no files array ends up
            // with an empty one.
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                if (g == null) continue;
                JSONArray sets = g.optJSONArray("sets");
                if (sets == null) continue;
                for (int j = 0; j < sets.length(); j++) {
                    JSONObject s = sets.optJSONObject(j);
                    if (s == null) continue;
                    JSONArray files = s.optJSONArray("files");
                    JSONArray mapped = new JSONArray();
                    if (files != null) {
                        for (int k = 0; k < files.length(); k++) {
                            // Non-numeric entries read as -1 and, like numbers outside 0..batch
                            // size-1, are dropped; duplicates are kept. Example: a batch holding
                            // global indices 24..47 with files [0,3,99] maps to [24,27].
                            int local = files.optInt(k, -1);
                            if (local < 0 || local >= batchIdx.size()) continue;
                            mapped.put(batchIdx.get(local));
                        }
                    }
                    // The files array is replaced inside g itself, so the group returned carries
                    // global indices.
                    s.put("files", mapped);
                }
                outGroups.put(g);
            }
            return outGroups;
        } finally { try { conn.disconnect(); } catch (Exception ignored) {} }
    }

    /** 从一串可能带 markdown 围栏的文本里抠出 {"groups":[...]}。
     *  抠不出来或者解析失败就返回 null，让上层触发降级。 */
    private JSONArray parseGroups(String content) {
        // Returns null for null input, and for any reply that has no object or no groups array.
        if (content == null) return null;
        String s = content.trim();
        // 剥掉 markdown 代码围栏。
        if (s.startsWith("```")) {
            int firstNl = s.indexOf('\n');
            if (firstNl > 0) s = s.substring(firstNl + 1);
            int lastFence = s.lastIndexOf("```");
            if (lastFence >= 0) s = s.substring(0, lastFence);
            s = s.trim();
        }
        // Text before the first { and after the last } is ignored, so a short preface or trailer
        // around the object still parses.
        int b = s.indexOf('{');
        int e = s.lastIndexOf('}');
        if (b < 0 || e <= b) return null;
        try {
            JSONObject obj = new JSONObject(s.substring(b, e + 1));
            // A valid object without a groups array also gives null and so counts as a failed
            // batch.
            return obj.optJSONArray("groups");
        } catch (Exception ex) {
            Log.w(TAG, "parseGroups: JSON 不完整/不合法: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads to the end in 16 KiB chunks and decodes as UTF-8, closing the stream in every case; a
     * null stream gives the empty string.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[16384];
            int count;
            while ((count = in.read(data)) > 0) buffer.write(data, 0, count);
        } finally {
            try { in.close(); } catch (IOException ignored) {}
        }
        return buffer.toString("UTF-8");
    }

    /** 读一份文件的原始字节，整段 base64 返回。
     *  上限 200MB；文件不存在、为空、超限或读失败都返回空串。 */
    private static final long MAX_READ_BYTES = 200L * 1024 * 1024;

    @JavascriptInterface
    public String readBase64(String storeName) {
        File f = fileInStore(storeName);
        if (f == null || !f.isFile()) { Log.w(TAG, "readBase64: missing " + storeName); return ""; }
        long len = f.length();
        // At the limit of 209,715,200 bytes the output is 279,620,268 base64 characters, with both
        // the bytes and the string held in memory.
        if (len <= 0 || len > MAX_READ_BYTES) { Log.w(TAG, "readBase64: refusing size " + len); return ""; }
        try {
            byte[] buf = new byte[(int) len];                    // 已限制 ≤200MB，int 安全
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try {
                int off = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends.
                while (off < buf.length) {
                    int n = in.read(buf, off, buf.length - off);
                    if (n < 0) break; off += n;
                }
            } finally { in.close(); }
            // NO_WRAP keeps the output on one line with no line breaks.
            String b64 = android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP);
            Log.d(TAG, "readBase64 " + f.getName() + " -> " + b64.length() + " chars");
            return b64;
        } catch (Exception e) { Log.w(TAG, "readBase64 failed", e); return ""; }
    }

    /**
     * Asks the provider for DISPLAY_NAME; if the query fails or has no such column or row, falls
     * back to the URI's last path segment and then to "file".
     */
    private String displayNameOf(Uri uri) {
        String name = null;
        try {
            Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
            if (cur != null) {
                try {
                    int col = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (col >= 0 && cur.moveToFirst()) name = cur.getString(col);
                } finally { cur.close(); }
            }
        } catch (Exception e) { Log.w(TAG, "cannot query display name", e); }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
            if (name == null || name.isEmpty()) name = "file";
        }
        return name;
    }

    /** 同名文件不覆盖，按 名字(1).ext 递增。 */
    private File uniqueTarget(String name) {
        File dir = storeDir();
        File out = new File(dir, name);
        if (!out.exists()) return out;
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole; names with several dots split at the
        // last one, so archive.tar.gz becomes archive.tar(1).gz.
        if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
        int i = 1;
        // Example: with a.pdf and a(1).pdf present, the loop tries a(1).pdf, then a(2).pdf and
        // returns it; checking the name and creating the file are separate steps.
        while (out.exists()) { out = new File(dir, base + "(" + i + ")" + ext); i++; }
        return out;
    }

    /**
     * Copies in 128 KiB chunks and leaves in open; closing it stays the caller's job.
     */
    private static void copyTo(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[131072];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } catch (IOException e) {
            // 拷到一半失败的文件不留在 store 里。
            target.delete();
            throw e;
        } finally { try { out.close(); } catch (IOException ignored) {} }
    }

    /**
     * Escapes text for a double-quoted JSON value: backslash and double quote get a backslash,
     * while CR and LF become spaces rather than \n; other control characters pass through.
     * Example: a"b, newline, c becomes a\"b c.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    /** 文件大小；不存在返回 -1。 */
    @JavascriptInterface
    public long fileSize(String filename) {
        // -1 covers an invalid name as well as a missing file or a directory.
        File f = fileInStore(filename);
        return (f == null || !f.isFile()) ? -1L : f.length();
    }

    /** 重命名；已有同名文件时不覆盖，回错误串。 */
    @JavascriptInterface
    public String renameFile(String oldName, String newName) {
        File from = fileInStore(oldName);
        // The new name is sanitized and may differ from what the page sent, so the page must take
        // it from the ok: reply.
        String safeNew = sanitize(newName);
        if (from == null || !from.isFile()) return "error:文件不存在";
        if (safeNew.isEmpty()) return "error:名字不能为空";
        File to = new File(storeDir(), safeNew);
        // The exists check keeps renameTo from replacing a file; only the file moves, and setIds
        // keeps any set id under the old name.
        if (to.exists()) return "error:已经有同名文件了";
        return from.renameTo(to) ? "ok:" + safeNew : "error:重命名失败";
    }

    @JavascriptInterface
    public int deleteFiles(String[] filenames) {
        // Returns how many files were removed; invalid names, missing files and failed deletes are
        // skipped without error.
        if (filenames == null) return 0;
        int n = 0;
        for (String name : filenames) {
            File f = fileInStore(name);
            if (f != null && f.isFile() && f.delete()) n++;
        }
        return n;
    }

    /** 抽出 docx 里 word/document.xml 的正文文字：每个 <w:p> 一行，
     *  行内把 <w:t> 的文字连起来。失败返回 "error:原因"。 */
    @JavascriptInterface
    public String docxText(String filename) {
        File f = fileInStore(filename);
        if (f == null || !f.isFile()) return "error:文件不存在";
        ZipFile zip = null;
        try {
            // A .docx is a ZIP archive; its body text is in the word/document.xml entry.
            zip = new ZipFile(f);
            ZipEntry entry = zip.getEntry("word/document.xml");
            if (entry == null) return "error:不是 Word 文档（缺少 word/document.xml）";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = zip.getInputStream(entry);
            try {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            } finally { try { in.close(); } catch (Exception ignored) {} }
            // The whole entry is read into memory and decoded as UTF-8 before parsing.
            String xml = new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);

            StringBuilder out = new StringBuilder();
            // Splitting on the closing paragraph tag gives one chunk per paragraph; text after the
            // last paragraph forms a final chunk.
            for (String para : xml.split("</w:p>")) {
                StringBuilder line = new StringBuilder();
                // Matches <w:t> and <w:t> with attributes but not <w:tab> or <w:tbl>, since after
                // w:t it needs whitespace or >; DOTALL lets a run's text span lines.
                Matcher m = Pattern.compile("<w:t(?:\\s[^>]*)?>(.*?)</w:t>", Pattern.DOTALL).matcher(para);
                while (m.find()) line.append(m.group(1));
                // Entities are decoded after the runs are joined, and empty paragraphs are
                // dropped, so the output has no blank lines.
                String text = unescapeXml(line.toString()).trim();
                if (text.length() > 0) {
                    if (out.length() > 0) out.append('\n');
                    out.append(text);
                }
            }
            if (out.length() == 0) return "error:这份文档里没有可提取的文字";
            Log.w(TAG, "docxText: " + out.length() + " chars from " + filename);
            return out.toString();
        } catch (Throwable t) {
            // 连 Error 一起兜住，统一回错误串。
            Log.w(TAG, "docxText failed", t);
            return "error:" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        } finally {
            if (zip != null) try { zip.close(); } catch (Exception ignored) {}
        }
    }

    /** XML 的 5 个预定义实体 + 数字实体。 */
    private static String unescapeXml(String s) {
        // Text without & comes back unchanged, with null turned into the empty string.
        if (s == null || s.indexOf('&') < 0) return s == null ? "" : s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '&') {
                // Only the first ; after this & is considered.
                int semi = s.indexOf(';', i);
                // At most 7 chars between '&' and ';', enough for "&#x1F600;". Longer or unknown
                // entities stay as literal text.
                if (semi > i && semi - i <= 8) {
                    String ent = s.substring(i + 1, semi);
                    String rep = null;
                    if ("amp".equals(ent))       rep = "&";
                    else if ("lt".equals(ent))   rep = "<";
                    else if ("gt".equals(ent))   rep = ">";
                    else if ("quot".equals(ent)) rep = "\"";
                    else if ("apos".equals(ent)) rep = "'";
                    else if (ent.startsWith("#x") || ent.startsWith("#X")) {
                        // Example: &#x4E2D; parses hex 4E2D into one character and &#65; gives A;
                        // a bad number or code point throws, is ignored, and the text stays
                        // literal.
                        try { rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16))); }
                        catch (Exception ignored) {}
                    } else if (ent.startsWith("#")) {
                        try { rep = new String(Character.toChars(Integer.parseInt(ent.substring(1)))); }
                        catch (Exception ignored) {}
                    }
                    // Decoding is a single pass: i jumps past the ;, so &amp;lt; becomes &lt; and
                    // not <.
                    if (rep != null) { out.append(rep); i = semi + 1; continue; }
                }
            }
            // An & that starts no known entity is copied as is, and scanning goes on from the next
            // character.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** 清掉 store 里所有 .zip，保留 keepName 那一个。返回 {count,bytes}。 */
    @JavascriptInterface
    public String cleanupExportZips(String keepName) {
        int count = 0; long bytes = 0;
        try {
            File dir = storeDir();
            File[] files = dir.listFiles();
            if (files == null) return "{\"count\":0,\"bytes\":0}";
            for (File f : files) {
                if (!f.isFile()) continue;
                String fn = f.getName();
                // 只删 .zip，且跳过调用方要保留的那个。
                if (!fn.toLowerCase().endsWith(".zip")) continue;
                // keepName is compared with the file name exactly, case included, while the .zip
                // test ignores case.
                if (keepName != null && !keepName.isEmpty() && fn.equals(keepName)) continue;
                // The length is read before deleting so bytes counts freed space; failed deletes
                // are not counted.
                long len = f.length();
                if (f.delete()) { count++; bytes += len; }
            }
        } catch (Throwable t) {
            // Any error stops the loop, but the counts gathered so far are still returned.
            Log.w(TAG, "cleanupExportZips failed", t);
        }
        if (count > 0) Log.w(TAG, "cleanupExportZips: removed " + count + " zip(s), " + bytes + " bytes");
        return "{\"count\":" + count + ",\"bytes\":" + bytes + "}";
    }

    /** store 已用字节数（只算文件）。 */
    @JavascriptInterface
    public long usedBytes() {
        // Sums only top-level regular files; subdirectories and their contents are not counted.
        File dir = storeDir();
        File[] files = dir.listFiles();
        long total = 0;
        if (files != null) for (File f : files) if (f.isFile()) total += f.length();
        return total;
    }

    /** store 所在分区的可用空间（字节）。 */
    @JavascriptInterface
    public long freeBytes() {
        // getFreeSpace reports free bytes on the partition that holds the store, which can be more
        // than the app is able to write.
        return storeDir().getFreeSpace();
    }

    @JavascriptInterface
    public String filePath(String storeName) {
        // Only the name is checked: the path comes back whether or not the file exists, and an
        // invalid name gives an empty string.
        File f = fileInStore(storeName);
        return (f == null) ? "" : f.getAbsolutePath();
    }

    /** assets 里有没有这个名字的文件。 */
    @JavascriptInterface
    public boolean assetExists(String name) {
        if (name == null || name.isEmpty()) return false;
        try {
            // Existence is tested by opening the asset and closing it at once; any failure returns
            // false.
            context.getAssets().open(name).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 把一份文本写到「下载」目录。
     *
     *  返回 "ok:显示名" 或 "error:原因"。 */
    @JavascriptInterface
    public String writeReport(String fileName, String text) {
        String name = sanitize(fileName);
        if (name.isEmpty()) name = "report.txt";
        // The .txt suffix is forced: "log.md" becomes "log.md.txt", while "Notes.TXT" is kept.
        if (!name.toLowerCase().endsWith(".txt")) name = name + ".txt";

        byte[] data = (text == null ? "" : text).getBytes(java.nio.charset.Charset.forName("UTF-8"));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+：走 MediaStore，不用任何存储权限，文件直接入库到"下载"。
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                // IS_PENDING 1 hides the entry from other apps until it is cleared after writing.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = context.getContentResolver().insert(
                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
                if (uri == null) return "error:系统拒绝了写入请求";
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                if (out == null) return "error:无法打开目标文件";
                try {
                    out.write(data);
                    out.flush();
                } finally { out.close(); }
                cv.clear();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the file; the name returned is the one requested.
                context.getContentResolver().update(uri, cv, null, null);
            } else {
                // Android 10 以下：直接写 Downloads/。
                File dir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) return "error:无法创建下载目录";
                // Below Android 10 an existing file of the same name is overwritten, unlike in
                // saveToDownloads.
                File out = new File(dir, name);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
                try {
                    fos.write(data);
                    fos.flush();
                } finally { fos.close(); }
            }
            Log.d(TAG, "report written: " + name);
            return "ok:" + name;
        } catch (Exception e) {
            Log.w(TAG, "writeReport failed", e);
            return "error:" + e.getMessage();
        }
    }

    /** 把 store 里的一份文件**复制**到"下载"目录，源文件原样保留。
     *  返回 "ok:下载/显示名" / "error:原因"。 */
    @JavascriptInterface
    public String saveToDownloads(String storeName, String displayName) {
        File src = fileInStore(storeName);
        if (src == null || !src.isFile()) return "error:文件不存在";
        // An empty sanitized display name falls back to the store name.
        String name = sanitize(displayName).isEmpty() ? src.getName() : sanitize(displayName);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri downloads = MediaStore.Downloads.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY);
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The MIME type comes from the name's extension through mimeOf.
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(name));
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri target = context.getContentResolver().insert(downloads, cv);
                if (target == null) return "error:系统拒绝了写入请求";
                OutputStream out = context.getContentResolver().openOutputStream(target);
                if (out == null) return "error:无法打开目标文件";
                // copy flushes but does not close out; this finally closes it.
                try { copy(src, out); } finally { out.close(); }
                cv.clear();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(target, cv, null, null);
            } else {
                // Android 10 以下：直接写 Downloads/。
                File dir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) return "error:无法创建下载目录";
                // 和 uniqueTarget 同一个策略：下载里可能已有同名文件，别覆盖。
                File out = new File(dir, name);
                int i = 1;
                String base = name, ext = "";
                int dot = name.lastIndexOf('.');
                if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
                // Example: with report.pdf present the copy becomes report(1).pdf, and name is
                // updated so the reply gives the name actually written.
                while (out.exists()) { out = new File(dir, base + "(" + i + ")" + ext); i++; }
                OutputStream os = new java.io.FileOutputStream(out);
                try { copy(src, os); } finally { os.close(); }
                name = out.getName();
            }
            // The reply always puts a fixed folder label in front of the name.
            return "ok:下载/" + name;
        } catch (Exception e) {
            Log.w(TAG, "saveToDownloads failed", e);
            return "error:" + e.getMessage();
        }
    }

    /** 按扩展名给出 MIME，认不出的一律 application/octet-stream。 */
    private static String mimeOf(String name) {
        // Matching ignores case because the name is lower-cased first; .docx does not match the
        // .doc test, since endsWith checks the last four characters.
        String n = (name == null) ? "" : name.toLowerCase();
        if (n.endsWith(".pdf"))  return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png"))  return "image/png";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".zip"))  return "application/zip";
        if (n.endsWith(".txt"))  return "text/plain";
        if (n.endsWith(".doc"))  return "application/msword";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        return "application/octet-stream";
    }

    /** 把 store 里的一份文件经 FileProvider 交给系统分享。
     *  返回 "ok" / "error:原因"。 */
    @JavascriptInterface
    public String shareFile(String filename, String title) {
        File src = fileInStore(filename);
        if (src == null || !src.isFile()) return "error:文件不存在";
        try {
            // uriFor throws IllegalArgumentException when no FileProvider path covers the file,
            // and the catch turns that into an error string.
            Uri uri = uriFor(src);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mimeOf(src.getName()));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, src.getName());
            // The read grant travels with the intent so the receiving app can open the content
            // URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share,
                    (title == null || title.isEmpty()) ? "分享到" : title);
            startChooser(chooser);
            // ok only means the chooser was posted to the UI thread; startChooser logs a launch
            // failure and does not report it.
            return "ok";
        } catch (Exception e) {
            Log.w(TAG, "shareFile failed", e);
            return "error:" + e.getMessage();
        }
    }

    /** 把一批 store 里的文件经 FileProvider 交给系统分享，不复制任何字节。
     *
     *  返回 "ok:张数" / "error:原因"。 */
    @JavascriptInterface
    public String shareFiles(String[] filenames, String title) {
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        String firstShared = null;
        String type = null;
        if (filenames != null) {
            // Invalid or missing names are skipped silently; only valid files are counted and
            // shared.
            for (String name : filenames) {
                File src = fileInStore(name);
                if (src != null && src.isFile()) {
                    uris.add(uriFor(src));
                    if (firstShared == null) firstShared = name;
                    type = (type == null || type.equals(mimeOf(name))) ? mimeOf(name) : "*/*";
                }
            }
        }
        if (uris.isEmpty()) return "error:没有可分享的文件";
        if (uris.size() == 1) {
            // 只有一张就退回 ACTION_SEND。
            return shareFile(firstShared, title);
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // MIME 取自分享的各张；类型不一时用 */*。
            send.setType(type);
            // All URIs go into a single EXTRA_STREAM list.
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send,
                    (title == null || title.isEmpty()) ? "分享到" : title);
            startChooser(chooser);
            return "ok:" + uris.size();
        } catch (Exception e) {
            Log.w(TAG, "shareFiles failed", e);
            return "error:" + e.getMessage();
        }
    }

    /** 用系统"打开方式"选一个 app 打开一份 store 里的文件。
     *
     *  返回 "ok" / "error:原因"。 */
    @JavascriptInterface
    public String openFile(String filename) {
        File src = fileInStore(filename);
        if (src == null || !src.isFile()) return "error:文件不存在";
        try {
            Uri uri = uriFor(src);
            Intent view = new Intent(Intent.ACTION_VIEW);
            // The type sent with the data lets the chooser list apps that declare it; an unknown
            // extension gives application/octet-stream.
            view.setDataAndType(uri, mimeOf(src.getName()));
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startChooser(Intent.createChooser(view, "打开方式"));
            return "ok";
        } catch (Exception e) {
            Log.w(TAG, "openFile failed", e);
            return "error:" + e.getMessage();
        }
    }

    /**
     * Content URI for a store file under the authority built from the package name and
     * AUTHORITY_SUFFIX.
     */
    private Uri uriFor(File f) {
        String authority = context.getPackageName() + AUTHORITY_SUFFIX;
        return FileProvider.getUriForFile(context, authority, f);
    }

    /**
     * Flushes out but leaves it open; only the input stream is closed here.
     */
    private static void copy(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally { try { in.close(); } catch (IOException ignored) {} }
    }

    /** 把文件名里的路径分隔符和非法字符换成 _，去掉开头的点，长度截到 120。
     *  null 返回空串。 */
    private static String sanitize(String name) {
        if (name == null) return "";
        // Example: "../a:b.pdf" becomes ".._a_b.pdf" and then loses its leading dots to give
        // "_a_b.pdf"; a name made only of dots becomes empty.
        String s = name.replace('\\', '_').replace('/', '_').replace(':', '_')
                .replace('*', '_').replace('?', '_').replace('"', '_')
                .replace('<', '_').replace('>', '_').replace('|', '_')
                .trim();
        while (s.startsWith(".")) s = s.substring(1);
        // Names over 120 characters keep an extension of up to 8 characters including the dot: a
        // 130-character name ending in .pdf becomes its first 116 characters plus .pdf, 120 in
        // all.
        if (s.length() > 120) {
            String ext = "";
            int dot = s.lastIndexOf('.');
            if (dot > 0 && s.length() - dot <= 8) ext = s.substring(dot);
            s = s.substring(0, 120 - ext.length()) + ext;
        }
        return s;
    }

    /**
     * Returns the input unchanged, with null as the empty string.
     */
    @JavascriptInterface
    public String displayName(String original) { return original == null ? "" : original; }

    @JavascriptInterface
    public String setIdOf(String filename) {
        // Keyed by the store name saved in onPickedUris; files stored any other way, and unknown
        // names, give the empty string.
        return setIds.getString(filename, "");
    }
}
