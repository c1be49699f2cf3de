/*
 * Checks the in-app update path end to end against a local HTTP server that serves a JSON manifest
 * and a 300,000-byte archive. setUp builds the manifest from the archive's size and SHA-256 and
 * gives the package manager matching package info for the downloaded file. Each test launches
 * MainActivity with the manifest URL as an extra. It then steps through the dialogs by polling for
 * a title and clicking buttons, idling the main looper so background results reach the screen. The
 * cases cover the offer, download, install permission, install through the content provider, a bad
 * checksum and a declined offer.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The self-update flow from a debuggable start, against a loopback update site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class UpdateFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Archive body, filled with seeded random bytes so its digest is the same on every run.
     */
    private final byte[] apk = new byte[300_000];
    private HttpServer server;
    private String manifestUrl;
    /**
     * The handler reads it on every request, so a test may change it before start().
     */
    private JSONObject manifest;

    @Before
    public void setUp() throws Exception {
        // Marks the app debuggable before any activity starts.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new Random(7).nextBytes(apk);
        // Port 0 takes any free loopback port, and the URL below uses that port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/updates/android.json", exchange -> send(exchange, manifest.toString().getBytes("UTF-8")));
        server.createContext("/galvolor-2.apk", exchange -> send(exchange, apk));
        server.start();
        String base = "http://updates-site.example:" + server.getAddress().getPort();
        manifestUrl = base + "/updates/android.json";
        // Size and sha256 are computed from apk, so the download passes verification unless a test
        // changes them.
        manifest = new JSONObject().put("versionCode", 2).put("versionName", "2.0")
                .put("size", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("url", base + "/galvolor-2.apk")
                .put("notes", new JSONObject().put("ru", "Быстрее отправка").put("en", "Faster upload"));
        // What the device's parser reads from the archive: same package and signer, version 2.
        Signature signer = new Signature("3082010a0282010100c0ffee");
        // The same signer is set on the installed package and on the archive, so package name and
        // signer agree and the version code is higher.
        SigningInfo signing = new SigningInfo(3, List.of(signer), List.of(), List.of(signer));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "2.0";
        archive.setLongVersionCode(2);
        archive.signingInfo = signing;
        // Keyed by the path under the cache directory where the download is expected to land.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(app.getCacheDir(), "updates/galvolor-2.apk").getAbsolutePath(), archive);
    }

    @After
    public void tearDown() {
        // Stops without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void offerDownloadPermissionAndInstallFromTheProvider() throws Exception {
        ActivityController<MainActivity> controller = start();
        AlertDialog offer = await("Доступна новая версия Galvolor");
        String text = shadowOf(offer).getMessage().toString();
        // The ru locale selects the Russian notes after the version line.
        assertTrue(text, text.startsWith("Новая версия: 2.0 (установлена 1.0).\n\nБыстрее отправка"));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        AlertDialog allow = await("Разрешите установку обновлений");
        // The download dialog may sit under the permission dialog, so all shown dialogs are
        // searched by title for its determinate bar. A value of 100 means the download finished
        // before permission was asked.
        ProgressBar bar = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if ("Загружаем Galvolor 2.0".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                bar = find(shown.getWindow().getDecorView());
        assertEquals(100, bar.getProgress());
        // Permission is granted before the click, so the resume below finds installs allowed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(allow, AlertDialog.BUTTON_POSITIVE);
        MainActivity activity = controller.get();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing and resuming stands for returning from the settings screen.
        controller.pause().resume();
        AlertDialog ready = await("Обновление готово");

        click(ready, AlertDialog.BUTTON_POSITIVE);
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        Uri uri = install.getData();
        // The archive is handed to the installer through the app's own provider authority, not as
        // a file path.
        assertEquals("content://ru.galvolor.app.updates/galvolor-2.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Read-only, and nothing outside the updates folder.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openOutputStream(uri));
        // A real file just outside the updates folder; an encoded ../ path to it must still be
        // refused.
        new File(app.getCacheDir(), "escape.apk").createNewFile();
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(
                Uri.parse("content://ru.galvolor.app.updates/..%2Fescape.apk")));
    }

    @Test
    public void wrongChecksumEndsInVerifyFailedWithTheFileRemoved() throws Exception {
        // A digest that differs from the served archive's.
        manifest.put("sha256", hex(new byte[32]));
        start();
        click(await("Доступна новая версия Galvolor"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog failed = await("Обновление не удалось");
        assertEquals("Файл обновления не прошёл проверку и удалён. Попробуйте позже.",
                shadowOf(failed).getMessage().toString());
        // The failed download leaves the updates folder empty.
        assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
    }

    @Test
    public void laterKeepsTheOfferQuietForThatVersion() throws Exception {
        ActivityController<MainActivity> controller = start();
        AlertDialog offer = await("Доступна новая версия Galvolor");
        // Later is the negative button.
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        controller.pause().resume();
        // Gives any background check about 200 ms, with the looper idled, to show a new offer if
        // one were coming.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No new dialog was created, and the declined one stays hidden.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(offer.isShowing());
    }

    private ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume.
        Intent launch = new Intent(app, MainActivity.class).putExtra("galvolor_update_manifest", manifestUrl);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Polls up to 1500 × 20 ms, about 30 s, idling the main looper each round. It returns the
     * latest dialog once that dialog is showing with exactly this title.
     */
    private static AlertDialog await(String title) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) return dialog;
            Thread.sleep(20);
        }
        // fail throws, so the null return is never reached.
        fail("no dialog: " + title);
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles after the click so that whatever the button posted has run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first determinate ProgressBar, skipping indeterminate spinners.
     */
    private static ProgressBar find(View view) {
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) return (ProgressBar) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The content length is sent exactly, and closing the body stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /**
     * Gives two lowercase hex digits per byte. %x on a negative Byte adds 256, so (byte) -85
     * becomes ab.
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
