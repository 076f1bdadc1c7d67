/*
 * A stand-in for the playlist server that the app talks to, which can't be had here. It serves
 * the channels of stubs/channels.tsv (id, name, group, stream URL, programme; tab-separated):
 *   GET /alive/api/m3u?apikey=KEY  the M3U playlist, each URL line pointing at /alive/api/url
 *   GET /alive/api/url?id=ID       play info {"url": "<stream URL>"}
 *   GET /alive/api/epg?id=ID       channel info {"title": "<programme>"}
 * Run it from the project's root: java stubs/PlaylistServer.java KEY [PORT] (port 9999 by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlaylistServer {
    public static void main(String[] args) throws IOException {
        String key = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9999;
        Map<String, String[]> channels = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs", "channels.tsv"))) {
            String[] fields = line.split("\t");
            channels.put(fields[0], fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/alive/api/m3u", exchange -> {
            if (!key.equals(param(exchange, "apikey"))) {
                send(exchange, 403, "Forbidden");
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/alive/api/url?id=";
            StringBuilder playlist = new StringBuilder("#EXTM3U\n");
            for (String[] c : channels.values()) {
                playlist.append("#EXTINF:-1 tvg-id=\"").append(c[0]).append("\" tvg-name=\"").append(c[1])
                        .append("\" group-title=\"").append(c[2]).append("\",").append(c[1]).append('\n')
                        .append(base).append(c[0]).append('\n');
            }
            send(exchange, 200, playlist.toString());
        });
        server.createContext("/alive/api/url", exchange -> answer(exchange, channels, "url", 3));
        server.createContext("/alive/api/epg", exchange -> answer(exchange, channels, "title", 4));
        server.start();
        System.out.println("Playlist server on http://localhost:" + port + " with " + channels.size() + " channels");
    }

    static void answer(HttpExchange exchange, Map<String, String[]> channels, String name, int field) throws IOException {
        String[] channel = channels.get(param(exchange, "id"));
        if (channel == null) {
            send(exchange, 404, "No such channel");
        } else {
            send(exchange, 200, "{\"" + name + "\": \"" + channel[field].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
    }

    static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
