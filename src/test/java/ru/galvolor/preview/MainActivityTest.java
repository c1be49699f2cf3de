/*
 * Drives MainActivity under Robolectric through whole user flows: onboarding and managing
 * recordings, the web tabs and the offline screen, serving recording bytes to the site page, and
 * the message channel between page and shell. Two shadows record what the app does to the WebView
 * (each script with its callback) and to the cookie jar. Helpers start the activity in a locale,
 * find and tap views by their visible text, fake connectivity and write recordings into the media
 * store. load plays a page load and pulls the nonce and port out of the injected facade script,
 * and Site then uses them to speak as the page.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The launcher activity joins the shell, the site page and the channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Page.class, MainActivityTest.Cookies.class})
public class MainActivityTest {
    /** WebView shadow that keeps every script the app runs in the page, with its callback. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Scripts and callbacks are appended together, so the same index in both lists always
         * refers to one evaluateJavascript call; load relies on that pairing.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        /**
         * Calls super first so the stock shadow's own bookkeeping still happens, then keeps the
         * script and its callback for tests that must answer the callback themselves.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /** Cookie jar that keeps every Set-Cookie line the app writes. */
    @Implements(CookieManager.class)
    public static class Cookies extends ShadowCookieManager {
        /**
         * Static because CookieManager.getInstance is static; every setCookie value the app writes
         * is appended here in call order.
         */
        static final List<String> lines = new ArrayList<>();
        /**
         * Created lazily on the first getInstance, so all callers within one test share a single
         * jar and the recorded lines match what that jar holds.
         */
        static RoboCookieManager jar;

        /**
         * The anonymous subclass records each value before passing it on, so the cookie is both
         * stored and observable.
         */
        @Implementation
        protected static CookieManager getInstance() {
            if (jar == null) jar = new RoboCookieManager() {
                @Override public void setCookie(String url, String value) {
                    lines.add(value);
                    super.setCookie(url, value);
                }
            };
            return jar;
        }

        /**
         * Robolectric runs resetters between tests, so a jar and its recorded lines never carry
         * over into the next test.
         */
        @Resetter
        public static void forget() {
            jar = null;
            lines.clear();
        }
    }

    /** The page side of a bound channel: its nonce and its port. */
    static final class Site {
        /**
         * Taken from the facade script; the app expects it on every message the page sends.
         */
        String nonce;
        /**
         * The page's end of the message channel; messages the app posts to the page show up in its
         * received list.
         */
        RoboWebMessagePort port;

        void send(String json) throws Exception {
            // Adds the nonce to the caller's JSON on every send, then idles the main looper so the
            // app handles the message before the test asserts.
            port.postMessage(new WebMessage(new JSONObject(json).put("nonce", nonce).toString()));
            idle();
        }

        /**
         * Scans every received message and keeps the last whose type matches, so a later message
         * of the same type replaces an earlier one; returns null when none matched.
         */
        JSONObject last(String type) throws Exception {
            JSONObject found = null;
            for (String message : port.getReceivedMessages()) {
                JSONObject value = new JSONObject(message);
                if (type.equals(value.optString("type"))) found = value;
            }
            return found;
        }
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    // Runs all tasks already queued on the main looper; work the app posted from other threads is
    // picked up only by later calls.
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // Marks onboarding as done with consent declined, so a started activity goes straight to its
    // tabs and the tests skip the first-run screens.
    static void onboarded() {
        app().getSharedPreferences(MainActivity.PREFS, 0).edit().putBoolean(NativeShell.KEY_ONBOARDED, true)
                .putString(NativeShell.KEY_CONSENT, "declined").commit();
    }

    // The default locale is set before the activity is built, so its strings come out in that
    // language; "ru" and "RU" give the Russian texts the tests look for.
    static ActivityController<MainActivity> start(String language, String country) {
        Locale.setDefault(new Locale(language, country));
        // setup takes the activity through create, start and resume before the looper is idled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    // Returns the Page shadow registered in @Config, which gives access to the recorded scripts
    // and callbacks.
    static Page page(MainActivity activity) { return Shadow.extract(activity.web); }

    /** The site page at url finishes loading; returns the page end of the channel it was handed. */
    static Site load(MainActivity activity, String url) throws Exception {
        // Plays a load through the WebViewClient callbacks the WebView would fire itself, then
        // idles so the app can inject its scripts.
        Page page = page(activity);
        activity.web.loadUrl(url);
        page.getWebViewClient().onPageStarted(activity.web, url, null);
        page.getWebViewClient().onPageFinished(activity.web, url);
        idle();
        // Searches backward from the newest script, so the facade from the latest load wins over
        // one left from an earlier page.
        int at = page.scripts.size() - 1;
        while (at >= 0 && !page.scripts.get(at).contains("\ncreateGalvolorNativeFacade(window,")) at--;
        // No facade script at all means the app opened no channel for this page, which the tests
        // read as "off the site".
        if (at < 0) return null;
        String script = page.scripts.get(at);
        Site site = new Site();
        // 35 is the length of the newline plus "createGalvolorNativeFacade(window," (1 + 34), so
        // the substring starts at the JSON argument; cutting two characters off the end drops the
        // closing parenthesis and semicolon.
        site.nonce = new JSONObject(script.substring(script.lastIndexOf("\ncreateGalvolorNativeFacade(window,") + 35,
                script.length() - 2)).getString("nonce");
        // Answers the facade script's evaluation callback as the page would, which is when the app
        // goes on to create the message ports.
        page.callbacks.get(at).onReceiveValue("{}");
        List<RoboWebMessagePort[]> ports = page.getCreatedPorts();
        // The page end is the second port of the most recently created pair.
        site.port = ports.get(ports.size() - 1)[1];
        return site;
    }

    /** Visible views of the activity and of a showing dialog whose text is (or starts with) text. */
    static View find(Activity activity, String text) {
        // The showing dialog is searched before the activity window, so a label inside an open
        // dialog wins over the same text behind it.
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = search(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View search(View view, String text) {
        // An invisible view ends the search for its whole subtree, so texts on hidden screens or
        // tabs are never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // A text ending in "…" matches by prefix: "Голос…" matches any shown label starting
            // with "Голос", such as "Голос · Лекция…"; other texts must match exactly.
            if (shown.equals(text) || text.endsWith("…") && shown.startsWith(text.substring(0, text.length() - 1))) return view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = search(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // Depth-first search for the first EditText, used to reach the input inside a dialog built in
    // code.
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the text (lists load on their own threads), then taps its clickable view. */
    static void tap(Activity activity, String text) throws Exception {
        // The matched view is often a TextView inside a clickable row, so the loop climbs parents
        // until it reaches the view that handles the tap.
        View view = await(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static View await(Activity activity, String text) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling each time so results
        // posted from background threads reach the views.
        for (int i = 0; i < 250; i++) {
            idle();
            View view = find(activity, text);
            if (view != null) return view;
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + text);
    }

    // The default network's active flag is always set; INTERNET capabilities are attached only
    // when going online, so offline leaves the active network with no capabilities set here.
    static void online(boolean on) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setDefaultNetworkActive(on);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (on) shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    // Writes the file into the app's capture directory and registers its path with
    // NativeMediaStore so it appears in the recordings list.
    static File recording(String name, int size) throws Exception {
        File file = new File(NativeMediaStore.captureDirectory(app()), name);
        byte[] bytes = new byte[size];
        // Each byte is i times 7 cut to a byte (i = 37 gives 259, stored as 3), so contents vary
        // and a copied or served range can be compared byte for byte.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
        Files.write(file.toPath(), bytes);
        new NativeMediaStore(app()).remember(file.getPath());
        return file;
    }

    @Test
    public void newUserOnboardsAndKeepsRecordings() throws Exception {
        // Two recordings exist before start: a voice file shown as "Голос…" and a screen file
        // shown as "Экран…".
        online(true);
        File voice = recording("galvolor-screen-voice-1.m4a", 3000);
        File screen = recording("galvolor-screen-2.mp4", 5000);
        MainActivity activity = start("ru", "RU").get();
        // Two "Далее" pages, then starting without signing in and accepting only the required
        // consent lead to the five tabs awaited below.
        tap(activity, "Далее");
        tap(activity, "Далее");
        tap(activity, "Начать без входа");
        tap(activity, "Только необходимые");
        for (String tab : new String[]{"Главная", "Запись", "Записи", "Обещания", "Кабинет"}) await(activity, tab);

        tap(activity, "Записи");
        tap(activity, "Голос…");
        tap(activity, "Переименовать");
        // The rename dialog is the latest one shown; its text field is found by walking its views
        // and the positive button confirms.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        field(rename.getWindow().getDecorView()).setText("Планёрка");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, "Планёрка");

        tap(activity, "Сохранить копию");
        // Saving a copy asks the system for a document to create; the test plays the picker by
        // handing back a content Uri backed by a local file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        // The document the user picks: a provider's stream into a file.
        File copy = new File(app().getCacheDir(), "copy.m4a");
        Uri picked = Uri.parse("content://documents/copy.m4a");
        shadowOf(activity.getContentResolver()).registerOutputStream(picked, new FileOutputStream(copy));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The copy is written after the result comes back, so the loop polls the latest toast up
        // to 250 times before asserting the exact text.
        for (int i = 0; i < 250 && !"Копия сохранена.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Копия сохранена.", ShadowToast.getTextOfLatestToast());
        // The copy must equal the voice recording's bytes, proving the chosen card's file was
        // streamed and not the screen recording.
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(copy.toPath()));

        // Back leaves the recording card for the list, where the screen recording is opened and
        // deleted after confirming the dialog.
        activity.onBackPressed();
        idle();
        tap(activity, "Экран…");
        tap(activity, "Удалить с телефона");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the screen file is removed from disk; the voice file and its list entry stay.
        assertFalse(screen.exists());
        assertTrue(voice.exists());
        await(activity, "Голос…");
    }

    @Test
    public void accountTabLoadsTheSiteAndOfflineScreenRetries() throws Exception {
        onboarded();
        online(true);
        MainActivity activity = start("ru", "RU").get();
        // With onboarding already done, the start loads the site's root page in the WebView.
        assertEquals("https://home-site.example/", page(activity).getLastLoadedUrl());
        // Back on a web tab opened from the prepare screen follows the page's history.
        tap(activity, "Запись");
        tap(activity, "Обещания");
        // With history reported, back on a web tab opened from the prepare screen must call goBack
        // once instead of leaving the tab.
        page(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page(activity).getGoBackInvocations());
        tap(activity, "Кабинет");
        // The account tab loads the same site with the "#account" fragment and shows the WebView.
        assertEquals("https://home-site.example/#account", page(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.web.getVisibility());

        // A failed main-frame load of the shown page turns into the offline screen.
        WebResourceRequest mainFrame = request("https://home-site.example/#account", null);
        // A main-frame error for the page that is shown replaces it with the offline screen.
        page(activity).getWebViewClient().onReceivedError(activity.web, mainFrame, null);
        await(activity, "Нет подключения к интернету");

        // Retrying while offline only shows a toast and does not reload; once online, one reload
        // of the current tab's page happens and the offline screen is gone.
        online(false);
        tap(activity, "Обещания");
        tap(activity, "Повторить");
        assertEquals("Связи пока нет.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page(activity).getReloadInvocations());
        online(true);
        tap(activity, "Повторить");
        assertEquals(1, page(activity).getReloadInvocations());
        // The tab tapped while offline decides the page: the reload lands on "#promises", not on
        // "#account".
        assertEquals("https://home-site.example/#promises", page(activity).getLastLoadedUrl());
        assertNull(find(activity, "Нет подключения к интернету"));
    }

    @Test
    public void pageGetsRecordingBytesByRangeOnlyFromTheSite() throws Exception {
        onboarded();
        File screen = recording("galvolor-screen-3.mp4", 100);
        MainActivity activity = start("ru", "RU").get();
        // The first known media entry's id addresses the recording in the native path under the
        // site's origin.
        String id = new NativeMediaStore(app()).knownMedia().getJSONObject(0).getString("id");
        // The range "bytes=0-9" yields a 206 partial response of exactly ten bytes, the first ten
        // of the file, after which the stream is at its end.
        WebResourceResponse part = serve(activity, "https://home-site.example/__galvolor_native/" + id, "bytes=0-9");
        assertEquals(206, part.getStatusCode());
        byte[] ten = new byte[10];
        assertEquals(10, part.getData().read(ten));
        assertArrayEquals(java.util.Arrays.copyOf(Files.readAllBytes(screen.toPath()), 10), ten);
        assertEquals(-1, part.getData().read());
        // A path that climbs out with ".." gets 404 rather than a file.
        assertEquals(404, serve(activity, "https://home-site.example/__galvolor_native/../x", "bytes=0-9").getStatusCode());
        // On another origin the request is not intercepted at all: null lets the WebView load it
        // normally.
        assertNull(serve(activity, "https://other.example/__galvolor_native/" + id, null));
    }

    @Test
    public void channelBindsOnTheSitePageAndCarriesRequestsAndEvents() throws Exception {
        onboarded();
        online(true);
        recording("galvolor-screen-voice-4.m4a", 2000);
        MainActivity activity = start("ru", "RU").get();
        // A stored RuStore token must show up in the capabilities handed to the page.
        PushSupport.storeToken(app(), "rustore", "token-1");
        // Off the site no facade script is injected, so load returns null and no channel exists.
        assertNull("no channel off the site", load(activity, "https://other.example/"));

        // Sent before the page is there, the recording reaches it once the channel is bound.
        tap(activity, "Записи");
        tap(activity, "Голос…");
        // "Получить текст" is tapped before the site page loads; the transcribe request is held
        // and delivered once the channel is bound.
        tap(activity, "Получить текст");
        Site site = load(activity, "https://home-site.example/#import");
        String facade = null;
        for (String script : page(activity).scripts) if (script.contains("\ncreateGalvolorNativeFacade(window,")) facade = script;
        // 34 is the length of "createGalvolorNativeFacade(window,"; unlike load, there is no
        // newline in the searched text, so the offset is one less.
        JSONObject capabilities = new JSONObject(facade.substring(facade.lastIndexOf("createGalvolorNativeFacade(window,") + 34,
                facade.length() - 2)).getJSONObject("capabilities");
        assertEquals("rustore", capabilities.getString("pushProvider"));
        assertEquals("token-1", capabilities.getString("pushToken"));
        JSONObject sent = site.last("transcribe").getJSONObject("detail");
        assertTrue(sent.getString("uploadName").startsWith("galvolor-"));
        assertTrue(sent.has("speakers"));

        // A route message with a hash switches the native shell to the matching tab.
        site.send("{\"op\":\"route\",\"hash\":\"promises\"}");
        assertEquals(NativeShell.TAB_PROMISES, activity.shell.tab());

        // An id the store does not know is answered asynchronously with a media message carrying
        // "invalid_reference", hence the polling loop.
        site.send("{\"op\":\"prepareAudio\",\"id\":\"not-an-id\"}");
        for (int i = 0; i < 250 && site.last("media") == null; i++) { Thread.sleep(20); idle(); }
        assertEquals("invalid_reference", site.last("media").getJSONObject("media").getString("error"));

        // The page asks for a capture; consent refused, the page gets the error state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        site.send("{\"op\":\"captureStart\",\"mode\":\"screen_mic\"}");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the consent reports the "error" capture state to the page.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("error", site.last("captures").getJSONObject("state").getString("state"));
        // Given, the service starts with the mode and the consent.
        site.send("{\"op\":\"captureStart\",\"mode\":\"screen_mic\"}");
        consent = shadowOf(activity).getNextStartedActivityForResult();
        // With consent given, the capture service is started with the requested mode and the
        // result code; the loop below drains started services and keeps the last one.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        Intent service = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) service = next;
        assertEquals(CaptureService.ACTION_START, service.getAction());
        assertEquals("screen_mic", service.getStringExtra("mode"));
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0));

        // The state is written to the store first; the broadcast only tells the activity to read
        // it and pass it to the page.
        new NativeMediaStore(app()).recordCaptureState("recording", "on", null);
        activity.sendBroadcast(new Intent(CaptureService.ACTION_STATE).setPackage(activity.getPackageName()));
        idle();
        assertEquals("recording", site.last("captures").getJSONObject("state").getString("state"));
        // Audio broadcasts carry their detail as JSON text, forwarded to the page as a message
        // typed by its "type" field, here "silence".
        activity.sendBroadcast(new Intent(CaptureService.ACTION_AUDIO).setPackage(activity.getPackageName())
                .putExtra("detail_json", "{\"type\":\"silence\",\"seconds\":10,\"ended\":false}"));
        idle();
        assertEquals(10, site.last("silence").getJSONObject("detail").getInt("seconds"));
    }

    static WebResourceResponse serve(MainActivity activity, String url, String range) {
        // Calls the app's request interception directly, as the WebView would for a resource load.
        return page(activity).getWebViewClient().shouldInterceptRequest(activity.web, request(url, range));
    }

    // Every built request claims to be a main-frame GET with a gesture; the Range header is
    // present only when range is not null.
    static WebResourceRequest request(String url, String range) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
            }
        };
    }
}
