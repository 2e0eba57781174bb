/*
 * Stands in for the app's own sync server, which GliderunServerManagerService reaches at the
 * preferences gliderun_server_address : gliderun_server_port (the API) and
 * gliderun_server_auth_port (the sign-in), and which is not available here. Written from the
 * app's calls (net/gliderunserver: GliderunServerApi, ServerRequest and the @Key form classes),
 * it keeps in memory what it is given. It listens on 127.0.0.1 on the two ports its starter
 * chooses (0: any free port). Single-user, it answers /me as "singleuser" and asks no sign-in;
 * multi-user, its API accepts only a bearer token given by its sign-in, which is a plain
 * stand-in: the authorization page redirects at once with a code, and the token URL answers a
 * token for that code.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * answer serves both listeners, its flag telling sign-in routes from API routes, and does all its
 * work under the object's lock, so the code and token maps, the resources and the shared id
 * counter change one request at a time. API calls go to /api/v1/<name>[/<id>]: POST, GET and PUT
 * look the name up in COLLECTIONS, while DELETE and <collection>_summary use the collection name
 * itself, so sessions_extended writes what sessions deletes. Each POST or PUT body needs a numeric
 * businessVersion, or the call fails with 400. start must run before apiPort, authPort or stop.
 */
public final class GliderunServer {
    /** The one user that the sign-in stand-in signs in. */
    public static final String USER = "user";

    static final int PAGE_SIZE = 20;

    /** Path names of POST/GET/PUT → the collection they keep their resources in. */
    private static final Map<String, String> COLLECTIONS = new HashMap<>();

    static {
        COLLECTIONS.put("nutritions", "nutritions");
        COLLECTIONS.put("body_metrics", "body_metrics");
        COLLECTIONS.put("equipments", "equipments");
        COLLECTIONS.put("sessions_extended", "sessions");
        COLLECTIONS.put("periods_extended", "periods");
    }

    private final boolean singleUser;
    /** Collection (also the DELETE path and, with "_summary", the summary path) → id → resource. */
    private final Map<String, Map<String, JsonObject>> resources = new HashMap<>();
    private JsonObject profile = new JsonObject();
    /** Codes given by the authorization page, with the redirect they were given for. */
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private int lastId;
    private HttpServer api;
    private HttpServer auth;

    public GliderunServer(boolean singleUser) {
        this.singleUser = singleUser;
        for (String collection : COLLECTIONS.values()) {
            resources.put(collection, new LinkedHashMap<String, JsonObject>());
        }
        profile.addProperty("businessVersion", 0L);
    }

