package com.ixmelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the maker's backend and for the web sites an app calls: one HTTPS server on
 * 127.0.0.1 with a self-signed certificate made at start, and an HTTP twin for the echo.
 * Session init answers the client config of clients.json for a known ClientKey; stats and error
 * reports are unzipped, parsed and kept; every other path echoes what it got.
 * start() points ReportConfig's settings at it and has this JVM trust its certificate.
 */
public final class StubBackend {
    public static final List<Map<String, String>> sessionInits = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> stats = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    public static int httpPort;
    public static int httpsPort;

    private static JSONObject clients;

    public static synchronized void start() throws Exception {
        if (httpsPort != 0) {
            return;
        }
        try (InputStream in = StubBackend.class.getResourceAsStream("clients.json")) {
            clients = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        KeyPair key = ShadowCProxyJNI.newKeyPair();
        X509Certificate cert = ShadowCProxyJNI.certificate("CN=localhost", key.getPublic(), "CN=localhost",
                key.getPrivate(), false, new String[]{"localhost", "127.0.0.1"});
        char[] password = "changeit".toCharArray();
        KeyStore identity = KeyStore.getInstance("JKS");
        identity.load(null, null);
        identity.setKeyEntry("stub", key.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StubBackend::handle);
            server.setExecutor(Executors.newCachedThreadPool(work -> {
                Thread thread = new Thread(work, "stub-backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        httpsPort = https.getAddress().getPort();
        httpPort = http.getAddress().getPort();

        // The device's trust store is the host's part: this JVM trusts the stub's certificate.
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("stub", cert);
        File trustFile = File.createTempFile("stub-trust", ".jks");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");

        String base = "https://127.0.0.1:" + httpsPort;
        System.setProperty("ixmelor.session_init_url", base + "/session/init");
        System.setProperty("ixmelor.stats_url", base + "/stats");
        System.setProperty("ixmelor.error_report_url", base + "/errors");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/session/init")) {
                sessionInit(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/stats") || path.equals("/errors")) {
                JSONObject batch;
                try {
                    batch = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(),
                            StandardCharsets.UTF_8));
                } catch (Exception e) {
                    reply(exchange, 400, "");
                    return;
                }
                (path.equals("/stats") ? stats : errors).add(batch);
                exchange.sendResponseHeaders(204, -1);
            } else {
                // "?status=N" asks the echo for that status
                String query = exchange.getRequestURI().getQuery();
                reply(exchange, query != null && query.startsWith("status=") ? Integer.parseInt(query.substring(7)) : 200,
                        exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " body=" + body.length
                        + " X-Ixmelor=" + exchange.getRequestHeaders().getFirst("X-Ixmelor")
                        + " X-Forwarded-For=" + exchange.getRequestHeaders().getFirst("X-Forwarded-For")
                        + " Via=" + exchange.getRequestHeaders().getFirst("Via"));
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Answers 401 unless the Authorization header has the form "IXMELOR id:signature:seconds". */
    private static void sessionInit(HttpExchange exchange, String form) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("IXMELOR [^:\\s]+:[A-Za-z0-9+/]+=*:[0-9]+")) {
            reply(exchange, 401, "");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        sessionInits.add(fields);
        JSONObject config = clients.optJSONObject(String.valueOf(fields.get("ClientKey")));
        if (config == null) {
            reply(exchange, 200, new JSONObject().put("success", false).toString());
            return;
        }
        config = new JSONObject(config.toString());
        config.put("success", true);
        config.put("serverTime", System.currentTimeMillis() / 1000L);
        if (!config.has("localIp")) {
            config.put("localIp", exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        reply(exchange, 200, config.toString());
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
