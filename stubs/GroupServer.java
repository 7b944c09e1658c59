/*
 * A stand-in for the group server, which can't be had here. JDK only; it serves the app's two group
 * calls on 127.0.0.1 and keeps its members in memory:
 *   POST /group/requestToJoinGroupByQRCode (groupId, inviterId): makes the caller, named by the
 *     "uid" header, an active member of a group it holds, or answers errorCode 404;
 *   POST /group/get (groupId): the group with the caller's member status (1 active, 0 none).
 * Start: java stubs/GroupServer.java PORT GROUP_ID...
 */
package com.taltevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupServer {

    private static final byte MEMBER_STATUS_ACTIVE = 1;

    /** The held groups' ids, each with the uids of its active members. */
    private final Map<Long, Set<String>> members = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        long[] groupIds = new long[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            groupIds[i - 1] = Long.parseLong(args[i]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), groupIds);
        System.out.println("group server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving on the port (0 for a free one) with the groups of these ids. */
    public static HttpServer start(int port, long... groupIds) throws IOException {
        GroupServer groups = new GroupServer();
        for (long groupId : groupIds) {
            groups.members.put(groupId, ConcurrentHashMap.newKeySet());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/group/requestToJoinGroupByQRCode", exchange -> groups.join(exchange));
        server.createContext("/group/get", exchange -> groups.get(exchange));
        server.start();
        return server;
    }

    private void join(HttpExchange exchange) throws IOException {
        Set<String> groupMembers = members.get(Long.valueOf(readForm(exchange).get("groupId")));
        if (groupMembers == null) {
            answer(exchange, "{\"errorCode\":404,\"errorDescription\":\"no such group\"}");
            return;
        }
        groupMembers.add(caller(exchange));
        answer(exchange, "{\"errorCode\":200,\"response\":\"OK\"}");
    }

    private void get(HttpExchange exchange) throws IOException {
        long groupId = Long.parseLong(readForm(exchange).get("groupId"));
        Set<String> groupMembers = members.get(groupId);
        if (groupMembers == null) {
            answer(exchange, "{\"errorCode\":404,\"errorDescription\":\"no such group\"}");
            return;
        }
        int memberStatus = groupMembers.contains(caller(exchange)) ? MEMBER_STATUS_ACTIVE : 0;
        answer(exchange, "{\"errorCode\":200,\"response\":{\"id\":" + groupId + ",\"memberStatus\":" + memberStatus + "}}");
    }

    private static String caller(HttpExchange exchange) {
        String uid = exchange.getRequestHeaders().getFirst("uid");
        return uid == null ? "" : uid;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
