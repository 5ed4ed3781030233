// Plain stand-in for the fleet server https://signage-host.example (FleetAgent.BASE): players in memory,
// the admin calls too, bodies passed through as bytes. Start as root (port 443):
// java stubs/fleet/FleetServer.java <releases folder>; with none it only makes its key when missing.
import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class FleetServer {
    static final Path KEY = Path.of("target/fleet.p12");
    static final SecureRandom random = new SecureRandom();
    static final Map<String, Player> players = new LinkedHashMap<>(); // by lm_player cookie
    static Path releases;
    static MessageDigest sha256;

    static class Player { String id, code, slug, command, commandId, report = "{}"; }

    public static void main(String[] args) throws Exception {
        if (!Files.exists(KEY)) {
            Files.createDirectories(KEY.getParent());
            new ProcessBuilder("keytool", "-genkeypair", "-keystore", KEY.toString(), "-storepass", "changeit", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=signage-host.example", "-ext", "san=dns:signage-host.example").inheritIO().start().waitFor();
        }
        if (args.length == 0) return;
        releases = Path.of(args[0]);
        sha256 = MessageDigest.getInstance("SHA-256");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(KEY.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", FleetServer::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath(), call = exchange.getRequestMethod() + " " + path, body = "";
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        Matcher cookie = Pattern.compile("lm_player=([^;]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        Player player = cookie.find() ? players.get(cookie.group(1)) : null, target = null;
        for (Player p : players.values()) if (p.code.equals(query.get("code")) || p.id.equals(query.get("id"))) target = p;
        int status = 200;
        if (call.equals("GET /player")) {
            if (player == null) {
                String key = new java.math.BigInteger(128, random).toString(16);
                players.put(key, player = new Player());
                player.id = "p" + players.size();
                player.code = String.format("%06d", random.nextInt(1_000_000));
                exchange.getResponseHeaders().add("Set-Cookie", "lm_player=" + key + "; Path=/; Secure; HttpOnly");
            }
            body = player.code;
        } else if (call.equals("POST /player/heartbeat") && player != null) {
            player.report = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            if (player.report.contains("\"commandId\":\"" + player.commandId + "\"")
                    && player.report.matches(".*\"updateStage\":\"(installed|current|failed)\".*")) player.command = null;
            body = "{\"id\":\"" + player.id + "\",\"code\":\"" + player.code + "\",\"state\":"
                + (player.slug == null ? "\"unpaired\"" : "\"paired\",\"slug\":\"" + player.slug + "\"")
                + (player.command == null ? "" : ",\"command\":" + player.command) + "}";
        } else if (call.equals("POST /player/heartbeat")) status = 401;
        else if (call.startsWith("GET /releases/")) body = Files.readString(releases.resolve(path.substring(10)), ISO_8859_1);
        else if (call.equals("GET /devices")) {
            StringJoiner list = new StringJoiner(",", "[", "]");
            for (Player p : players.values()) list.add("{\"id\":\"" + p.id + "\",\"code\":\"" + p.code + "\",\"report\":" + p.report + "}");
            body = list.toString();
        } else if (target == null) status = 404;
        else if (call.equals("POST /activate")) target.slug = query.get("slug");
        else if (call.equals("POST /unpair")) target.slug = null;
        else if (call.equals("POST /command")) {
            byte[] release = Files.readAllBytes(releases.resolve(query.get("file")));
            target.commandId = "c" + random.nextInt(1_000_000);
            target.command = "{\"id\":\"" + target.commandId + "\",\"type\":\"update\",\"release\":{\"versionCode\":" + query.get("versionCode")
                + ",\"url\":\"https://signage-host.example/releases/" + query.get("file") + "\",\"sha256\":\""
                + HexFormat.of().formatHex(sha256.digest(release)) + "\"}}";
        } else status = 404;
        byte[] bytes = body.getBytes(ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
