package com.zentalio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AppsBuilder server (outside code that can't be had here): a JDK HttpServer on
 * this machine keeping its state in memory. The app owner's data, a promo per app and users per
 * app with their passwords, is set through setPromo and addUser.
 */
public class AppsBuilderServer implements HttpHandler {

    public static final int PORT = 8642;
    /** "app/username" to password. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> promos = new ConcurrentHashMap<>();
    /** "app/token" to the Facebook user made for it. */
    public final Map<String, String> facebookUsers = new ConcurrentHashMap<>();
    /** Device id to AppsBuilder id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** AppsBuilder id to "app/username". */
    public final Map<String, String> logins = new ConcurrentHashMap<>();
    public final List<String> mailingList = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> serviceEvents = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppsBuilderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this);
        server.start();
    }

    public void setPromo(int app, String html) {
        promos.put(String.valueOf(app), html);
    }

    public void addUser(int app, String username, String password) {
        passwords.put(app + "/" + username, password);
    }

    public void close() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String app = path.length > 2 ? path[2] : "";
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }

        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            switch (path.length > 1 ? path[1] : "") {
                case "promo_popup":
                    answer.put("message", promos.getOrDefault(app, ""));
                    break;
                case "facebook_register":
                    String user = facebookUsers.computeIfAbsent(app + "/" + form.get("token"), k -> "fb-" + UUID.randomUUID());
                    answer.put("user_profile", new JSONObject().put("id", user));
                    break;
                case "mailing_list_register":
                    mailingList.add(form.get("email"));
                    break;
                case "register_device":
                    answer.put("appsbuilderid", devices.computeIfAbsent(String.valueOf(form.get("device_id")), k -> UUID.randomUUID().toString()));
                    break;
                case "service_event":
                    serviceEvents.add(form);
                    break;
                case "login":
                    String username = app + "/" + form.get("username");
                    if (form.get("password") != null && form.get("password").equals(passwords.get(username))) {
                        logins.put(form.get("appsbuilderid"), username);
                        answer.put("user_profile", new JSONObject().put("username", form.get("username")));
                    } else {
                        status = 403;
                        answer.put("error", "wrong username or password");
                    }
                    break;
                case "logout":
                    answer.put("logged_out", logins.remove(form.get("appsbuilderid")) != null);
                    break;
                default:
                    status = 404;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
