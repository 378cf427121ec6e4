/*
 * Checks the bridge's file store against the files it really writes. It covers Base64 save and
 * read, numbering of clashing names and cutting of long ones, zipping and cleanup of export zips,
 * rename and delete, refusal of names that would reach outside the store, text from .docx files,
 * copies into Downloads through MediaStore, and the size and space figures. Files are made with
 * saveBase64, or for .docx written straight into storePath. Results are read back both through the
 * bridge and through java.io.
 */
package com.beldavio.webtoapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Jobs 4 to 12, 15 and 17: the store files behind the page. */
public class StoreTest extends AppTestBase {

    private static String b64(String text) {
        // NO_WRAP gives a single line, the form the readBase64 results are compared with here.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void base64IsSavedAndReadBack() {
        assertEquals("ok:a.pdf", bridge.saveBase64("a.pdf", b64("hello")));
        assertEquals(b64("hello"), bridge.readBase64("a.pdf"));
        // A name made only of a space and dots is refused, while dots inside a name are kept as
        // they are.
        assertEquals("error:名字不合法", bridge.saveBase64(" ...", b64("x")));
        assertEquals("ok:a..b.pdf", bridge.saveBase64("a..b.pdf", b64("two dots")));
        assertEquals(b64("two dots"), bridge.readBase64("a..b.pdf"));
    }

    @Test
    public void clashingNamesGetANumberAndLongNamesAreCut() {
        bridge.saveBase64("a.pdf", b64("1"));
        // Each clash adds the next free number before the extension, first a(1), then a(2).
        assertEquals("ok:a(1).pdf", bridge.saveBase64("a.pdf", b64("2")));
        assertEquals("ok:a(2).pdf", bridge.saveBase64("a.pdf", b64("3")));
        String longName = "x".repeat(130) + ".pdf";
        // A 134-character name comes out as 116 x's plus ".pdf", 120 characters in all, with the
        // extension kept.
        assertEquals("ok:" + "x".repeat(116) + ".pdf", bridge.saveBase64(longName, b64("4")));
    }

    @Test
    public void zipHoldsTheStoreFilesAndOldZipsAreCleanedUp() throws Exception {
        bridge.saveBase64("a.txt", b64("alpha"));
        bridge.saveBase64("b.txt", b64("beta!"));
        // gone.txt does not exist and is skipped, which leaves 2 entries. A "path" gives the entry
        // name inside the zip; without one the store name is used.
        JSONObject res = new JSONObject(bridge.zipToStore(
                "[{\"store\":\"a.txt\",\"path\":\"第1套/a.txt\"},{\"store\":\"b.txt\"},{\"store\":\"gone.txt\"}]", "pack"));
        assertEquals("pack.zip", res.getString("file"));
        assertEquals(2, res.getInt("entries"));
        File zip = new File(bridge.filePath("pack.zip"));
        // "bytes" is the size of the finished zip on disk.
        assertEquals(zip.length(), res.getLong("bytes"));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (String[] expected : new String[][] {{"第1套/a.txt", "alpha"}, {"b.txt", "beta!"}}) {
                ZipEntry e = in.getNextEntry();
                assertEquals(expected[0], e.getName());
                byte[] data = in.readAllBytes();
                assertEquals(expected[1], new String(data, StandardCharsets.UTF_8));
                CRC32 crc = new CRC32();
                crc.update(data);
                // Each entry's stored CRC must match its data, so the entries read back
                // uncorrupted.
                assertEquals(crc.getValue(), e.getCrc());
            }
        }
        // Unparseable JSON gives a fixed error object instead of an exception.
        assertEquals("{\"ok\":false,\"error\":\"打包清单格式错误\"}", bridge.zipToStore("{", "x"));

