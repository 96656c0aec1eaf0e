// Stands in for the app's backend server (part of the server stand-in): one received request, its fields
// gathered from the query string, an urlencoded, multipart or JSON body, and (last resort) the headers.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
    /** A file part of a multipart body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** The request path with runs of '/' collapsed to one. */
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<Part> files = new ArrayList<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final byte[] body;
    public final long time = System.currentTimeMillis();

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        String raw = ex.getRequestURI().toString().split("\\?", 2)[0];
        path = java.net.URLDecoder.decode(raw, StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        body = ex.getRequestBody().readAllBytes();
        form(ex.getRequestURI().getRawQuery());
        String ct = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (ct.startsWith("multipart/")) {
            multipart(headers.get("content-type"));
        } else if (ct.contains("json") || text.startsWith("{")) {
            Map<String, Object> m = Json.parseObject(text);
            if (m != null) {
                for (Map.Entry<String, Object> e : m.entrySet()) {
                    Object v = e.getValue();
                    params.put(e.getKey(), v == null ? null : v instanceof String ? (String) v : Json.write(v));
                }
            }
        } else if (!text.isEmpty()) {
            form(text);
        }
    }

    /** A field by name: body/query first, then a request header of that name. */
    public String p(String name) {
        String v = params.get(name);
        return v != null ? v : headers.get(name.toLowerCase(Locale.ROOT));
    }

    /** A field by name, or "" when absent. */
    public String s(String name) {
        String v = p(name);
        return v == null ? "" : v;
    }

    /** The first file part (any name), or null. */
    public Part file() {
        return files.isEmpty() ? null : files.get(0);
    }

    private void form(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                params.put(k, v);
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart body; parts without a file name are text fields whatever their Content-Type says. */
    private void multipart(String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(data, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
            String name = null, fileName = null, type = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(line);
                    if (n.find()) name = n.group(1);
                    Matcher f = FILE.matcher(line);
                    if (f.find()) fileName = f.group(1);
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) files.add(new Part(name, fileName, type, content));
                else params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int k = from; k <= data.length - pat.length; k++) {
            for (int j = 0; j < pat.length; j++) if (data[k + j] != pat[j]) continue outer;
            return k;
        }
        return -1;
    }
}
