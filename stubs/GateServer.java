/*
 * Serves the three calls from an in-memory device list and token set. main reads the data file,
 * skipping its header line, and then registers one handler per path. devices and command first
 * pass authorized, which answers 401 itself, and pair and command read their fields through form.
 * Tokens live only in memory, so after a restart every earlier token is refused.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the gate server, which commands the gate devices and is not to be had here. It
 * serves the three calls the watch makes, on 127.0.0.1, with the JDK alone:
 * POST /paircommand (pcode: six digits) answers a new token, confirmed at once where the real
 * server waits for the wearer; GET /getpis (Bearer token) answers the account's devices, read from
 * a tab-separated data file; POST /generatecommand (Bearer token, pi, gate) prints the command it
 * would send to that device. Anything else is refused.
 *
 * Run: java stubs/GateServer.java PORT stubs/gates.tsv
 */
public class GateServer {

    private static final Set<String> tokens = new HashSet<>();
    // Each data row: name, gate1..gate4, latitude, longitude, wear_visible.
    private static final List<String[]> devices = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[1]));
        for (String line : lines.subList(1, lines.size())) devices.add(line.split("\t", -1));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/paircommand", GateServer::pair);
        server.createContext("/getpis", GateServer::devices);
        server.createContext("/generatecommand", GateServer::command);
        server.start();
        System.out.println("gate server stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void pair(HttpExchange ex) throws IOException {
        String pcode = form(ex).getOrDefault("pcode", "");
        if (!pcode.matches("\\d{6}")) {
            answer(ex, 400, "bad pairing code");
            return;
        }
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.add(token.toString());
        System.out.println("paired a watch with code " + pcode);
        answer(ex, 200, token.toString());
    }

    private static void devices(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        StringBuilder json = new StringBuilder("[");
        for (String[] f : devices) {
            if (json.length() > 1) json.append(',');
            json.append("{\"name\":").append(quote(f[0]));
            for (int k = 1; k < 5; k++) json.append(",\"gate").append(k).append("\":").append(quote(f[k]));
            json.append(",\"latitude\":").append(Double.parseDouble(f[5]))
                    .append(",\"longitude\":").append(Double.parseDouble(f[6]))
                    .append(",\"wear_visible\":").append(Boolean.parseBoolean(f[7])).append('}');
        }
        answer(ex, 200, json.append(']').toString());
    }

    private static void command(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        Map<String, String> form = form(ex);
        String pi = form.getOrDefault("pi", ""), gate = form.getOrDefault("gate", "");
        for (String[] f : devices) {
            if (f[0].equals(pi) && gate.matches("[1-4]") && !f[Integer.parseInt(gate)].isEmpty()) {
                System.out.println("command to " + pi + ": open gate " + gate + " (" + f[Integer.parseInt(gate)] + ")");
                answer(ex, 200, "ok");
                return;
            }
        }
        answer(ex, 400, "no such gate");
    }

    private static boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))) return true;
        answer(ex, 401, "unknown token");
        return false;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
