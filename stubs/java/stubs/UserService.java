/*
 * STAND-IN for a directory's REST user service (<base>/people/), which can't be had here; the tests
 * of oracle.idm.mobile.ids.OMUserManager run it on 127.0.0.1. Users are held in memory, keyed by
 * their "uid"; a request without the service's access token is refused (401).
 *   GET    /people/?searchparam.<attr>=<value>&searchFilter=SimpleAND|SimpleOR&attrsToFetch=a,b&pagePos=&pageSize=
 *   GET    /people/<uid>?attrsToFetch=a,b&prefetch=manager
 *   PUT    /people/<uid>   (telephone, mobile, mail, postaladdress)
 *   DELETE /people/<uid>
 *   POST   /people/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService implements HttpHandler {
    private static final String PEOPLE = "/people/";
    private final HttpServer server;
    private final String token;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** The method, path and query of the last request received, as sent. */
    public volatile String lastRequest;

    public UserService(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PEOPLE, this);
        server.start();
    }

    public URL getBaseUrl() throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nv = pair.split("=", 2);
            params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length < 2 ? "" : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        String uid = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(PEOPLE.length()), StandardCharsets.UTF_8);
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, null);
                return;
            }
            JSONObject user = users.get(uid);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (exchange.getRequestMethod()) {
            case "GET":
                if (uid.isEmpty())
                    reply(exchange, 200, new JSONObject().put("elements", search(params)));
                else if (user == null)
                    reply(exchange, 404, null);
                else {
                    JSONObject found = project(user, params.get("attrsToFetch"));
                    if ("manager".equals(params.get("prefetch")) && users.containsKey(user.optString("manager")))
                        found.put("manager", users.get(user.getString("manager")));
                    reply(exchange, 200, found);
                }
                break;
            case "PUT":
                if (user == null) {
                    reply(exchange, 404, null);
                    break;
                }
                JSONObject changes = new JSONObject(body);
                for (String attribute : new String[] { "telephone", "mobile", "mail", "postaladdress" }) {
                    if (changes.has(attribute))
                        user.put(attribute, changes.getString(attribute));
                }
                reply(exchange, 200, user);
                break;
            case "DELETE":
                reply(exchange, users.remove(uid) == null ? 404 : 204, null);
                break;
            case "POST":
                JSONObject created = new JSONObject(body);
                if (!uid.isEmpty() || !created.has("uid") || users.containsKey(created.getString("uid"))) {
                    reply(exchange, 409, null);
                    break;
                }
                users.put(created.getString("uid"), created);
                reply(exchange, 201, created);
                break;
            default:
                reply(exchange, 405, null);
            }
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }

    private JSONArray search(Map<String, String> params) throws JSONException {
        Map<String, String> conditions = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("searchparam."))
                conditions.put(param.getKey().substring("searchparam.".length()), param.getValue());
        }
        boolean any = "SimpleOR".equals(params.get("searchFilter"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject user : users.values()) {
            int matches = 0;
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                if (condition.getValue().equals(user.optString(condition.getKey(), null)))
                    matches++;
            }
            if (conditions.isEmpty() || (any ? matches > 0 : matches == conditions.size()))
                found.add(project(user, params.get("attrsToFetch")));
        }
        int size = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : found.size();
        int from = params.containsKey("pagePos") ? (Integer.parseInt(params.get("pagePos")) - 1) * size : 0;
        return new JSONArray(found.subList(Math.min(Math.max(from, 0), found.size()), Math.min(Math.max(from, 0) + size, found.size())));
    }

    /** The user's uid and the listed attributes; all of them without a list. */
    private static JSONObject project(JSONObject user, String attrsToFetch) throws JSONException {
        if (attrsToFetch == null)
            return new JSONObject(user.toString());
        List<String> wanted = Arrays.asList(attrsToFetch.split(","));
        JSONObject projected = new JSONObject().put("uid", user.getString("uid"));
        for (Iterator<String> names = user.keys(); names.hasNext(); ) {
            String name = names.next();
            if (wanted.contains(name))
                projected.put(name, user.get(name));
        }
        return projected;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
