/* Stand-in server plumbing: the request (query, form and multipart parameters, cookies) and the
   response (JSON, HTML or bytes, Last-Modified with 304) of the stand-in for the app's servers. */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class Req {
        final String method, path, base;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final String ifModifiedSince;

        Req(HttpExchange ex, String fallbackBase) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = host != null ? "http://" + host : fallbackBase;
            ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }

        private void parseForm(String s) throws IOException {
            if (s == null) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' (such as "a" in "a&b=1") is dropped here, unlike standard
                // form-urlencoded parsing, which keeps it as a name with an empty value; a
                // repeated name keeps only its last value.
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) continue;
                String headers = part.substring(0, head);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!m.find()) continue;
                String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) files.put(m.group(1), bytes);
                else params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }

        /** The parameter, its name matched without case if need be; "" when absent. */
        String p(String name) {
            String v = params.get(name);
            if (v == null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
                }
            }
            return v == null ? "" : v.trim();
        }

        int i(String name, int def) {
            try {
                return (int) Double.parseDouble(p(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static final class Resp {
        int status = 200;
        final String type;
        byte[] body;
        long lastModified;
        final List<String[]> headers = new ArrayList<>();

        Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /** Marks the answer cacheable: it carries Last-Modified and is answered 304 when unchanged. */
        Resp at(long time) {
            lastModified = time;
            return this;
        }

        Resp header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        void send(HttpExchange ex, Req req) throws IOException {
            if (lastModified > 0) {
                String lm = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC));
                ex.getResponseHeaders().set("Last-Modified", lm);
                // The 304 is sent only when If-Modified-Since is exactly the Last-Modified string
                // sent earlier, unlike HTTP's conditional GET, where the server compares the dates
                // and also answers 304 for any later date.
                if (req != null && lm.equals(req.ifModifiedSince)) {
                    status = 304;
                    body = null;
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            for (String[] h : headers) ex.getResponseHeaders().add(h[0], h[1]);
            boolean empty = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(status, empty ? -1 : body.length);
            if (!empty) {
                OutputStream out = ex.getResponseBody();
                out.write(body);
            }
            ex.close();
        }
    }

    static Resp json(JsonElement e) {
        return new Resp("application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Resp json(int status, JsonElement e) {
        Resp r = json(e);
        r.status = status;
        return r;
    }

    static Resp html(String s) {
        return new Resp("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Resp bytes(String type, byte[] b) {
        return new Resp(type, b);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
