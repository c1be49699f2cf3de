/*
 * Loads a JavaScript facade from assets, injects it into the WebView, and connects the page
 * through a WebMessage channel guarded by a random nonce and a generation counter. bind runs the
 * facade with a JSON config, then hands the page its end of the port. The page's requests come
 * back through the native port to Commands.receive. emit, media and captures send envelopes the
 * other way. Every path first checks that the channel is not destroyed and that the WebView URL
 * passes trusted, so navigating away silences it.
 */
package ru.galvolor.preview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChannel {
    interface Commands {
        void receive(String operation, JSONObject request);
    }

    private final WebView web;
    private final Commands commands;
    private final String facadeSource;
    /**
     * Native end of the current channel; it is null while unbound.
     */
    private WebMessagePort nativePort;
    /**
     * Random token for the current binding; every message in either direction carries it.
     */
    private String nonce;
    /**
     * Incremented by every invalidate, so callbacks captured by an earlier bind see a mismatch and
     * do nothing.
     */
    private long generation;
    private boolean destroyed;

    NativeChannel(Context context, WebView web, Commands commands) throws IOException {
        this.web = web;
        this.commands = commands;
        try (InputStream input = context.getAssets().open("native-bridge.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
                // The limit is checked after each chunk, so reading fails once more than 65536
                // bytes have been collected.
                if (output.size() > 65536) throw new IOException("native_facade_too_large");
            }
            facadeSource = new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Accepts only https URLs on one of two fixed host names with no user info and the default or
     * 443 port; null, http or port 8443 all give false.
     */
    static boolean trusted(String rawUrl) {
        if (rawUrl == null) return false;
        Uri uri = Uri.parse(rawUrl);
        int port = uri.getPort();
        return "https".equals(uri.getScheme())
                && ("home-site.example".equals(uri.getHost()) || "intl-site.example".equals(uri.getHost()))
                && uri.getUserInfo() == null
                && (port == -1 || port == 443);
    }

    long generation() {
        return generation;
    }

    boolean bound() {
        // This can turn false without the port being closed, for example after the WebView moves
        // to a URL that trusted rejects.
        return !destroyed && nativePort != null && nonce != null && trusted(web.getUrl());
    }

    boolean current(long expectedGeneration) {
        // Asynchronous callbacks compare the generation they captured, not the port, so any later
        // invalidate or bind makes them stale.
        return !destroyed && generation == expectedGeneration && trusted(web.getUrl());
    }

    private void closePort() {
        if (nativePort != null) {
            try {
                nativePort.close();
            } catch (Exception ignored) {
            }
            nativePort = null;
        }
        // The nonce is cleared even if closing failed, which is enough to make bound() false.
        nonce = null;
    }

    void invalidate() {
        // The counter is raised before the port closes, so a callback still running for the old
        // binding already fails current().
        generation++;
        closePort();
    }

    void destroy() {
        destroyed = true;
        invalidate();
    }

    void bind(JSONObject capabilities, JSONArray media) throws Exception {
        if (destroyed) return;
        if (!trusted(web.getUrl())) return;
        String expectedOrigin = AppSignIn.origin(web.getUrl());
        if (expectedOrigin == null) return;
        // Tears down any earlier binding first; its callbacks stop at the generation check before
        // the new nonce and port are stored.
        invalidate();
        long expectedGeneration = generation;
        String expectedNonce = UUID.randomUUID().toString();
        nonce = expectedNonce;
        // ports[0] stays native, and ports[1] is handed to the page only after the facade script
        // has run.
        WebMessagePort[] ports = web.createWebMessageChannel();
        nativePort = ports[0];

        nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // A message must come from the port of this very binding while its nonce is still
                // set; older ports are ignored even if still open.
                if (!current(expectedGeneration) || nativePort != port
                        || !expectedNonce.equals(nonce)) return;
                String data = message.getData();
                // Null payloads and those over 16384 characters are dropped without parsing.
                if (data == null || data.length() > 16384) return;
                try {
                    JSONObject request = new JSONObject(data);
                    // The nonce inside the JSON must also match, and exceptions from parsing or
                    // from commands.receive are swallowed.
                    if (!expectedNonce.equals(request.optString("nonce"))) return;
                    commands.receive(request.optString("op"), request);
                } catch (Exception ignored) {
                }
            }
        });

        JSONObject config = new JSONObject();
        config.put("origin", expectedOrigin);
        config.put("nonce", expectedNonce);
        config.put("capabilities", capabilities);
        config.put("media", media);
        config.put("locale", AppSignIn.localeTag(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
        // The config object is serialized as a JSON literal into the script text and passed as the
        // facade's second argument.
        String source = facadeSource + "\ncreateGalvolorNativeFacade(window," + config + ");";
        web.evaluateJavascript(source, result -> {
            // The page side of the channel is only handed over while this binding is still current.
            if (!current(expectedGeneration) || !expectedNonce.equals(nonce)) {
                try {
                    // The page's port is closed instead of transferred when this binding went
                    // stale during evaluation.
                    ports[1].close();
                } catch (Exception ignored) {
                }
                return;
            }
            try {
                JSONObject connect = new JSONObject();
                connect.put("type", "galvolor-native-connect");
                connect.put("nonce", expectedNonce);
                // The connect message goes out with the expected origin as target, so WebView
                // delivers it only to a page of that origin.
                web.postWebMessage(new WebMessage(connect.toString(), new WebMessagePort[]{ports[1]}), Uri.parse(expectedOrigin));
            } catch (Exception exception) {
                // A failed hand-over invalidates the whole binding rather than leaving a native
                // port with no page end.
                invalidate();
            }
        });
    }

    void emit(String event, JSONObject detail) {
        // Events are dropped silently while unbound, and send errors are ignored as well.
        if (destroyed || nativePort == null || nonce == null || !trusted(web.getUrl())) return;
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("nonce", nonce);
            envelope.put("type", event);
            envelope.put("detail", detail);
            nativePort.postMessage(new WebMessage(envelope.toString()));
        } catch (Exception ignored) {
        }
    }

    void media(String id, JSONObject media) {
        // Same guards as emit; the id ties the media payload to a request from the page.
        if (destroyed || nativePort == null || nonce == null || !trusted(web.getUrl())) return;
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("nonce", nonce);
            envelope.put("type", "media");
            envelope.put("id", id);
            envelope.put("media", media);
            nativePort.postMessage(new WebMessage(envelope.toString()));
        } catch (Exception ignored) {
        }
    }

    void captures(JSONArray completed, JSONObject state) {
        // Completed captures and the current state are sent together in one envelope under the
        // current nonce.
        if (destroyed || nativePort == null || nonce == null || !trusted(web.getUrl())) return;
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("nonce", nonce);
            envelope.put("type", "captures");
            envelope.put("captures", completed);
            envelope.put("state", state);
            nativePort.postMessage(new WebMessage(envelope.toString()));
        } catch (Exception ignored) {
        }
    }
}
