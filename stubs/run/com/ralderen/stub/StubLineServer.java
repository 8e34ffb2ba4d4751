// Stub line server: a small working replacement for the app's own line servers, which can't be had
// here. One HTTPS server on this machine's loopback, port 443, answers for every line and discovery
// host name in stubs/hosts with a self-signed certificate that it makes itself (keytool):
//   GET  /healthz               {"status":"ok"}, or 503 for a host marked down
//   GET  /lines.json            a line manifest built from the settings below and signed now with
//                               the development Ed25519 key whose public half is lines_pubkey
//   POST /api/diagnostics/<id>  keeps the report under its id and prints the id
// Tests and the start launcher (AppStart) run it in their own JVM; its fields are its settings.
// The app's JVM trusts it through -Djavax.net.ssl.trustStore=target/stub-line-server/trust.p12.
package com.ralderen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class StubLineServer {
    /** Development key only: the private half of the app's lines_pubkey. */
    private static final byte[] PRIVATE_KEY =
            Base64.getDecoder().decode("enwuyypjfLVzBztMqmvxDuqpqUZ/RWsY/SkWk8e2VUc=");
    private static final String NAMES = "m.line-a.example,m.line-b.example,m.line-c.example,"
            + "m.line-d.example,m.line-r.example,lines-1.discovery.example,lines-2.discovery.example";
    private static final File DIR = new File("target/stub-line-server");
    private static final String PASSWORD = "stubline";

    /** Host names whose /healthz answers 503. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    public volatile long version = 1;
    public volatile Instant expiresAt = Instant.now().plus(30, ChronoUnit.DAYS);
    public final List<String> lines = new CopyOnWriteArrayList<>(List.of("https://m.line-d.example"));
    /** Reports received, by id. */
    public final Map<String, String> received = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private StubLineServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubLineServer start() throws Exception {
        return new StubLineServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** The lines.json that the settings give now. */
    public String manifest() {
        List<String> entries = new ArrayList<>();
        for (String line : lines) entries.add("{\"base_url\":\"" + line + "\"}");
        return envelope("{\"version\":" + version + ",\"expires_at\":\"" + expiresAt
                + "\",\"lines\":[" + String.join(",", entries) + "]}");
    }

    /** A payload text signed with the development key, as lines.json carries it. */
    public static String envelope(String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(PRIVATE_KEY, 0, bytes, 0, bytes.length, sig, 0);
        return "{\"payload\":\"" + payload.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"sig\":\"" + Base64.getEncoder().encodeToString(sig) + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            String method = exchange.getRequestMethod();
            int status;
            if ("GET".equals(method) && "/healthz".equals(path)) {
                boolean healthy = !down.contains(host);
                status = reply(exchange, healthy ? 200 : 503, healthy ? "{\"status\":\"ok\"}" : "{\"status\":\"down\"}");
            } else if ("GET".equals(method) && "/lines.json".equals(path)) {
                status = reply(exchange, 200, manifest());
            } else if ("POST".equals(method) && path.startsWith("/api/diagnostics/")) {
                String id = path.substring("/api/diagnostics/".length());
                try (InputStream in = exchange.getRequestBody()) {
                    received.put(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                System.out.println("stub line server: received report " + id + " on " + host);
                exchange.sendResponseHeaders(status = 204, -1);
            } else {
                status = reply(exchange, 404, "{\"status\":\"not_found\"}");
            }
            System.out.println("stub line server: " + method + " " + host + path + " -> " + status);
        }
    }

    private static int reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    /** Makes the certificate for the host names once, and the trust store that holds it. */
    private static synchronized SSLContext tls() throws Exception {
        File keys = new File(DIR, "keys.p12");
        if (!keys.exists()) {
            DIR.mkdirs();
            File cert = new File(DIR, "line.crt");
            keytool("-genkeypair", "-alias", "line", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=stub line server", "-ext", "SAN=dns:" + NAMES.replace(",", ",dns:"),
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keys.getPath());
            keytool("-exportcert", "-alias", "line", "-keystore", keys.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "line", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", new File(DIR, "trust.p12").getPath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", PASSWORD));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + command);
    }
}
