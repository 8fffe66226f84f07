/*
 * Stand-in for the provider's sign-in and billing API and its update server (test class path only,
 * never in the app). One HTTP server on 127.0.0.1 at an ephemeral port answers what ApiClient,
 * ControllerTask, BackgroundTask, TunnelManager and LogoutTask call under /api/v1/, from the data
 * files in stubs/data: accounts.json (the accounts, every one unpaid) and relays.json (the relay
 * list). Tokens and devices are kept in memory. Under /download/ it serves the update manifest and
 * the package file from stubs/data/download. It never answers an account as paid: only test code
 * may set an Account's active and expiresAt. Errors come as {"error":{"message":...}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn {
    public static final Path DATA = Path.of(System.getProperty("basedir", "."), "stubs", "data").toAbsolutePath().normalize();
    public static final String MANIFEST_PATH = "/download/latest-android.json";
    public static final String APK_PATH = "/download/sampleapp-android.apk";

    public static final class Account {
        public final String number;
        public volatile boolean active;
        public volatile String expiresAt;
        /** Devices registered on this account, by id. */
        public final Map<String, Device> devices = new ConcurrentHashMap<>();

        Account(String number, String expiresAt) {
            this.number = number;
            this.expiresAt = expiresAt;
        }
    }

    public static final class Device {
        public final String id;
        public volatile String publicKey;
        public final String ipv4;
        public final String ipv6;

        Device(String id, String publicKey, String ipv4, String ipv6) {
            this.id = id;
            this.publicKey = publicKey;
            this.ipv4 = ipv4;
            this.ipv6 = ipv6;
        }
    }

    /** Accounts from accounts.json by account number, all unpaid. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Issued access tokens and their accounts; a test may clear it to make tokens expire. */
    public final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextHost = new AtomicInteger(2);
    private HttpServer server;
    public String baseUrl;

    /** Loads the accounts, starts serving and returns the base URL, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException, JSONException {
        JSONArray list = new JSONArray(Files.readString(DATA.resolve("accounts.json")));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            String expiresAt = o.getString("expires_at");
            if (Instant.parse(expiresAt).isAfter(Instant.now())) {
                throw new IllegalStateException("accounts.json: stand-in accounts are unpaid, expires_at must be past");
            }
            accounts.put(o.getString("account_number"), new Account(o.getString("account_number"), expiresAt));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/", this::api);
        server.createContext("/download/", this::download);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    /** Points the app's settings at this server; the key-exchange gateway at this machine. */
    public void setProperties() {
        System.setProperty("dordeno.api", baseUrl);
        System.setProperty("dordeno.update.manifest", baseUrl + MANIFEST_PATH);
        System.setProperty("dordeno.update.apk", baseUrl + APK_PATH);
        System.setProperty("dordeno.gateway", "127.0.0.1");
    }

    public void stop() {
        server.stop(0);
    }

    void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (method.equals("POST") && path.equals("/api/v1/auth")) {
                Account account = accounts.get(new JSONObject(body).optString("account_number"));
                if (account == null) {
                    error(ex, 404, "Unknown account number.");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                send(ex, 200, new JSONObject().put("access_token", token).toString());
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Account account = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (account == null) {
                error(ex, 401, "Invalid or expired access token.");
                return;
            }
            String deviceId = path.startsWith("/api/v1/devices/") ? path.substring("/api/v1/devices/".length()) : null;
            if (method.equals("GET") && path.equals("/api/v1/me")) {
                JSONArray devices = new JSONArray();
                for (Device d : account.devices.values()) {
                    devices.put(new JSONObject().put("id", d.id).put("public_key", d.publicKey));
                }
                send(ex, 200, new JSONObject().put("expires_at", account.expiresAt).put("active", account.active)
                        .put("devices", devices).toString());
            } else if (method.equals("GET") && path.equals("/api/v1/relays")) {
                if (!account.active) {
                    error(ex, 402, "No time left on this account.");
                    return;
                }
                send(ex, 200, Files.readString(DATA.resolve("relays.json")));
            } else if (method.equals("POST") && path.equals("/api/v1/devices")) {
                if (!account.active) {
                    error(ex, 402, "No time left on this account.");
                    return;
                }
                String key = publicKey(body);
                if (key == null) {
                    error(ex, 400, "Invalid public key.");
                    return;
                }
                int host = nextHost.getAndIncrement();
                Device d = new Device(UUID.randomUUID().toString(), key, "10.66." + (host >> 8) + "." + (host & 255) + "/32",
                        "fc00:bbbb::" + Integer.toHexString(host) + "/128");
                account.devices.put(d.id, d);
                send(ex, 201, device(d));
            } else if (method.equals("PUT") && deviceId != null) {
                Device d = account.devices.get(deviceId);
                String key = publicKey(body);
                if (d == null) {
                    error(ex, 404, "Device not found.");
                } else if (key == null) {
                    error(ex, 400, "Invalid public key.");
                } else {
                    d.publicKey = key;
                    send(ex, 200, device(d));
                }
            } else if (method.equals("DELETE") && deviceId != null) {
                if (account.devices.remove(deviceId) == null) {
                    error(ex, 404, "Device not found.");
                } else {
                    send(ex, 204, null);
                }
            } else {
                error(ex, 404, "Not found.");
            }
        } catch (JSONException e) {
            error(ex, 400, "Malformed request.");
        }
    }

    /** The body's public_key when it is a base64 WireGuard key (32 bytes), else null. */
    static String publicKey(String body) throws JSONException {
        String key = new JSONObject(body).optString("public_key");
        try {
            return Base64.getDecoder().decode(key).length == 32 ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String device(Device d) throws JSONException {
        return new JSONObject().put("id", d.id).put("public_key", d.publicKey).put("ipv4_address", d.ipv4)
                .put("ipv6_address", d.ipv6).toString();
    }

    void download(HttpExchange ex) throws IOException {
        Path file = DATA.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!ex.getRequestMethod().equals("GET") || !file.startsWith(DATA.resolve("download")) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ?
                "application/json" : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void error(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}");
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
