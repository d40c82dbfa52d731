package com.lorvinix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the LorviNix backend (https://lorvinix.com/token/), which can't be had here; for the
 * tests and the example only. An HTTPS server on 127.0.0.1:443 that takes the SDK's POST
 * /token/{app key}/{registration id}/{type} with the form tk, ver, e, v0..vN, keeps the latest
 * registration of each device and answers 200; a path that lacks a part gets 404. The test JVM
 * resolves lorvinix.com to this machine and trusts the build's keystore, which is also this
 * server's key (javax.net.ssl.trustStore and trustStorePassword).
 */
public final class LorviNixBackend {

    /** One POST as the backend received it. */
    public static final class Registration {
        public final String appKey;
        public final String regId;
        public final String type;
        public final String email;
        public final String ver;
        public final List<String> tags;

        Registration(String appKey, String regId, String type, Map<String, String> form) {
            this.appKey = appKey;
            this.regId = regId;
            this.type = type;
            this.email = form.get("e");
            this.ver = form.get("ver");
            List<String> tags = new ArrayList<>();
            for (int i = 0; form.containsKey("v" + i); i++) {
                tags.add(form.get("v" + i));
            }
            this.tags = tags;
        }

        @Override
        public String toString() {
            return "app key " + appKey + ", id " + regId + ", type " + type + ", e " + email
                    + ", ver " + ver + ", tags " + tags;
        }
    }

    private final Map<String, Registration> devices = new ConcurrentHashMap<>();
    private final BlockingQueue<Registration> received = new LinkedBlockingQueue<>();

    private LorviNixBackend() {
    }

    public static LorviNixBackend start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        LorviNixBackend backend = new LorviNixBackend();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/token/", backend::handle);
        server.start();
        return backend;
    }

    /** The latest registration of a device, or null. */
    public Registration device(String appKey, String regId) {
        return devices.get(appKey + "/" + regId);
    }

    /** The next POST received, waiting up to the given time; null when none came. */
    public Registration next(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "/token/{app key}/{registration id}/{type}"
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> form = parseForm(exchange.getRequestBody());
        Registration registration = null;
        if (path.length == 5 && !path[2].isEmpty() && !path[3].isEmpty() && !path[4].isEmpty()) {
            registration = new Registration(path[2], path[3], path[4], form);
            devices.put(path[2] + "/" + path[3], registration);
        }
        exchange.sendResponseHeaders(registration != null ? 200 : 404, -1);
        exchange.close();
        if (registration != null) {
            received.add(registration);
        }
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = body.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
