/*
 * Stand-in for the outside HTTPS services the app talks to (the licence server and its signed
 * mirror, the Play handoff service and the donation campaign service), run on this machine. One
 * JDK HttpsServer on port 443 serves every host in stubs/hosts, told apart by the Host header;
 * the hosts reach it through -Djdk.net.hosts.file, its certificate is trusted through
 * -Djavax.net.ssl.trustStore. The licence hosts and the handoff service always refuse (unsigned,
 * so nothing here can answer "active"). campaign.example answers live_ad_campaign.php from the
 * campaign file named by -Dcampaign.file and serves the files beside it under /files/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServers {
    private StandInServers() {}

    /**
     * Idempotent for the whole JVM (a system property marks it, since a Robolectric sandbox may
     * load this class again); a port already taken by a stand-in in another process is accepted.
     */
    public static synchronized void start() {
        if (Boolean.getBoolean("standin.running")) return;
        try {
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "standin-https");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", StandInServers::handle);
            server.start();
        } catch (BindException taken) {
            System.err.println("standin: port 443 already served: " + taken.getMessage());
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in servers cannot start", e);
        }
        System.setProperty("standin.running", "true");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            String path = exchange.getRequestURI().getPath();
            switch (host) {
                case "api.service.example":
                case "license-server.example":
                case "static.mirror.example":
                    json(exchange, 403, new JSONObject().put("ok", false).put("state", "unavailable")
                            .put("message", "Servidor de licenças indisponível neste ambiente."));
                    break;
                case "handoff.example":
                    if ("/api/play-handoff.php".equals(path)) {
                        json(exchange, 403, new JSONObject().put("success", false)
                                .put("message", "Vínculo indisponível neste ambiente."));
                    } else send(exchange, 404, "text/plain", new byte[0]);
                    break;
                case "campaign.example":
                    campaign(exchange, path);
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The campaign file, or null when none is set or it does not exist. */
    private static File campaignFile() {
        String name = System.getProperty("campaign.file", "");
        if (name.isEmpty() || name.startsWith("${")) return null;
        File file = new File(name).getAbsoluteFile();
        return file.isFile() ? file : null;
    }

    private static void campaign(HttpExchange exchange, String path) throws Exception {
        File file = campaignFile();
        if ("/api/live_ad_campaign.php".equals(path)) {
            if (file == null) {
                json(exchange, 200, new JSONObject().put("active", false));
                return;
            }
            JSONObject campaign = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            long endsAt = campaign.optLong("endsAt", 0L);
            campaign.remove("endsAt");
            campaign.put("remainingSeconds",
                    Math.max(0L, (endsAt - System.currentTimeMillis()) / 1000L));
            json(exchange, 200, campaign);
            return;
        }
        // /files/<name> is <name> beside the campaign file; no sub-folders.
        String name = path.startsWith("/files/") ? path.substring(7) : "";
        File served = file == null || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")
                ? null : new File(file.getParentFile(), name);
        if (served == null || !served.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, type(name), Files.readAllBytes(served.toPath()));
    }

    private static String type(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
