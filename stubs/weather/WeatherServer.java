// Stand-in for the weather service's sea-level-pressure lookup that AltitudeDataManager asks
// (GET /common/v1/weather/utils?lat&lon&bizId&timestamp&sign), which can't be had. It answers
// with the sea-level pressure of the nearest point in a readings file (lat,lon,slp_hpa lines),
// in the JSON that AltitudePressureBean reads, after checking the request's signature
// (lower-case hex MD5 of bizId + timestamp + key).
// Start: java -cp target/classes weather.WeatherServer [port=8080] [readings=stubs/weather/readings.csv] [key=YOUR_APP_KEY]
// and run the app with -Dweather.service.url=http://localhost:<port>.
package weather;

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
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WeatherServer {
    public static final String PATH = "/common/v1/weather/utils";

    private WeatherServer() {
    }

    /** Serves the readings on localhost; port 0 takes a free one (see getAddress().getPort()). */
    public static HttpServer start(int port, Path readings, String key) throws IOException {
        List<String[]> points = new ArrayList<>();
        for (String line : Files.readAllLines(readings)) {
            String[] cells = line.trim().split(",");
            if (cells.length == 3 && !cells[0].startsWith("lat")) {
                points.add(cells);
            }
        }
        // The server binds to the loopback address only, so, unlike the remote weather service the
        // app normally calls, it answers only requests made from the same machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> answer(exchange, points, key));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> points, String key) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String body;
        if (!md5(query.get("bizId") + query.get("timestamp") + key).equals(query.get("sign"))) {
            status = 403;
            body = "{\"code\":403,\"msg\":\"bad sign\",\"ui\":0,\"value\":null}";
        } else {
            try {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                String[] nearest = null;
                double best = Double.MAX_VALUE;
                for (String[] point : points) {
                    double d = distance(lat, lon, Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                    if (d < best) {
                        best = d;
                        nearest = point;
                    }
                }
                body = "{\"code\":0,\"msg\":\"success\",\"ui\":0,\"value\":{\"pressure\":\"" + nearest[2] + "\"}}";
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"code\":400,\"msg\":\"bad lat/lon\",\"ui\":0,\"value\":null}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Central angle between two points (haversine), enough to rank them by distance. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path readings = Paths.get(args.length > 1 ? args[1] : "stubs/weather/readings.csv");
        HttpServer server = start(port, readings, args.length > 2 ? args[2] : "YOUR_APP_KEY");
        System.out.println("weather stand-in on http://localhost:" + server.getAddress().getPort() + PATH);
    }
}
