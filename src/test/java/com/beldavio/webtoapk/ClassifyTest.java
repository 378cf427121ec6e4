/*
 * Tests file classification through the bridge against two HTTP servers. By default the bridge
 * uses the server whose URL the system property deepseek.url holds. Some tests start a local
 * HttpServer with a scripted reply that replaces that property for one test. serve() starts that
 * server and keeps the earlier URL, and the @After method stops it and puts the URL back, so later
 * tests reach the default server again. Replies are groups, each with one set whose files are
 * indices into the list of names that was sent.
 */
package com.beldavio.webtoapk;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 19: sorting files into exam sets with DeepSeek. */
public class ClassifyTest extends AppTestBase {

    /**
     * The URL deepseek.url held before serve() replaced it.
     */
    private String standIn;
    private HttpServer scripted;

    @After
    public void backToTheStandIn() {
        // Tests that never called serve() have nothing to undo.
        if (scripted == null) return;
        scripted.stop(0);
        System.setProperty("deepseek.url", standIn);
    }

    /** Files each group names, in the order of the groups. */
    private static List<Integer> filesOf(JSONArray groups) throws Exception {
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray files = groups.getJSONObject(i).getJSONArray("sets").getJSONObject(0).getJSONArray("files");
            for (int k = 0; k < files.length(); k++) all.add(files.getInt(k));
        }
        return all;
    }

    @Test
    public void filesAreSortedInBatchesWithGlobalIndices() throws Exception {
        bridge.saveApiKey("sk-test");
        JSONArray names = new JSONArray();
        // The 30 names alternate between dated PDFs, which the default server puts in one monthly
        // set, and undated notes, which go to a separate group. This way every index 0 to 29 must
        // appear somewhere.
        for (int i = 0; i < 30; i++) names.put(i % 2 == 0 ? "2024年6月 第" + i + "份.pdf" : "笔记" + i + ".txt");
        bridge.classifyFilesAsync("c1", names.toString(), "按场次分", "[]");
        String[] cb = callback();
        assertEquals("true", cb[1]);
        List<Integer> files = filesOf(new JSONObject(cb[2]).getJSONArray("groups"));
        // Sorting and then checking 0 to 29 with a size of 30 proves that each file appears
        // exactly once, with its index in the full list.
        Collections.sort(files);
        for (int i = 0; i < 30; i++) assertEquals(i, (int) files.get(i));
        assertEquals(30, files.size());
    }

    @Test
    public void missingKeyOrNamesAreRefused() {
        // The key check comes before the names check, so with no key even a non-empty list is
        // refused.
        assertEquals("{\"ok\":false,\"error\":\"没有设置 API Key\"}", bridge.classifyFiles("[\"a\"]", "", "[]"));
        bridge.saveApiKey("sk-test");
        assertEquals("{\"ok\":false,\"error\":\"没有文件\"}", bridge.classifyFiles("[]", "", "[]"));
    }

    /** A server that answers each request with the status and the content the script gives. */
    private void serve(int status, java.util.function.Function<String, String> content) throws Exception {
        // Port 0 lets the system pick a free port.
        scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scripted.createContext("/", ex -> {
            try {
                JSONArray messages = new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONArray("messages");
                // Gives the script the content of the second message, the user message that
                // follows the system message.
                String body = content.apply(messages.getJSONObject(1).getString("content"));
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
            } catch (Exception e) {
                // A script that fails, or a body that is not the expected JSON, becomes a bare 500
                // with no body.
                ex.sendResponseHeaders(500, -1);
            }
        });
        scripted.start();
        // Kept only now, so that backToTheStandIn restores exactly the URL in use before this
        // test.
        standIn = System.getProperty("deepseek.url");
        System.setProperty("deepseek.url", "http://127.0.0.1:" + scripted.getAddress().getPort() + "/");
        bridge.saveApiKey("sk-test");
    }

    @Test
    public void anErrorReplyGivesItsMessage() throws Exception {
        // With HTTP 402 and an error object, the bridge reports error.message as its own error.
        serve(402, user -> "{\"error\":{\"message\":\"Insufficient Balance\"}}");
        assertEquals("{\"ok\":false,\"error\":\"Insufficient Balance\"}", bridge.classifyFiles("[\"a\"]", "", "[]"));
    }

    @Test
    public void aBatchWhoseReplyIsNotGroupsIsSplitInHalves() throws Exception {
        // Only single files get groups JSON back; anything larger gets prose.
        serve(200, user -> {
            // Any batch of two or more files has a line starting "1. " in the user message and
            // gets prose back. A single file is numbered 0 and gets a group naming file 0.
            String content = user.contains("\n1. ") ? "抱歉，我做不到。"
                    : "{\"groups\":[{\"exam\":\"e\",\"sets\":[{\"name\":\"第 1 套\",\"files\":[0]}]}]}";
            return "{\"choices\":[{\"message\":{\"content\":" + JSONObject.quote(content) + "}}]}";
        });
        String res = bridge.classifyFiles("[\"a\",\"b\",\"c\"]", "", "[]");
        // Three files end as [0, 1, 2]: after the unparseable replies are split down to single
        // files, each reply's local index 0 is mapped back to its place in the full list.
        assertEquals("[0, 1, 2]", filesOf(new JSONObject(res).getJSONArray("groups")).toString());
    }
}