    public void start(int apiPort, int authPort) throws IOException {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        api.createContext("/", exchange -> answer(exchange, false));
        auth = HttpServer.create(new InetSocketAddress("127.0.0.1", authPort), 0);
        auth.createContext("/", exchange -> answer(exchange, true));
        api.start();
        auth.start();
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int authPort() {
        return auth.getAddress().getPort();
    }

    public void stop() {
        api.stop(0);
        auth.stop(0);
    }

    private void answer(HttpExchange exchange, boolean signIn) throws IOException {
        int status;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = FitnessSyncerServer.form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (signIn && "GET".equals(method) && "/uaa/oauth/authorize".equals(path)) {
                    String redirect = query.get("redirect_uri");
                    if (redirect == null || !"code".equals(query.get("response_type"))) {
                        status = 400;
                        body = error("invalid_request");
                    } else {
                        String code = UUID.randomUUID().toString();
                        codes.put(code, redirect);
                        String state = query.get("state");
                        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                                + (state != null ? "&state=" + state : ""));
                        status = 302;
                        body = "";
                    }
                } else if (signIn && "POST".equals(method) && "/uaa/oauth/token".equals(path)) {
                    Map<String, String> params = FitnessSyncerServer.form(new String(read(exchange), StandardCharsets.UTF_8));
                    String redirect = codes.remove(String.valueOf(params.get("code")));
                    if (!"authorization_code".equals(params.get("grant_type")) || redirect == null
                            || (params.get("redirect_uri") != null && !redirect.equals(params.get("redirect_uri")))) {
                        status = 400;
                        body = error("invalid_grant");
                    } else {
                        String token = UUID.randomUUID().toString();
                        tokens.add(token);
                        JsonObject reply = new JsonObject();
                        reply.addProperty("access_token", token);
                        reply.addProperty("token_type", "bearer");
                        reply.addProperty("expires_in", 3600);
                        reply.addProperty("scope", "read write openid");
                        status = 200;
                        body = reply.toString();
                    }
                } else if (signIn) {
                    status = 404;
                    body = error("not_found");
                } else if (!singleUser && !tokens.contains(bearer(exchange))) {
                    status = 401;
                    body = error("unauthorized");
                } else if ("GET".equals(method) && "/me".equals(path)) {
                    JsonObject me = new JsonObject();
                    me.addProperty("name", singleUser ? "singleuser" : USER);
                    status = 200;
                    body = me.toString();
                } else if (path.startsWith("/api/v1/")) {
                    String[] parts = path.substring("/api/v1/".length()).split("/", 2);
                    String id = parts.length > 1 ? parts[1] : null;
                    JsonObject reply = resource(method, parts[0], id, query, exchange);
                    status = reply != null ? ("POST".equals(method) ? 201 : 200) : 404;
                    body = reply != null ? reply.toString() : error("not_found");
                } else {
                    status = 404;
                    body = error("not_found");
                }
            }
        } catch (RuntimeException e) {
            // a body that is no JSON object, or a value of the wrong type
            status = 400;
            body = error("bad_request");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply to one API call, or null where nothing answers to it. */
    private JsonObject resource(String method, String name, String id, Map<String, String> query, HttpExchange exchange) throws IOException {
        if ("profile".equals(name) && id == null) {
            if ("GET".equals(method)) {
                return profile;
            }
            if ("PUT".equals(method)) {
                profile = object(exchange);
                profile.get("businessVersion").getAsLong();
                return new JsonObject();
            }
            return null;
        }
        if (name.endsWith("_summary") && id == null && "GET".equals(method)) {
            Map<String, JsonObject> collection = resources.get(name.substring(0, name.length() - "_summary".length()));
            return collection != null ? page(collection, Integer.parseInt(query.getOrDefault("page", "0"))) : null;
        }
        if ("DELETE".equals(method)) {
            Map<String, JsonObject> collection = resources.get(name);
            return collection != null && id != null && collection.remove(id) != null ? new JsonObject() : null;
        }
        Map<String, JsonObject> collection = resources.get(COLLECTIONS.get(name));
        if (collection == null) {
            return null;
        }
        if ("POST".equals(method) && id == null) {
            JsonObject created = object(exchange);
            created.get("businessVersion").getAsLong();
            String newId = String.valueOf(++lastId);
            created.addProperty("id", newId);
            collection.put(newId, created);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", newId);
            return reply;
        }
        if ("GET".equals(method) && id != null) {
            return collection.get(id);
        }
        if ("PUT".equals(method) && id != null && collection.containsKey(id)) {
            JsonObject updated = object(exchange);
            updated.get("businessVersion").getAsLong();
            updated.addProperty("id", id);
            collection.put(id, updated);
            return new JsonObject();
        }
        return null;
    }

    private static JsonObject page(Map<String, JsonObject> collection, int number) {
        List<JsonObject> all = new ArrayList<>(collection.values());
        JsonArray content = new JsonArray();
        for (int i = number * PAGE_SIZE; i >= 0 && i < Math.min(all.size(), (number + 1) * PAGE_SIZE); i++) {
            JsonObject summary = new JsonObject();
            summary.add("id", all.get(i).get("id"));
            summary.add("businessVersion", all.get(i).get("businessVersion"));
            content.add(summary);
        }
        JsonObject page = new JsonObject();
        page.add("content", content);
        page.addProperty("totalPages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page.addProperty("number", number);
        page.addProperty("size", PAGE_SIZE);
        page.addProperty("totalElements", all.size());
        return page;
    }

    private String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : null;
    }

    private static JsonObject object(HttpExchange exchange) throws IOException {
        JsonElement json = new JsonParser().parse(new String(read(exchange), StandardCharsets.UTF_8));
        return json.getAsJsonObject();
    }

    /** The request body, unpacked when it comes gzip-encoded. */
    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String error(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("error_description", error.replace('_', ' '));
        return reply.toString();
    }
}
