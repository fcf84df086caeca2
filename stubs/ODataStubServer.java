/*
 * Serves a JSON file's entity sets over loopback HTTP as OData v4 JSON. The root path lists the
 * sets, and a set path returns up to page-size entities with a next link. A Basic credential is
 * required when a user is given.
 */
package com.elverel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not part of the server: a small OData v4 JSON service on loopback for runs and tests,
 * since no OData service is on these machines. It serves the service document and the entity sets
 * of a JSON data file ({"SetName": [entity, ...], ...}), a page of page-size entities at a time
 * with $top/$skip and @odata.nextLink, and asks for Basic auth when started with a user.
 *
 * Run: java stubs/ODataStubServer.java DATA_FILE PORT [PAGE_SIZE [USER PASSWORD]]
 */
public class ODataStubServer {

    private final Map<String, List<String>> m_entitySets;
    private final int m_pageSize;
    private final String m_authorization;

    private ODataStubServer(Map<String, List<String>> entitySets, int pageSize, String user, String password) {
        m_entitySets = entitySets;
        m_pageSize = pageSize;
        m_authorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static HttpServer start(Path data, int port, int pageSize, String user, String password)
            throws IOException {
        ODataStubServer service = new ODataStubServer(readEntitySets(Files.readString(data)), pageSize, user,
                password);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int pageSize = args.length > 2 ? Integer.parseInt(args[2]) : 2;
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), pageSize,
                args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : "");
        System.out.println("OData stand-in serving on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (m_authorization != null
                    && !m_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"odata\"");
                send(exchange, 401, "{\"error\":{\"code\":\"401\",\"message\":\"Unauthorized\"}}");
                return;
            }
            String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            // /$metadata gets 404 here unless a set has that name, while an OData v4 service
            // answers it with its metadata document.
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.isEmpty()) {
                StringBuilder sets = new StringBuilder();
                for (String set : m_entitySets.keySet()) {
                    sets.append(sets.length() == 0 ? "" : ",").append("{\"name\":\"").append(set)
                            .append("\",\"kind\":\"EntitySet\",\"url\":\"").append(set).append("\"}");
                }
                send(exchange, 200, "{\"@odata.context\":\"" + root + "$metadata\",\"value\":[" + sets + "]}");
                return;
            }
            List<String> entities = m_entitySets.get(name);
            if (entities == null) {
                send(exchange, 404, "{\"error\":{\"code\":\"404\",\"message\":\"No entity set " + name + "\"}}");
                return;
            }
            // Only $skip and $top are read; other options such as $filter or $select are ignored,
            // whereas an OData service applies those it supports.
            Map<String, String> options = options(exchange.getRequestURI().getRawQuery());
            int skip = Integer.parseInt(options.getOrDefault("$skip", "0"));
            int top = Integer.parseInt(options.getOrDefault("$top", Integer.toString(Integer.MAX_VALUE)));
            int end = (int) Math.min(entities.size(), Math.min((long) skip + top, (long) skip + m_pageSize));
            StringBuilder body = new StringBuilder("{\"@odata.context\":\"" + root + "$metadata#" + name
                    + "\",\"value\":[" + String.join(",", entities.subList(Math.min(skip, end), end)) + "]");
            if (end < entities.size() && end < (long) skip + top) {
                body.append(",\"@odata.nextLink\":\"").append(root).append(name).append("?$skip=").append(end);
                if (options.containsKey("$top")) {
                    body.append("&$top=").append(top - (end - skip));
                }
                body.append('"');
            }
            send(exchange, 200, body.append('}').toString());
        }
    }

    private static Map<String, String> options(String query) {
        Map<String, String> options = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
                options.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return options;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("OData-Version", "4.0");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Splits the data file's top-level object into each set's entities, kept as raw JSON text:
     * a scan that follows strings and nesting depth, so entities are served as written.
     */
    static Map<String, List<String>> readEntitySets(String json) {
        Map<String, List<String>> sets = new LinkedHashMap<>();
        List<String> entities = null;
        String key = null;
        int depth = 0;
        int start = -1;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int close = i + 1;
                while (json.charAt(close) != '"') {
                    close += json.charAt(close) == '\\' ? 2 : 1;
                }
                if (depth == 1) {
                    key = json.substring(i + 1, close);
                }
                i = close;
            } else if (c == '{' || c == '[') {
                depth++;
                if (depth == 2) {
                    entities = new ArrayList<>();
                    sets.put(key, entities);
                } else if (depth == 3) {
                    start = i;
                }
            } else if (c == '}' || c == ']') {
                if (depth == 3) {
                    entities.add(json.substring(start, i + 1));
                }
                depth--;
            }
        }
        return sets;
    }
}
