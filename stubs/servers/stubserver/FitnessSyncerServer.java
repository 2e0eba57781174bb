/*
 * Stands in for the FitnessSyncer web API (the root that the preference fitnesssyncer_url gives
 * FitnessSyncerManagerService and net/fitnesssyncer/FitnessSyncerClient), which is not reachable
 * here. Written from the app's calls and the @Key names of net/fitnesssyncer/model, it keeps in
 * memory the sources and items it is given. It listens on 127.0.0.1 on the port its starter
 * chooses (0: any free port). Its sign-in is a plain stand-in: oauth/authorize redirects at once
 * with a code, oauth/access_token answers a bearer token for that code, and the API answers only
 * requests that carry such a token.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FitnessSyncerServer {
    private final HttpServer server;
    /** Source id → the source (SourceResponse's keys). */
    private final Map<String, JsonObject> sources = new LinkedHashMap<>();
    /** Source id → item id → the item (ActivityData's, NutritionData's... keys). */
    private final Map<String, Map<String, JsonObject>> items = new HashMap<>();
    /** Codes given by the authorization page → the redirect they were given for. */
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<String> authorizations = new ArrayList<>();

    public FitnessSyncerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The API root, as the preference fitnesssyncer_url takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates a source from its fields and answers its id. */
    public synchronized String addSource(JsonObject source) {
        String id = UUID.randomUUID().toString();
        source.addProperty("id", id);
        sources.put(id, source);
        items.put(id, new LinkedHashMap<String, JsonObject>());
        return id;
    }

    /** Stores an item in a source and answers its id, or null when there is no such source. */
    public synchronized String addItem(String sourceId, JsonObject item) {
        Map<String, JsonObject> held = items.get(sourceId);
        if (held == null) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        item.addProperty("itemId", id);
        held.put(id, item);
        return id;
    }

    public synchronized List<JsonObject> sources() {
        return new ArrayList<>(sources.values());
    }

    /** The items of a source in the order they were stored. */
    public synchronized List<JsonObject> items(String sourceId) {
        return new ArrayList<>(items.get(sourceId).values());
    }

    /** The Authorization header of each API request, in order. */
    public synchronized List<String> authorizations() {
        return new ArrayList<>(authorizations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.equals("oauth/authorize")) {
                authorize(exchange, query);
                return;
            }
            if (path.equals("oauth/access_token")) {
                token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                authorizations.add(authorization);
                if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    error(exchange, 401, "invalid token");
                    return;
                }
            }
            String[] parts = path.split("/");
            String method = exchange.getRequestMethod();
            if (parts.length < 2 || !parts[0].equals("providers") || !parts[1].equals("sources")) {
                error(exchange, 404, "no such resource");
            } else if (parts.length == 2 && method.equals("GET")) {
                JsonObject answer = new JsonObject();
                answer.add("items", array(sources()));
                send(exchange, 200, answer);
            } else if (parts.length == 2 && method.equals("PUT")) {
                send(exchange, 200, id(addSource(body(exchange))));
            } else if (parts.length == 4 && parts[3].equals("items") && method.equals("PUT")) {
                String id = addItem(parts[2], body(exchange));
                if (id == null) {
                    error(exchange, 404, "no such source");
                } else {
                    send(exchange, 200, id(id));
                }
            } else if (parts.length == 4 && parts[3].equals("items") && method.equals("GET")) {
                page(exchange, parts[2], query);
            } else if (parts.length == 5 && parts[3].equals("items")) {
                item(exchange, method, parts[2], URLDecoder.decode(parts[4], "utf-8"));
            } else {
                error(exchange, 404, "no such resource");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e));
        }
    }

    /** Signs in at once: back to the redirect with a new code and the state it was given. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null) {
            error(exchange, 400, "redirect_uri and client_id are needed");
            return;
        }
        String code = UUID.randomUUID().toString();
        synchronized (this) {
            codes.put(code, redirect);
        }
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        if (query.get("state") != null) {
            location += "&state=" + URLEncoder.encode(query.get("state"), "utf-8");
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Exchanges a code, once, for a bearer token; the redirect must be the one it was given for. */
    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String redirect;
        synchronized (this) {
            redirect = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.get("code")) : null;
        }
        if (redirect == null || !redirect.equals(form.get("redirect_uri"))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "invalid_grant");
            send(exchange, 400, answer);
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            tokens.add(token);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        send(exchange, 200, answer);
    }

    /** offset and limit page the items; with summary=true each leaves out its "gps" detail. */
    private void page(HttpExchange exchange, String sourceId, Map<String, String> query) throws IOException {
        List<JsonObject> held;
        synchronized (this) {
            held = items.containsKey(sourceId) ? items(sourceId) : null;
        }
        if (held == null) {
            error(exchange, 404, "no such source");
            return;
        }
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : held.size();
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject item : held.subList(Math.min(offset, held.size()), Math.min(offset + limit, held.size()))) {
            JsonObject copy = item.deepCopy();
            if ("true".equals(query.get("summary"))) {
                copy.remove("gps");
            }
            page.add(copy);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", array(page));
        send(exchange, 200, answer);
    }

    /** GET answers {item}; DELETE removes it and answers its id. An unknown item is a 500. */
    private void item(HttpExchange exchange, String method, String sourceId, String itemId) throws IOException {
        JsonObject item;
        synchronized (this) {
            Map<String, JsonObject> held = items.get(sourceId);
            item = held == null ? null : method.equals("DELETE") ? held.remove(itemId) : held.get(itemId);
        }
        if (item == null) {
            error(exchange, 500, "no such item");
        } else if (method.equals("DELETE")) {
            send(exchange, 200, id(itemId));
        } else {
            JsonObject answer = new JsonObject();
            answer.add("item", item);
            send(exchange, 200, answer);
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject id(String id) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object);
        }
        return array;
    }

    static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "utf-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "utf-8"));
            }
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_description", description);
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
