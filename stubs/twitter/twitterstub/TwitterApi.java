/*
 * Stand-in for the Twitter API, which can't be reached from here. A small HTTP server for the
 * calls the app makes through twitter4j: oauth/request_token, oauth/authorize (a sign-in
 * service: it approves at once and redirects to the callback with an oauth_verifier),
 * oauth/access_token, and statuses/update_with_media.json, which keeps each posted text and
 * picture in a folder (<n>.txt, <n>.jpg) and answers the status as JSON made from them.
 *
 * Run: java stubs/twitter/twitterstub/TwitterApi.java [port] [folder] [screen name]
 */
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApi {
    private static final Pattern CALLBACK = Pattern.compile("oauth_callback=\"?([^\",&]*)");
    private static final Pattern TOKEN = Pattern.compile("oauth_token=([^&]*)");

    private final HttpServer server;
    private final File folder;
    private final String screenName;
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        File folder = new File(args.length > 1 ? args[1] : "tweets");
        TwitterApi api = new TwitterApi(port, folder, args.length > 2 ? args[2] : "tellerix_user");
        System.out.println("Twitter API stand-in on http://localhost:" + api.port() + "/, posts kept in " + folder.getAbsolutePath());
    }

    public TwitterApi(int port, File folder, String screenName) throws IOException {
        this.folder = folder;
        this.screenName = screenName;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No request's OAuth signature or HTTP method is checked here, whereas Twitter rejects
     * requests without a valid signature.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String form = new String(body, StandardCharsets.ISO_8859_1);
        if (path.endsWith("/oauth/request_token")) {
            String token = "rt" + ids.incrementAndGet();
            callbacks.put(token, find(CALLBACK, ex.getRequestHeaders().getFirst("Authorization") + "," + form));
            reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize")) {
            String token = find(TOKEN, ex.getRequestURI().getRawQuery());
            String callback = callbacks.get(token);
            if (callback == null) {
                reply(ex, 401, "unknown request token");
                return;
            }
            ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=v" + token);
            reply(ex, 302, "");
        } else if (path.endsWith("/oauth/access_token")) {
            // Any request gets a new access token without its request token or oauth_verifier
            // being checked, though Twitter's OAuth 1.0a endpoint validates both. The screen name
            // is always the constructor's, and user_id is always 1.
            long id = ids.incrementAndGet();
            reply(ex, 200, "oauth_token=1-at" + id + "&oauth_token_secret=ats" + id + "&user_id=1&screen_name=" + screenName);
        } else if (path.endsWith("/statuses/update_with_media.json")) {
            Map<String, byte[]> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), form);
            byte[] status = parts.get("status");
            long id = ids.incrementAndGet();
            Files.write(new File(folder, id + ".txt").toPath(), status);
            Files.write(new File(folder, id + ".jpg").toPath(), parts.get("media[]"));
            String text = new String(status, StandardCharsets.UTF_8);
            String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            // The status returned holds only id, id_str, text, created_at and a user with id and
            // screen_name, far fewer fields than Twitter's status object.
            reply(ex, 200, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + json(text)
                    + "\",\"created_at\":\"" + created + "\",\"user\":{\"id\":1,\"screen_name\":\"" + screenName + "\"}}");
        } else {
            reply(ex, 404, "not found");
        }
    }

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text == null ? "" : text);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    }

    /** The parts of a multipart/form-data body (read as ISO-8859-1, byte for byte) by name. */
    private static Map<String, byte[]> parts(String contentType, String body) {
        Map<String, byte[]> parts = new HashMap<>();
        String delimiter = "--" + contentType.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
        for (String part : body.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String data = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String json(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
