// Stand-in for DeepSeek's chat-completions server, which can't be reached here. It answers
// POST /chat/completions on 127.0.0.1: without a bearer key, HTTP 401 with an error message;
// otherwise a chat completion whose content is the groups JSON the app's system prompt asks for,
// worked out from the numbered file list in the user message: the files whose names hold a year
// and month ("2024年6月", "2024-06") form one set per month, the rest one group of their own.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCompletionsStandIn {

    private static final Pattern LINE = Pattern.compile("(?m)^(\\d+)\\. (.*)$");
    private static final Pattern YEAR_MONTH = Pattern.compile("(\\d{4})\\s*[年\\-_.]\\s*(\\d{1,2})(?!\\d)");

    private ChatCompletionsStandIn() {}

    /** Starts the server on a free port; returns the URL of its chat-completions endpoint. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chat/completions", ChatCompletionsStandIn::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/chat/completions";
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any bearer value that is not blank is accepted; the real service answers 401 for
            // keys it does not recognise.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                reply(ex, 401, error("missing API key"));
            } else {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray messages = req.getJSONArray("messages");
                // Only the last message is read, and the model and system prompt are ignored. The
                // content comes from fixed name rules, not from a language model.
                String user = messages.getJSONObject(messages.length() - 1).getString("content");
                JSONObject message = new JSONObject().put("role", "assistant")
                        .put("content", groups(user).toString());
                // The completion has no id, model, created or usage fields, which the real service
                // sends.
                reply(ex, 200, new JSONObject().put("object", "chat.completion").put("choices",
                        new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                                .put("finish_reason", "stop"))).toString());
            }
        } catch (Exception e) {
            reply(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** Groups the numbered files of the user message by the year and month in their names. */
    private static JSONObject groups(String user) throws JSONException {
        int from = user.indexOf("待归档的文件：");
        int to = user.indexOf("\n\n", from);
        Matcher m = LINE.matcher(user.substring(from, to < 0 ? user.length() : to));
        Map<String, JSONArray> byExam = new LinkedHashMap<>();
        JSONArray other = new JSONArray();
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            Matcher ym = YEAR_MONTH.matcher(m.group(2));
            int month = ym.find() ? Integer.parseInt(ym.group(2)) : 0;
            if (month >= 1 && month <= 12) {
                byExam.computeIfAbsent(ym.group(1) + "年" + month + "月", k -> new JSONArray()).put(index);
            } else {
                other.put(index);
            }
        }
        JSONArray groups = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byExam.entrySet()) {
            groups.put(group(e.getKey(), "第 1 套", "真题", e.getValue()));
        }
        if (other.length() > 0) groups.put(group("其他", "其他", "其他", other));
        return new JSONObject().put("groups", groups);
    }

    private static JSONObject group(String exam, String set, String type, JSONArray files)
            throws JSONException {
        JSONObject s = new JSONObject().put("name", set).put("type", type).put("files", files);
        return new JSONObject().put("exam", exam).put("examId", "").put("sets", new JSONArray().put(s));
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