        // Two more zips, of 10 and 5 bytes. Extension case does not matter and the named pack.zip
        // is kept, so the cleanup reports count 2 and 15 bytes.
        bridge.saveBase64("old.zip", b64("0123456789"));
        bridge.saveBase64("old2.ZIP", b64("01234"));
        assertEquals("{\"count\":2,\"bytes\":15}", bridge.cleanupExportZips("pack.zip"));
        assertTrue(zip.isFile());
        // fileSize answers -1 for a file that no longer exists.
        assertEquals(-1, bridge.fileSize("old.zip"));
    }

    @Test
    public void renameRefusesAnExistingNameAndDeleteCountsWhatItDeleted() {
        bridge.saveBase64("a.txt", b64("a"));
        bridge.saveBase64("b.txt", b64("b"));
        // Renaming onto an existing name is refused and leaves both files in place.
        assertEquals("error:已经有同名文件了", bridge.renameFile("a.txt", "b.txt"));
        assertEquals("ok:c.txt", bridge.renameFile("a.txt", "c.txt"));
        // Only b.txt and c.txt are deleted, since a.txt was renamed away and nope.txt never
        // existed. The count is 2 and the store ends empty.
        assertEquals(2, bridge.deleteFiles(new String[] {"b.txt", "c.txt", "a.txt", "nope.txt"}));
        assertEquals(0, bridge.usedBytes());
    }

    @Test
    public void namesThatLeaveTheStoreAreRefused() throws Exception {
        // A real file is written next to the store, so any escape through the name would find it.
        File outside = new File(new File(bridge.storePath()).getParentFile(), "x.docx");
        Files.write(outside.toPath(), "secret".getBytes());
        // Parent steps and both kinds of slash are refused by every method. Each method uses its
        // own "not found" answer: an empty string, -1, 0, an error text or zero zip entries.
        for (String name : new String[] {"../x.docx", "sub/x.docx", "sub\\x.docx"}) {
            assertEquals("", bridge.readBase64(name));
            assertEquals("", bridge.filePath(name));
            assertEquals(-1, bridge.fileSize(name));
            assertEquals("error:文件不存在", bridge.renameFile(name, "y.docx"));
            assertEquals(0, bridge.deleteFiles(new String[] {name}));
            assertEquals("error:文件不存在", bridge.docxText(name));
            assertEquals("error:文件不存在", bridge.saveToDownloads(name, ""));
            assertEquals("error:文件不存在", bridge.shareFile(name, ""));
            assertEquals("error:文件不存在", bridge.openFile(name));
            String spec = new org.json.JSONArray().put(new JSONObject().put("store", name)).toString();
            assertEquals(0, new JSONObject(bridge.zipToStore(spec, "z")).getInt("entries"));
        }
        // The file outside the store must survive the rename and delete attempts.
        assertTrue(outside.isFile());
    }

    /**
     * Writes a zip with one chosen entry straight into the store, without the other parts a Word
     * file has.
     */
    private File docx(String name, String entry, String xml) throws Exception {
        File f = new File(bridge.storePath(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void docxTextGivesOneLineAParagraph() throws Exception {
        docx("a.docx", "word/document.xml", "<w:document><w:body>"
                + "<w:p><w:r><w:t>A &amp; B</w:t><w:tab/><w:t xml:space=\"preserve\"> C&#x4E00;</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>第二段</w:t></w:r></w:p></w:body></w:document>");
        // &amp; and &#x4E00; are decoded, the runs of a paragraph are joined, and paragraphs are
        // split by a newline. Between B and C, which have a tab and a preserved space between
        // them, only one space results.
        assertEquals("A & B C一\n第二段", bridge.docxText("a.docx"));
        docx("b.docx", "word/other.xml", "<w:p/>");
        // A zip without word/document.xml is reported as not a Word document instead of giving
        // empty text.
        assertEquals("error:不是 Word 文档（缺少 word/document.xml）", bridge.docxText("b.docx"));
    }

    /** What is written to a Downloads row; Robolectric numbers a new app's inserts from 1. */
    private ByteArrayOutputStream download(ShadowContentResolver resolver, int row) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), row), out);
        return out;
    }

    @Test
    public void reportsAndStoreFilesGoToDownloadsThroughTheResolver() throws Exception {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ByteArrayOutputStream report = download(resolver, 1);
        // ".txt" is added to the report's name, and the inserted display name matches it.
        assertEquals("ok:r.md.txt", bridge.writeReport("r.md", "报告"));
        assertEquals("报告", report.toString("UTF-8"));
        assertEquals("r.md.txt", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        bridge.saveBase64("a.pdf", b64("PDF"));
        ByteArrayOutputStream copy = download(resolver, 2);
        // The copy keeps the given display name and gets a PDF MIME type, and the store file stays
        // in place afterwards.
        assertEquals("ok:下载/试卷.pdf", bridge.saveToDownloads("a.pdf", "试卷.pdf"));
        assertEquals("PDF", copy.toString("UTF-8"));
        assertEquals("application/pdf", resolver.getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(new File(bridge.filePath("a.pdf")).isFile());
        assertEquals("error:文件不存在", bridge.saveToDownloads("none.pdf", ""));
    }

    @Test
    public void storeFactsAgreeWithTheFilesWritten() {
        bridge.saveBase64("a.bin", b64("12345"));
        bridge.saveBase64("b.bin", b64("123"));
        File store = new File(bridge.storePath());
        assertEquals(new File(store, "a.bin").getAbsolutePath(), bridge.filePath("a.bin"));
        assertEquals(5, bridge.fileSize("a.bin"));
        assertEquals(-1, bridge.fileSize("c.bin"));
        assertEquals(8, bridge.usedBytes());
        // freeBytes equals the free space of the file system that holds the store.
        assertEquals(store.getFreeSpace(), bridge.freeBytes());
        // assetExists looks in the app's bundled assets, where the start page index.html is.
        assertTrue(bridge.assetExists("index.html"));
        assertFalse(bridge.assetExists("missing.html"));
    }
}
