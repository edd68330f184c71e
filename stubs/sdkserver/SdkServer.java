/*
 * Stand-in for the server of the SDK (com.lanviza), which can't be had here. It listens on
 * 127.0.0.1, answers the session start with JSON built from its settings, serves the update file,
 * and keeps every request the SDK sends: in memory by kind (received(kind)) and as a line on stdout.
 *
 * Start: mvn -q -o compile && java -cp target/classes sdkserver.SdkServer [port [settings.properties]]
 * Settings (properties file, -Dsdkserver.<key>=..., or SdkServer.settings): options, project, build,
 * serverEndpoint, testerId, secret, appName, newVersion, upgradeUrl, downloadUrl, upgradeFile.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SdkServer {
    public static final int DEFAULT_PORT = 8765;
    public static final Properties settings = new Properties();

    /** Request path (below an optional /services) to the kind it is kept under. */
    private static final Map<String, String> KINDS = new HashMap<String, String>();
    static {
        KINDS.put("/session/start", "start");
        KINDS.put("/session/end", "end");
        KINDS.put("/events", "events");
        KINDS.put("/crash", "crash");
        KINDS.put("/crash/anonymous", "anonymousCrash");
        KINDS.put("/user", "user");
        KINDS.put("/feedback", "feedback");
    }

    private static final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
    private static HttpServer server;
    private static int sessions;

    public static synchronized void start(int port) throws IOException {
        received.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        System.out.println("sdkserver: listening on http://127.0.0.1:" + port + "/");
    }

    /** Stops without holding the lock that a request being answered may wait for. */
    public static void stop() {
        HttpServer running;
        synchronized (SdkServer.class) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    /** What the SDK sent under one kind (start, end, events, crash, anonymousCrash, user, feedback), oldest first. */
    public static synchronized List<Map<String, String>> received(String kind) {
        List<Map<String, String>> list = received.get(kind);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(list);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 404;
        if (exchange.getRequestMethod().equals("GET")) {
            String file = settings.getProperty("upgradeFile");
            String upgradeUrl = settings.getProperty("upgradeUrl");
            if (file != null && upgradeUrl != null && path.equals(URI.create(upgradeUrl).getPath())) {
                body = Files.readAllBytes(new File(file).toPath());
                status = 200;
            }
            System.out.println("sdkserver: GET " + path + " " + status);
        } else {
            String kind = KINDS.get(path.startsWith("/services/") ? path.substring("/services".length()) : path);
            if (kind != null) {
                Map<String, String> form = parseForm(new String(read(exchange.getRequestBody()), "UTF-8"));
                if (kind.equals("start")) {
                    form.put("sessionToken", UUID.randomUUID().toString());
                    body = sessionStart(form.get("sessionToken")).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                }
                synchronized (SdkServer.class) {
                    if (!received.containsKey(kind)) received.put(kind, new ArrayList<Map<String, String>>());
                    received.get(kind).add(form);
                }
                System.out.println("sdkserver: " + kind + " " + form);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The session start's answer: a new token and id, plus whichever settings are set. */
    private static String sessionStart(String token) {
        StringBuilder json = new StringBuilder("{\"sessionToken\":").append(quote(token));
        synchronized (SdkServer.class) {
            json.append(",\"sessionId\":").append(quote(String.valueOf(++sessions)));
        }
        for (String key : new String[]{"project", "build"}) {
            if (settings.getProperty(key) != null) json.append(",\"").append(key).append("\":").append(Integer.parseInt(settings.getProperty(key)));
        }
        for (String key : new String[]{"options", "serverEndpoint"}) {
            if (settings.getProperty(key) != null) json.append(",\"").append(key).append("\":").append(quote(settings.getProperty(key)));
        }
        if (settings.getProperty("testerId") != null) {
            json.append(",\"credentials\":{\"testerId\":").append(Integer.parseInt(settings.getProperty("testerId")))
                    .append(",\"secret\":").append(quote(settings.getProperty("secret", ""))).append('}');
        }
        if (settings.getProperty("appName") != null) {
            json.append(",\"update\":{\"appName\":").append(quote(settings.getProperty("appName")));
            for (String key : new String[]{"newVersion", "upgradeUrl", "downloadUrl"}) {
                if (settings.getProperty(key) != null) json.append(",\"").append(key).append("\":").append(quote(settings.getProperty(key)));
            }
            json.append('}');
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) settings.load(new FileReader(args[1]));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("sdkserver.")) settings.setProperty(name.substring("sdkserver.".length()), System.getProperty(name));
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }
}
