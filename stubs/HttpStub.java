/*
 * A stand-in for the map server and the Browser's web server (not part of the MIDlets): HTTP on
 * 127.0.0.1. Map tiles are drawn from their layer, zoom and x/y; the covered areas come from
 * stubs/data/areas.txt; a route is computed between the two points asked for; other paths are files of
 * stubs/www/; /mail/... goes to MailStub.
 *
 * Map coordinates are spherical Mercator metres; at zoom z the world is 256 * 2^z pixels wide and tile
 * (x, y) is the 128 x 128 pixels from (128 x, 128 y), counted from the equator and Greenwich, east and
 * north.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class HttpStub {
    static final double WORLD = 40075016.0;
    static final double RADIUS = 6378137.0;
    /** The streets of the route grid are this many degrees apart. */
    static final double STREETS = 0.005;
    /** The route's speed in metres a second (30 km/h). */
    static final double SPEED = 30000.0 / 3600.0;
    static final Path DATA = Paths.get("stubs", "data");
    static final Path WWW = Paths.get("stubs", "www");

    public static void start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", HttpStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/mail/")) {
                MailStub.handle(ex);
            } else if (path.equals("/tile")) {
                String layer = q.get("t");
                int z = Integer.parseInt(q.get("z"));
                int x = Integer.parseInt(q.get("x"));
                int y = Integer.parseInt(q.get("y"));
                if (z < 0 || z > 20 || !("Maps".equals(layer) || "Images".equals(layer) || "Jams".equals(layer))) {
                    send(ex, 404, "text/plain", "no such tile".getBytes());
                } else if (layer.equals("Images")) {
                    send(ex, 200, "image/jpeg", jpeg(tile(layer, z, x, y)));
                } else {
                    send(ex, 200, "image/png", png(tile(layer, z, x, y)));
                }
            } else if (path.equals("/areas")) {
                StringBuilder out = new StringBuilder();
                for (String line : Files.readAllLines(DATA.resolve("areas.txt"), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        out.append(line.trim()).append('\n');
                    }
                }
                send(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/route")) {
                String json = route(Double.parseDouble(q.get("x1")), Double.parseDouble(q.get("y1")),
                        Double.parseDouble(q.get("x2")), Double.parseDouble(q.get("y2")));
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = WWW.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
                if (file.startsWith(WWW) && Files.isRegularFile(file)) {
                    send(ex, 200, type(file.toString()), Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", ("not found: " + path).getBytes());
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static String type(String name) {
        name = name.toLowerCase(Locale.ROOT);
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- tiles

    /** The land's height at a point (metres): waves of a few sizes, so that every zoom has coasts. */
    static double height(double mx, double my, double metresPerPixel) {
        double h = 0.3;
        double length = 2000000.0;
        for (int k = 0; k < 9 && length > 8 * metresPerPixel; k++, length /= 3.7) {
            h += Math.sin(mx / length + k * 1.7) * Math.cos(my / length * 1.37 + k * 0.9) / (k + 1.5);
        }
        return h;
    }

    /** Whether a world pixel at that zoom is on a street: every 64 pixels, 3 wide. */
    static boolean street(long gx, long gy) {
        return Math.floorMod(gx, 64) < 3 || Math.floorMod(gy, 64) < 3;
    }

    static BufferedImage tile(String layer, int z, int x, int y) {
        boolean jams = layer.equals("Jams");
        boolean photo = layer.equals("Images");
        BufferedImage image = new BufferedImage(128, 128, jams ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        double mpp = WORLD / (256L << z);
        for (int j = 0; j < 128; j++) {
            for (int i = 0; i < 128; i++) {
                long gx = x * 128L + i;
                long gy = y * 128L + 127 - j;
                double h = height(gx * mpp, gy * mpp, mpp);
                boolean water = h < 0;
                int rgb;
                if (jams) {
                    // the streets' traffic: green, yellow or red by street block, see-through elsewhere
                    if (water || !street(gx, gy)) {
                        rgb = 0;
                    } else {
                        long block = Math.floorMod(gx, 64) < 3 ? Math.floorDiv(gy, 64) * 7 + Math.floorDiv(gx, 64) * 13
                                : Math.floorDiv(gx, 64) * 5 + Math.floorDiv(gy, 64) * 11 + z;
                        int[] colours = {0xD000C000, 0xD0F0D000, 0xD0E00000};
                        rgb = colours[(int) Math.floorMod(block, 3)];
                    }
                } else if (photo) {
                    int grain = (int) ((gx * 73856093L ^ gy * 19349663L) & 15);
                    rgb = water ? rgb(20, 40 + grain, 90 + grain) : street(gx, gy) ? rgb(120 + grain, 120 + grain, 110 + grain)
                            : rgb(50 + (int) (h * 60) + grain, 90 + (int) (h * 40) + grain, 40 + grain);
                } else {
                    rgb = water ? rgb(170, 205, 235) : street(gx, gy) ? rgb(255, 255, 255) : rgb(238, 234, 222);
                }
                image.setRGB(i, j, rgb);
            }
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (!jams) {
            // the tile's edge and its number
            g.setColor(photo ? new Color(255, 255, 255, 90) : new Color(160, 160, 160));
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {3f, 3f}, 0f));
            g.drawRect(0, 0, 127, 127);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            String text = (photo ? "S" : "M") + " z" + z + " x" + x + " y" + y;
            int w = g.getFontMetrics().stringWidth(text);
            g.setColor(photo ? new Color(0, 0, 0, 140) : new Color(255, 255, 255, 190));
            g.fillRect(4, 4, w + 6, 14);
            g.setColor(photo ? Color.WHITE : new Color(60, 60, 60));
            g.drawString(text, 7, 15);
        }
        g.dispose();
        return image;
    }

    static int rgb(int r, int g, int b) {
        return (Math.max(0, Math.min(255, r)) << 16) | (Math.max(0, Math.min(255, g)) << 8) | Math.max(0, Math.min(255, b));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A baseline JPEG; ImageIO samples the colour 2x2 (4:2:0) for an RGB image. */
    static byte[] jpeg(BufferedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.85f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        return out.toByteArray();
    }

    // ---- route

    /**
     * A route along the street grid (every STREETS degrees): from the start it steps east/west and
     * north/south in turns until it reaches the end. points[0] is the start as asked; the path follows
     * from points[1]. Length in metres, time in seconds at SPEED.
     */
    static String route(double lon1, double lat1, double lon2, double lat2) {
        double[][] path = new double[12][];
        int n = 0;
        path[n++] = new double[] {lon1, lat1};
        double lon = snap(lon1);
        double lat = snap(lat1);
        path[n++] = new double[] {lon, lat};
        int steps = 4;
        for (int s = 1; s <= steps; s++) {
            lon = s == steps ? lon2 : snap(lon1 + (lon2 - lon1) * s / steps);
            path[n++] = new double[] {lon, lat};
            lat = s == steps ? lat2 : snap(lat1 + (lat2 - lat1) * s / steps);
            path[n++] = new double[] {lon, lat};
        }
        double length = 0;
        for (int i = 2; i < n; i++) {
            length += metres(path[i - 1], path[i]);
        }
        StringBuilder json = new StringBuilder("{\"parts\":[{\"totalLength\":\"").append(Math.round(length));
        json.append("\",\"totalTime\":\"").append(Math.round(length / SPEED)).append("\",\"points\":[");
        for (int i = 0; i < n; i++) {
            json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"x\":\"%.6f\",\"y\":\"%.6f\"}", path[i][0], path[i][1]));
        }
        return json.append("]}]}").toString();
    }

    static double snap(double degrees) {
        return Math.round(degrees / STREETS) * STREETS;
    }

    /** The length in metres between two points (lon, lat) close together. */
    static double metres(double[] a, double[] b) {
        double dx = Math.toRadians(b[0] - a[0]) * Math.cos(Math.toRadians((a[1] + b[1]) / 2));
        double dy = Math.toRadians(b[1] - a[1]);
        return RADIUS * Math.sqrt(dx * dx + dy * dy);
    }
}
