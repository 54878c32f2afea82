/*
 * Stand-in for the crash server behind https://api.example, which cannot be had here.
 * It speaks the protocol that CrashUploader uses:
 *   POST /uploadCrash       multipart/form-data, part "requestDataSecret" = JSON {appid, appVersion,
 *                           platform, crashType}, file part "file" = the crash zip
 *   POST /uploadCodeStart   body "requestDataSecret=<JSON {appid, appVersion, platform, deviceId}>"
 * and answers HTTP 200 with one line of JSON {"code": N, "message": "..."}: 10000 success,
 * 10001 could not store, 10002 bad params or file. Crashes are stored as crashes/<n>.zip with
 * their params in crashes/<n>.json under the data folder; start reports are appended to starts.log.
 *
 * In-process: new CrashServer(0, folder), then url(). Alone:
 *   java stubs/server/CrashServer.java <port> <folder>
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public class CrashServer {

    private static final int SUCCESS = 10000;
    private static final int SERVER_ERROR = 10001;
    private static final int PARAMS_ERROR = 10002;

    private final HttpServer server;
    private final File dataDir;
    private final AtomicInteger crashRequests = new AtomicInteger();

    public CrashServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/uploadCrash", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                crashRequests.incrementAndGet();
                reply(exchange, uploadCrash(exchange));
            }
        });
        server.createContext("/uploadCodeStart", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, uploadCodeStart(exchange));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CrashServer server = new CrashServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crash server stand-in at " + server.url() + ", data in " + args[1]);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored crash zips, oldest first. */
    public List<File> crashes() {
        File[] files = new File(dataDir, "crashes").listFiles();
        List<File> zips = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".zip")) {
                    zips.add(file);
                }
            }
        }
        return zips;
    }

    /** The JSON of each start report received, in order. */
    public List<String> starts() throws IOException {
        File log = new File(dataDir, "starts.log");
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    /** Every /uploadCrash request received, whatever it was answered. */
    public int crashRequests() {
        return crashRequests.get();
    }

    private int uploadCrash(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return PARAMS_ERROR;
        }
        Map<String, byte[]> parts = parseMultipart(readAll(exchange.getRequestBody()), boundary.group(1));
        byte[] params = parts.get("requestDataSecret");
        byte[] zip = parts.get("file");
        if (params == null || zip == null || !namesAppId(new String(params, StandardCharsets.UTF_8)) || !isZip(zip)) {
            return PARAMS_ERROR;
        }
        synchronized (this) {
            File dir = new File(dataDir, "crashes");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return SERVER_ERROR;
            }
            String name = String.format("%05d", crashes().size() + 1);
            try {
                write(new File(dir, name + ".json"), params, false);
                write(new File(dir, name + ".zip"), zip, false);
            } catch (IOException e) {
                return SERVER_ERROR;
            }
        }
        return SUCCESS;
    }

    private int uploadCodeStart(HttpExchange exchange) {
        String body;
        try {
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return PARAMS_ERROR;
        }
        String prefix = "requestDataSecret=";
        if (!body.startsWith(prefix) || !namesAppId(body.substring(prefix.length()))) {
            return PARAMS_ERROR;
        }
        synchronized (this) {
            try {
                dataDir.mkdirs();
                write(new File(dataDir, "starts.log"), (body.substring(prefix.length()) + "\n").getBytes(StandardCharsets.UTF_8), true);
            } catch (IOException e) {
                return SERVER_ERROR;
            }
        }
        return SUCCESS;
    }

    /** Splits a multipart body into its parts' contents by their "name". */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, byte[]> parts = new HashMap<>();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(headersStart, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }

    private static boolean isZip(byte[] data) {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            return zis.getNextEntry() != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** True when text is a JSON object whose "appid" is a non-empty string. */
    private static boolean namesAppId(String text) {
        try {
            Object appId = new JsonParser(text.trim()).parseObject().get("appid");
            return appId instanceof String && !((String) appId).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    private static void write(File file, byte[] data, boolean append) throws IOException {
        try (OutputStream os = new FileOutputStream(file, append)) {
            os.write(data);
        }
    }

    private static void reply(HttpExchange exchange, int code) throws IOException {
        String message = code == SUCCESS ? "success" : code == SERVER_ERROR ? "server error" : "params error";
        byte[] body = ("{\"code\": " + code + ", \"message\": \"" + message + "\"}\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static final class JsonParser {
        private final String text;
        private int pos;

        JsonParser(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> parseObject() {
            Map<String, Object> map = (Map<String, Object>) value();
            if (pos != text.length()) {
                throw new IllegalArgumentException("trailing text at " + pos);
            }
            return map;
        }

        private Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new HashMap<>();
                pos++;
                skipSpace();
                if (peek() == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (take(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (take(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos) || text.startsWith("null", pos)) {
                pos += 4;
                return text.charAt(pos - 4) == 't' ? Boolean.TRUE : null;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(text).region(pos, text.length());
            if (!number.lookingAt()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
            }
            pos = number.end();
            return Double.parseDouble(number.group());
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = text.charAt(pos++)) != '"') {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return text.charAt(pos);
        }

        private boolean take(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            }
        }
    }
}
