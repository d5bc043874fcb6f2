/* Stand-in, written for this project, for the servers the app talks to and that cannot be had:
 * its API (android.app.example), photo host (www.familymaps.example) and crash-log host
 * (api.crashlogs.example) over HTTPS on 443, and the
 * two Google map services it calls (maps.googleapis.com static maps, ajax.googleapis.com local
 * search) over HTTP on 80. JDK only; state in memory (Api). The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/server/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/server/keystore.p12 (password changeit). Data files are read
 * from stubs/server/ under the working directory, the project's root. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    static final String DIR = "stubs/server/";
    static final String PHOTO_HOST = "www.familymaps.example";
    /** JVM-wide, so that every class loader (each Robolectric sandbox) finds the serving copy. */
    private static final String SERVING = "server.AppServer";

    /** Starts the servers once per JVM; later calls, from any class loader, do nothing. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(SERVING) != null) return;
        System.setProperty("java.awt.headless", "true");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", AppServer::api);
        HttpServer http = HttpServer.create();
        http.createContext("/maps/api/staticmap", AppServer::staticMap);
        http.createContext("/ajax/services/search/local", AppServer::localSearch);
        bind(https, 443);
        bind(http, 80);
        // Threads made by a daemon thread are daemons too, so the servers never keep a test JVM alive.
        Thread starter = new Thread(() -> {
            for (HttpServer s : new HttpServer[] {https, http}) {
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "server stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        BiFunction<String, Map<String, String>, Map<String, Object>> serving = (path, params) -> Api.call(path, params, null);
        System.getProperties().put(SERVING, serving);
    }

    /** Another JVM on this machine (a test run, the server on its own) may hold the port: waits for it. */
    private static void bind(HttpServer server, int port) throws Exception {
        for (int second = 0;; second++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                return;
            } catch (BindException e) {
                if (second == 300) throw e;
                if (second == 0) System.out.println("Server stand-in: waiting for port " + port);
                Thread.sleep(1000);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Server stand-in: https on 443, http on 80 (127.0.0.1)");
        Thread.currentThread().join();
    }

    /** A test's own call: runs one API route on the serving state, as the HTTP handler would. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> call(String path, Map<String, String> params) {
        return ((BiFunction<String, Map<String, String>, Map<String, Object>>) System.getProperties().get(SERVING))
                .apply(path, new LinkedHashMap<String, String>(params));
    }

    /** A test's own call: marks the family of this user as paid (instant updates; its purchases are accepted). */
    public static void setPaid(String userId) {
        call(Api.SET_PAID, Map.of("userId", userId));
    }

    /** A test's own call: the member's other phone accepts the text message asking to locate it. */
    public static void acceptInstant(String userId) {
        call(Api.ACCEPT_INSTANT, Map.of("userId", userId));
    }

    /** A test's own call: the token of the invite mailed to this address (the stand-in mails nothing). */
    public static String inviteToken(String email) {
        return (String) call(Api.INVITE_TOKEN, Map.of("email", email)).get("Token");
    }

    /** A test's own call: the messages sent to this user's family (the stand-in pushes none). */
    public static List<?> messages(String userId) {
        return (List<?>) call(Api.MESSAGES, Map.of("userId", userId)).get("Messages");
    }

    /** A test's own call: the crash reports the app sent, each a map of its form fields. */
    public static List<?> crashReports() {
        return (List<?>) call(Api.CRASH_REPORTS, Map.of()).get("Reports");
    }

    private static void api(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Object reply;
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            form(x.getRequestURI().getRawQuery(), params);
            byte[] body = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] upload = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                upload = multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else {
                form(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            if (path.startsWith("/api/mobile/photo/")) {
                byte[] photo = Api.photo(path.substring(18));
                send(x, photo == null ? 404 : 200, "image/jpeg", photo == null ? new byte[0] : photo);
                return;
            } else if (path.startsWith("/offenders/photo/")) {
                send(x, 200, "image/png", image(70, 70));
                return;
            }
            reply = path.startsWith("/offenders/") ? offenders(path, params) : Api.call(path, params, upload);
        } catch (RuntimeException e) {
            reply = Api.reply(400, "Bad request: " + e);
        }
        if (reply == null) send(x, 404, "text/plain", "No such route".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Puts the text fields into params and returns the bytes of the file part, if any. */
    private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, head).contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                String utf8 = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                params.put(part.substring(name + 6, part.indexOf('"', name + 6)), utf8);
            }
        }
        return file;
    }

    // Offenders: rows of offenders.txt, picked by the asked box (centre and half spans).

    private static final String[] OFFENDER_KEYS = {"id", "latitude", "longitude", "name", "age", "dob",
            "eye", "sex", "hair", "height", "race", "weight", "Street1", "City", "State", "ZipCode"};

    private static Map<String, Object> offenders(String path, Map<String, String> p) {
        List<Object> found = new ArrayList<Object>();
        if (path.equals("/offenders/getOffenderListForCenter")) {
            int max = Integer.parseInt(p.getOrDefault("maxOffenders", "100"));
            for (String[] row : rows("offenders.txt")) {
                if (found.size() < max && inBox(row[1], row[2], p.get("lat"), p.get("lon"), p.get("latDelta"), p.get("lonDelta"))) {
                    found.add(Api.map("Offender", offender(row)));
                }
            }
            return Api.map("success", true, "Details", Api.map("offenders", found));
        } else if (path.startsWith("/offenders/getOffenderDetails/")) {
            for (String[] row : rows("offenders.txt")) {
                if (path.endsWith("/" + row[0])) {
                    return Api.map("success", true, "Details", Api.map("Offender", offender(row),
                            "OffenderCharges", Api.map("charge", row[16], "VictimAge", row[17])));
                }
            }
            return Api.map("success", false, "Details", null);
        }
        return null;
    }

    private static Map<String, Object> offender(String[] row) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        for (int i = 0; i < OFFENDER_KEYS.length; i++) o.put(OFFENDER_KEYS[i], row[i]);
        o.put("photo", "https://" + PHOTO_HOST + "/offenders/photo/" + row[0]);
        return o;
    }

    private static boolean inBox(String lat, String lon, String cLat, String cLon, String dLat, String dLon) {
        return Math.abs(Double.parseDouble(lat) - Double.parseDouble(cLat)) <= Double.parseDouble(dLat)
                && Math.abs(Double.parseDouble(lon) - Double.parseDouble(cLon)) <= Double.parseDouble(dLon);
    }

    private static List<String[]> rows(String file) {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(DIR + file), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    // Google local search: rows of offices.txt (type|title|lat|lon|street|city|region|phone) in the
    // box sll +- sspn whose type or title holds a word of q.

    private static void localSearch(HttpExchange x) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        form(x.getRequestURI().getRawQuery(), p);
        Object reply;
        try {
            String[] centre = p.get("sll").split(","), span = p.get("sspn").split(",");
            List<Object> results = new ArrayList<Object>();
            for (String[] row : rows("offices.txt")) {
                boolean asked = false;
                for (String word : p.get("q").toLowerCase().split("\\s+")) {
                    asked |= !word.equals("or") && (row[0] + " " + row[1]).toLowerCase().contains(word);
                }
                if (asked && inBox(row[2], row[3], centre[0], centre[1], span[0], span[1])) {
                    results.add(Api.map("titleNoFormatting", row[1], "lat", row[2], "lng", row[3],
                            "addressLines", List.of(row[4], row[5] + ", " + row[6]), "city", row[5], "region", row[6],
                            "phoneNumbers", List.of(Api.map("type", "main", "number", row[7]))));
                }
            }
            // The Google AJAX Local Search API returned a page of a few results per request, with
            // a cursor object in responseData for paging. This stub ignores any paging parameters,
            // sends every matching row at once and includes no cursor.
            reply = Api.map("responseData", Api.map("results", results), "responseDetails", null, "responseStatus", 200);
        } catch (RuntimeException e) {
            reply = Api.map("responseData", null, "responseDetails", "invalid request", "responseStatus", 400);
        }
        send(x, 200, "text/javascript; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
    }

    // Google static maps: a plain image of the asked size, a dot at the centre.

    private static void staticMap(HttpExchange x) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        form(x.getRequestURI().getRawQuery(), p);
        try {
            // Only size is read here. The Google Static Maps API draws real map tiles from center,
            // zoom, maptype and markers, doubles the pixel size when scale=2, and can return jpg
            // or gif when format asks for them. This stub ignores all of those parameters, so
            // every request of the same size gets the same PNG.
            String[] size = p.get("size").split("x");
            send(x, 200, "image/png", image(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        } catch (RuntimeException e) {
            send(x, 400, "text/plain", "size=WIDTHxHEIGHT is needed".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] image(int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xD03030));
        g.fillOval(width / 2 - 5, height / 2 - 5, 10, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // JSON: written from maps, lists, strings, numbers, booleans and null; read for form fields that
    // carry JSON text.

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        sb.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static Object parse(String s) {
        return value(s, new int[] {0});
    }

    private static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
                if (s.charAt(at[0]) == (c == '{' ? '}' : ']')) break;
                if (c == '[') {
                    list.add(value(s, at));
                } else {
                    String key = (String) value(s, at);
                    while (s.charAt(at[0]) != ':') at[0]++;
                    at[0]++;
                    map.put(key, value(s, at));
                }
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
                if (s.charAt(at[0]) == ',') at[0]++;
            }
            at[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (char d = s.charAt(at[0]++); d != '"'; d = s.charAt(at[0]++)) {
                if (d == '\\') {
                    d = s.charAt(at[0]++);
                    int i = "bfnrt".indexOf(d);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else if (i >= 0) {
                        d = "\b\f\n\r\t".charAt(i);
                    }
                }
                sb.append(d);
            }
            return sb.toString();
        }
        int start = at[0] - 1;
        while (at[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
    }
}
