// Stand-in for the metrics backend that MetricsEventHttpClient posts to (POST
// /v1/send_custom_event_batch, body {"events": [...]}), which can't be reached from here: a loopback
// HTTPS server on port 443 (the port of the https URL that EndpointProvider gives) that keeps the
// batches it accepts, answers 400 to a batch holding an event without a name and 413 to a body
// over its size limit. It presents a placeholder chain for stats.metrics.example (leaf, then the sub CA
// in res/raw/push_ministry_of_digital_sub_2024), which the metrics client trusts through its bundled
// certificates, so no trust store needs changing; the key is test material made for this project.
package com.vk.push.core.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsBackendStandIn implements AutoCloseable {

    private static final int PORT = 443;
    private static final String PATH = "/v1/send_custom_event_batch";
    // Bodies above this are refused with 413, as a backend with a request size limit does.
    private static final int MAX_BODY_BYTES = 16 * 1024;

    // PKCS12 of the leaf key and the chain [leaf, placeholder sub CA 2024], base64.
    private static final char[] IDENTITY_PASSWORD = "standin".toCharArray();
    private static final String IDENTITY =
            "MIIGywIBAzCCBoEGCSqGSIb3DQEHAaCCBnIEggZuMIIGajCCBQIGCSqGSIb3DQEHBqCCBPMwggTvAgEAMIIE6AYJKoZIhvcN" +
            "AQcBMFcGCSqGSIb3DQEFDTBKMCkGCSqGSIb3DQEFDDAcBAgO+ZmRJck8bQICCAAwDAYIKoZIhvcNAgkFADAdBglghkgBZQME" +
            "ASoEEEYiWfGcijjMPu9u1IcM7vyAggSAIuoJR5xO7Xa2YmfpF/6qxdCCLlbo8YNRWWbVcBHYwxKvWcO6AkJNP58pTby/j8F4" +
            "dZH2IHG5CT6kdx3axThWi8B40Hjubu6isuKRoi0/ffbxj05BamWYGLV1tlsyIDjpwoSVaaW1kb0m02m9yiFZZvHmLrEkBSTw" +
            "LY2D9nrmHdgwqp/dIkgGbJVb0zq9EeVKgNXVQEYiLiRa6MzH1Mg1rHf54oXL8NiVeTOpdPVqTz0Ij9I8fk8XxvJ1RZeCZWzh" +
            "huNnWiaFWXySfneTeXsUv1BjEPJHrVI+J9OK4v5wbEuGM4bbqEH4DmCON+az9UQPxg2ykNf7vofvrCd7lLtsvA1y+3PqEUIX" +
            "fjQhhnO02G2WP6JXZtxuGiXCy19Xyk61ri/SZ9/ZbPvd6JDkyvH8z2d89vxmURW8ZCQSn6nq1G/NRFZyhQII9Bn1124x74VR" +
            "oc/4giQcg4Eaifee4pB9ZtLugBlDm+EnLux//gCHH4JnnO5+pALQRq0wRKc+dnmaD7b2is8qI8uBxpudmxLJTcVIk6PdSj4c" +
            "RTocOkCEU8f+2+ZVJY2GqTQ/L8XNADRz8XtiUI1uA/OMG/1JH2BgWBa8lRoom2VPBY6Q92XNzI+C/+h/a26ctJk/Y5BRaHEG" +
            "ZddeMsaNgnnLQ0RAGd7vyxSBqVPnZ7cwZPR7etumzw5vP41ZFjakeLLo/lWk533viJCs4wXvt9vru3o63yDyChH2YpdZfhjC" +
            "VZVlubQryvNZ6OMP4LRmXOKIoDnnhT8XXiTkIUxIUs83VISZsvEdpsCr8smDf0x0wPp5D5AVyR4tdEWvSorScxEhjmzZ116A" +
            "FGsNLqtv7hLdeo/txbYkrfsQycWbMdWoa4o0Y8zoEk+oK85t3R0iD9s4w9Tf2yStnuZxOPykdP53p8WE8HA8Ij7+Z0biYlLY" +
            "WZSSqj1tzK0PvByfpS0VULwcbC3jqdD/6e9DubUw6/DaMnTfexVDK8f5NT+9C08oDfuidqnieVsFWj0vQLXxG3Kpy/Ol7Ykt" +
            "xi67I5nf6cG/bVJiyIf0UcQdnlsryrWxTkHsG8tolEWpwzxAPRVNQTHI6xT7xDAxfNYn1ki1RT9fQcw6phz9zieXhHpCA5UW" +
            "q+jn77x8p7ap5S87Fd3n/ZdnFOb39usMad1AaiWi/hR4RyRkpjNnYvmYvP8r5n1nlDzwdMvClDWiTiIS2JRycgQiwhdVWd0E" +
            "kWf4SLeHd6XmT+9vGroRJGvt4uA0f3OoOJAjICTP/zn/vi6KdVQ5wZtZBYvy8ptum4hNFaDTmV4prQojYZXLwS81Mmq2DIo1" +
            "lWRSQuKMA9y6bJZpxCaEGazvGTJaeJiFjDQAb9W+T2x8/MatTNbyM0c6AcwmuCywTd9uHTNqcauZWs4VXnbja8FvRZHo4pzp" +
            "qFrjdjZgAyrkmKARP9fFpySYFCbEQrRmR2hbRy1VDRigWw8SK3Ul5PRHAQDGcWoALK0WBkAm7gn80FB2P5T8+rg0r1ID8Tqp" +
            "oMtflA/bxdXcLnRel4tXvcS2PSn5HSw7MIIBYAYJKoZIhvcNAQcBoIIBUQSCAU0wggFJMIIBRQYLKoZIhvcNAQwKAQKgge8w" +
            "gewwVwYJKoZIhvcNAQUNMEowKQYJKoZIhvcNAQUMMBwECJ8d3XNu8o0EAgIIADAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQB" +
            "KgQQia9WPfiZLinHAkZmAabgXwSBkOEZ/cBH0ulO6PV6dzLjfOoyhGtEHPNcor6/kPtWISAv4v9moe1v9ciMHDBitjNf1anO" +
            "ce184C4yst740ocVhKXg4PTB2lvGnroaG4HRSvauIDzUp007vkjBz9N8ktdzDbqTD6jV+4+sRkMcKhylf0q9/c9mpev6Id0x" +
            "lrcssf6pyOci3vqjzjN8S0H57xdtwTFEMB0GCSqGSIb3DQEJFDEQHg4AYgBhAGMAawBlAG4AZDAjBgkqhkiG9w0BCRUxFgQU" +
            "O71yJw6mMjiT0S+AqnlTR2/DGkwwQTAxMA0GCWCGSAFlAwQCAQUABCCZ3scBvtvE2ZO/bNVXMver1ZI4Nu3TroG4u9n0siUV" +
            "WwQIH7r+935csHkCAggA";

    private final HttpsServer server;
    private final ExecutorService executor;
    // Requests arrive on the server thread and are read on the caller's.
    private final List<List<JSONObject>> batches = new CopyOnWriteArrayList<>();

    private MetricsBackendStandIn(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Listens on the loopback address until {@link #close()}. */
    public static MetricsBackendStandIn start() throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "galvolor-metrics-backend"));
        server.setExecutor(executor);
        MetricsBackendStandIn standIn = new MetricsBackendStandIn(server, executor);
        server.createContext(PATH, standIn::handle);
        server.start();
        return standIn;
    }

    /** The accepted batches in the order they came, each as its events; refused ones are not kept. */
    public List<List<JSONObject>> batches() {
        return new ArrayList<>(batches);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > MAX_BODY_BYTES) {
                exchange.sendResponseHeaders(413, -1);
                return;
            }
            List<JSONObject> events = parse(body);
            // A batch is all or nothing, as the client expects: one bad event refuses the rest,
            // and the client then finds it by sending them one by one.
            if (events == null || events.stream().anyMatch(e -> e.optString("name").isEmpty())) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            batches.add(events);
            exchange.sendResponseHeaders(200, -1);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(IDENTITY)), IDENTITY_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, IDENTITY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // null for a body that is not {"events": [objects]}.
    private static List<JSONObject> parse(byte[] body) {
        try {
            JSONArray array = new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .getJSONArray("events");
            List<JSONObject> events = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
            return events;
        } catch (JSONException e) {
            return null;
        }
    }
}
