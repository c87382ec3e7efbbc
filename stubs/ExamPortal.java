// Stand-in for the school's exam portal, a PHP server that can't be had here. It serves, on
// 127.0.0.1 only, what the app asks of the portal under /dallanex/: the branding page
// (index.php), the school logo and the app handshake (api/app_handshake.php).
// Run: java stubs/ExamPortal.java PORT "School name"   (PORT 0 takes a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ExamPortal {
    private static final String BASE = "/dallanex/";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        String school = args.length > 1 ? args[1] : "Sekolah Contoh";
        byte[] logo = logoPng();
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Ujian</title></head><body>"
            + "<h3 class=\"brand-heading-name\">" + escapeHtml(school) + "</h3>"
            + "<img src=\"assets/logo.png\" alt=\"Logo Sekolah\"></body></html>";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(BASE + "index.php")) {
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(BASE + "assets/logo.png")) {
                send(exchange, 200, "image/png", logo);
            } else if (path.equals(BASE + "api/app_handshake.php") && exchange.getRequestMethod().equals("POST")) {
                handshake(exchange);
            } else if (path.endsWith("/index.php") || path.equals("/")) {
                exchange.getResponseHeaders().set("Location", BASE + "index.php");
                send(exchange, 302, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Exam portal stand-in for \"" + school + "\" at http://127.0.0.1:"
            + server.getAddress().getPort() + BASE);
    }

    // Issues a fresh token to an app that names its device and instance.
    private static void handshake(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String deviceId = jsonString(body, "device_id");
        String instanceId = jsonString(body, "app_instance_id");
        String json;
        int status;
        if (deviceId.isEmpty() || instanceId.isEmpty()) {
            status = 400;
            json = "{\"status\":\"error\",\"message\":\"Perangkat tidak dikenali: device_id dan app_instance_id wajib dikirim.\"}";
        } else {
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            status = 200;
            json = "{\"status\":\"success\",\"token\":\"" + HexFormat.of().formatHex(token) + "\"}";
        }
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    // The string value of a top-level field of a flat JSON object, or "" when it is missing.
    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static byte[] logoPng() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE65100));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
