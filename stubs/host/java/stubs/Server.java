/*
 * Stand-in for the app's account and bike server (not app code; tests and the start only). The
 * server at ServerApiConstans.BaseLink can't be had here, so this small HTTPS server, on
 * 127.0.0.1 port 443 with the certificate in stubs/server.p12, answers in its place; stubs/hosts
 * points the code's host names at it. It keeps users and bikes in memory and answers from what it
 * was sent: requests carry their JSON as the form field "payload" and HTTP Basic credentials. For
 * the dashboard's weather it also answers the weather service's city search and current
 * conditions, from conditions it holds, over plain HTTP on port 80 as that service is called.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    private static final Pattern BIKES = Pattern.compile("/user/([^/]+)/bikes");
    private static final Pattern BIKE = Pattern.compile("/user/([^/]+)/bike/([^/]+)(/user-data|/log)?");
    private static final Pattern CONDITIONS = Pattern.compile("/currentconditions/v1/([^/]+)\\.json");

    private final HttpServer http;
    private final HttpsServer https;
    private final SecureRandom random = new SecureRandom();
    /** Users by id: id, email, name and password. */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Each user's bikes by bike id. */
    private final Map<String, Map<String, JSONObject>> bikes = new HashMap<>();
    private final Map<String, String> cityKeys = new HashMap<>();
    private final Map<String, JSONObject> conditions = new HashMap<>();
    private final List<JSONObject> stored = new ArrayList<>();
    /** Each request as "METHOD path caller-email payload". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private Server(HttpServer http, HttpsServer https) {
        this.http = http;
        this.https = https;
    }

    public static Server start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        try {
            // stubs/server.p12 holds this server's key and certificate for api-dev.example; surefire
            // hands the same file to the JVM as its trust store
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        final Server server = new Server(http, https);
        http.createContext("/locations/", exchange -> server.handle(exchange));        // the weather service
        http.createContext("/currentconditions/", exchange -> server.handle(exchange));
        https.createContext("/", exchange -> server.handle(exchange));
        http.start();
        https.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The current conditions the weather service reports for a city. */
    public synchronized void setWeather(String city, String text, int icon) {
        try {
            conditions.put(key(city), new JSONObject().put("WeatherText", text).put("WeatherIcon", icon));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What the server holds for a user's bike, or null. */
    public synchronized JSONObject bike(String userId, String bikeId) {
        Map<String, JSONObject> own = bikes.get(userId);
        return own == null ? null : own.get(bikeId);
    }

    /** The user with this email, or null. */
    public synchronized JSONObject user(String email) {
        for (JSONObject user : users.values()) {
            if (user.optString("email").equals(email)) {
                return user;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        try {
            JSONObject payload = payload(exchange.getRequestBody());
            JSONObject caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
            requests.add(method + " " + path + " " + (caller == null ? "-" : caller.getString("email")) + " " + payload);
            Matcher bikes = BIKES.matcher(path), bike = BIKE.matcher(path), weather = CONDITIONS.matcher(path);
            if (path.equals("/ping") || path.equals("/ping/db")) {
                respond(exchange, 200, new JSONObject().put("status", "ok"));
            } else if (path.equals("/user") && method.equals("POST")) {
                signUp(exchange, payload);
            } else if (path.equals("/user/reset-password") && method.equals("POST")) {
                boolean known = user(payload.optString("email")) != null;
                respond(exchange, known ? 200 : 404, message(known ? "reset mail sent" : "unknown email"));
            } else if (path.startsWith("/locations/v1/search")) {
                // Only the q field of the query is read, and any other parameter is ignored. Every
                // search finds exactly one city: a new name gets a random key from 300000 to
                // 399999, which key() keeps so later searches and setWeather agree. The answer
                // holds just Key and LocalizedName, whereas the weather service can answer several
                // places with more fields each, or an empty array for a name it does not know.
                String city = query(exchange.getRequestURI().getRawQuery(), "q");
                respond(exchange, 200, new JSONArray().put(new JSONObject().put("Key", key(city)).put("LocalizedName", city)));
            } else if (weather.matches()) {
                // The conditions hold only the WeatherText and WeatherIcon given to setWeather,
                // with none of the service's other fields such as temperature or observation time.
                // A key with no conditions set still answers 200 with an empty array.
                JSONObject now = conditions.get(weather.group(1));
                respond(exchange, 200, now == null ? new JSONArray() : new JSONArray().put(now));
            } else if (caller == null) {
                respond(exchange, 401, message("wrong email or password"));
            } else if (path.equals("/user")) {
                if (method.equals("PUT")) {
                    caller.put("name", payload.optString("name", caller.getString("name")));
                }
                respond(exchange, 200, profile(caller));
            } else if (bikes.matches() || bike.matches()) {
                String userId = bikes.matches() ? bikes.group(1) : bike.group(1);
                if (!userId.equals(caller.getString("id"))) {
                    respond(exchange, 403, message("not your account"));
                } else if (bikes.matches()) {
                    respond(exchange, 200, new JSONArray(own(userId).values()));
                } else {
                    bike(exchange, method, own(userId), bike.group(2), bike.group(3), payload);
                }
            } else if (path.equals("/analytics") || path.equals("/apn_token") || path.equals("/gcm_reg_id")
                    || path.equals("/log")) {
                stored.add(payload.put("path", path).put("user", caller.getString("id")));
                respond(exchange, method.equals("POST") ? 201 : 200, message("stored"));
            } else {
                respond(exchange, 404, message("no such endpoint"));
            }
        } catch (JSONException e) {
            respond(exchange, 400, "{\"message\":\"" + e.getMessage().replace('"', '\'') + "\"}");
        }
    }

    private void signUp(HttpExchange exchange, JSONObject payload) throws IOException, JSONException {
        String email = payload.optString("email"), password = payload.optString("password"), name = payload.optString("name");
        if (email.isEmpty() || password.isEmpty() || name.isEmpty()) {
            respond(exchange, 400, message("email, password and name are needed"));
        } else if (user(email) != null) {
            respond(exchange, 400, message("email already taken"));
        } else {
            String id = newId();
            JSONObject user = new JSONObject().put("id", id).put("email", email).put("name", name).put("password", password);
            users.put(id, user);
            respond(exchange, 201, profile(user));
        }
    }

    private void bike(HttpExchange exchange, String method, Map<String, JSONObject> own, String bikeId,
                      String part, JSONObject payload) throws IOException, JSONException {
        JSONObject record = own.get(bikeId);
        if (method.equals("PUT") && part == null) {
            if (record == null) {
                record = new JSONObject().put("id", bikeId);
                own.put(bikeId, record);
            }
            for (java.util.Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                record.put(key, payload.get(key));
            }
            respond(exchange, 200, record);
        } else if (record == null) {
            respond(exchange, 404, message("unknown bike"));
        } else if (method.equals("DELETE") && part == null) {
            own.remove(bikeId);
            respond(exchange, 200, message("removed"));
        } else if (method.equals("POST") && part != null) {
            String list = part.equals("/log") ? "logs" : "userData";
            JSONArray entries = payload.optJSONArray(list), kept = record.optJSONArray(list);
            if (kept == null) {
                kept = new JSONArray();
                record.put(list, kept);
            }
            for (int i = 0; entries != null && i < entries.length(); i++) {
                kept.put(entries.get(i));
            }
            respond(exchange, 201, record);
        } else {
            respond(exchange, 404, message("no such endpoint"));
        }
    }

    private Map<String, JSONObject> own(String userId) {
        Map<String, JSONObject> own = bikes.get(userId);
        if (own == null) {
            own = new LinkedHashMap<>();
            bikes.put(userId, own);
        }
        return own;
    }

    private JSONObject caller(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        JSONObject user = user(credentials[0]);
        return user != null && credentials.length == 2 && user.getString("password").equals(credentials[1]) ? user : null;
    }

    private String key(String city) {
        String key = cityKeys.get(city);
        if (key == null) {
            key = String.valueOf(300000 + random.nextInt(100000));
            cityKeys.put(city, key);
        }
        return key;
    }

    private String newId() {
        StringBuilder id = new StringBuilder();
        while (id.length() < 5 || users.containsKey(id.toString())) {
            if (id.length() == 5) {
                id.setLength(0);
            }
            id.append((char) ((random.nextBoolean() ? 'a' : 'A') + random.nextInt(26)));
        }
        return id.toString();
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("name", user.getString("name"));
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static JSONObject payload(InputStream body) throws IOException, JSONException {
        String form = new String(readAll(body), StandardCharsets.UTF_8);
        String payload = query(form, "payload");
        return payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
    }

    private static String query(String form, String name) throws IOException {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            if (field[0].equals(name)) {
                return field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "";
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
