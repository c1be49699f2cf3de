/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK it names,
 * verifies its size, SHA-256, package name, version code and signing certificate, and hands it to
 * the system package installer. The hosting Activity drives it through onResume, checkNow,
 * promptFromWeb, startFromUser, onActivityResult and destroy. Each flow reports through setState
 * and emitState, which push a JSON snapshot to the Host. The manifest fetch and the APK download
 * run on background threads and post their results back through a main-looper Handler before
 * touching dialogs. SharedPreferences keep the cached manifest, last check time, dismissed
 * version, a pending APK path and the last seen version across restarts, and all user text comes
 * from t.
 */
package ru.galvolor.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds at most one dialog at a time in the dialog field. Most flows clear that field before
 * opening the next dialog, so the "dialog == null" guards in maybePrompt and promptFromWeb stay
 * meaningful.
 */
final class UpdateManager {
    /**
     * Callbacks into the owning screen. dark selects the dialog theme and text colour. busy, while
     * true, suppresses offers and refuses user-started downloads. onUpdateState receives every
     * snapshot built by emitState.
     */
    interface Host {
        boolean dark();
        boolean busy();
        void onUpdateState(JSONObject state);
    }

    /**
     * enabled compares the running package name to this constant, so builds under any other
     * package name never check, prompt or report state.
     */
    static final String RELEASE_PACKAGE = "ru.galvolor.app";
    /**
     * Default manifest location. Debuggable builds may replace it through acceptOverride, and
     * manifestUrl picks between the two.
     */
    static final String MANIFEST_URL = "https://updates-site.example/updates/android.json";
    /**
     * Opened by openDownloadPage from error dialogs. When no activity can show it, the address is
     * toasted instead.
     */
    static final String DOWNLOAD_PAGE = "https://updates-site.example/downloads.html";
    /**
     * Request code for the installer launched by launchInstaller. onActivityResult returns false
     * for any other code.
     */
    static final int INSTALL_REQUEST = 4711;

    /**
     * Preference keys kept in this file: manifest, last_check, dismissed, pending_apk,
     * debug_manifest_url, seen_version and install_started.
     */
    private static final String PREFS = "galvolor_updates";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, the minimum gap between automatic checks in onResume.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Within 60,000 ms of the previous manual check, checkNow reuses the last result instead of
     * fetching again.
     */
    private static final long MANUAL_MIN_MS = 60L * 1000L;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, the largest size validate accepts for the APK.
     */
    private static final long MAX_APK = 200L * 1024L * 1024L;
    private static final String DEBUG_EXTRA = "galvolor_update_manifest";

    private final Activity activity;
    private final Host host;
    private final SharedPreferences prefs;
    /**
     * Both background threads post their results through this main-looper Handler, so dialogs and
     * progress views are changed only from the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * checking and downloading guard against starting a second fetch or download. They are set
     * before a worker starts and cleared inside the posted result callback.
     */
    private volatile boolean checking;
    private volatile boolean downloading;
    private volatile boolean destroyed;
    /**
     * The running download thread. The progress dialog's cancel button and destroy interrupt it,
     * and the result callback resets it to null.
     */
    private volatile Thread worker;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * The validated manifest whose versionCode is above the installed one, or null when nothing
     * newer is known. It is restored from preferences by the constructor and replaced after each
     * successful check.
     */
    private JSONObject available;
    /**
     * Taken from SystemClock.elapsedRealtime, so wall-clock changes do not affect the manual
     * throttle. 0 means no manual check yet, and promptFromWeb resets it to 0 to bypass the
     * throttle.
     */
    private long lastManual;
    /**
     * Makes the first onResume of each instance announce an installed update and check
     * unconditionally, whatever the interval says.
     */
    private boolean coldStartChecked;
    /**
     * Set when the user leaves for the install-permission settings. On return, onResume uses it to
     * re-ask with the still-off wording instead of silently waiting.
     */
    private boolean awaitingPermission;
    /**
     * state and error are reported by emitState. state takes values such as idle, checking,
     * downloading, verifying, ready, needs_permission, installing and error; error names the
     * failure, or is empty.
     */
    private String state = "idle";
    private String error = "";
    /**
     * Last percent shown, -1 until a download starts. reshowProgress uses 0 in that case.
     */
    private int progress = -1;
    private boolean manualCheck;
    /**
     * Written by the download thread and read by progressLine on the main thread, hence volatile.
     * totalBytes is the manifest size, not a server-reported length.
     */
    private volatile long downloadedBytes;
    private volatile long totalBytes;

    /**
     * Restores the cached manifest so an offer can appear before any network call. Bad JSON or a
     * failed validate leaves available null without reporting an error.
     */
    UpdateManager(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        try {
            String saved = prefs.getString("manifest", null);
            if (saved != null) {
                JSONObject value = validate(new JSONObject(saved));
                // After the cached version has been installed, its versionCode equals the current
                // one, so it is dropped here instead of being offered again.
                if (value.getLong("versionCode") > currentVersionCode()) available = value;
            }
        } catch (Exception ignored) { }
    }

    /**
     * False when the package name differs. True when the meta-data has no channel entry or it is
     * "site"; any other channel disables updates. If the lookup throws, updates count as enabled.
     */
    boolean enabled() {
        if (!RELEASE_PACKAGE.equals(activity.getPackageName())) return false;
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String channel = meta == null ? null : meta.getString("ru.galvolor.channel");
            return channel == null || "site".equals(channel);
        } catch (Exception e) { return true; }
    }

    private boolean debuggable() {
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Honoured only in debuggable builds and only for http or https values. Storing the URL also
     * zeroes last_check and clears dismissed, so the next check fetches from it and its offer is
     * not suppressed. Returns true when the override was stored.
     */
    boolean acceptOverride(Intent intent) {
        if (intent == null || !debuggable()) return false;
        String value = intent.getStringExtra(DEBUG_EXTRA);
        if (value == null || !(value.startsWith("http://") || value.startsWith("https://"))) return false;
        prefs.edit().putString("debug_manifest_url", value).putLong("last_check", 0).remove("dismissed").apply();
        return true;
    }

    /**
     * Non-debuggable builds ignore any stored override and always use MANIFEST_URL.
     */
    private String manifestUrl() {
        return debuggable() ? prefs.getString("debug_manifest_url", MANIFEST_URL) : MANIFEST_URL;
    }

    /**
     * Uses the long version code on API 28 and later, the int field before. On failure it returns
     * 0, which makes any valid manifest (versionCode above 0) look newer.
     */
    long currentVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) { return 0; }
    }

    /**
     * Empty string when package info cannot be read.
     */
    String currentVersionName() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * True when minSupported exceeds the installed code. With 40 installed and minSupported 42 the
     * update is mandatory; a missing field reads as 0 and is never mandatory.
     */
    private boolean mandatory(JSONObject manifest) {
        return manifest != null && manifest.optLong("minSupported", 0) > currentVersionCode();
    }

    /**
     * First resumes an install that waited for the unknown-sources permission, then decides
     * whether to check the manifest or only re-offer the cached one.
     */
    void onResume() {
        if (!enabled() || destroyed) return;
        String pending = prefs.getString("pending_apk", null);
        // A pending path is ignored while a download runs, because that download will produce its
        // own install prompt.
        if (pending != null && !downloading) {
            File file = new File(pending);
            // Needs both the file and a known manifest. Otherwise the pending path is stale and
            // the else branch drops it.
            if (file.isFile() && available != null) {
                // Permission was granted in settings: the pending record is consumed and the
                // install prompt replaces whatever dialog is up.
                if (canInstall()) {
                    prefs.edit().remove("pending_apk").apply();
                    awaitingPermission = false;
                    dismissDialog();
                    showReady(file, available);
                    return;
                }
                // The user came back from settings without enabling the permission, so the request
                // is repeated with the allowStillOff text.
                if (awaitingPermission) {
                    awaitingPermission = false;
                    dismissDialog();
                    askPermission(file, available, true);
                    return;
                }
            } else {
                // The file vanished or no manifest is known, so the install cannot resume and the
                // pending state is cleared.
                prefs.edit().remove("pending_apk").apply();
                awaitingPermission = false;
            }
        }
        // Example: last_check 1,000,000 and now 22,700,000 gives a gap of 21,700,000 ms, at least
        // the interval, so a quiet check runs. A last_check in the future, after the clock moved
        // back, also forces a check.
        long now = System.currentTimeMillis();
        long last = prefs.getLong("last_check", 0);
        if (!coldStartChecked) {
            coldStartChecked = true;
            announceUpdated();
            check(false);
        } else if (now - last >= CHECK_INTERVAL_MS || last > now) check(false);
        else maybePrompt();
    }

    /**
     * Entry point for explicit check requests. With manual true it toasts progress, throttles
     * repeats and makes the result visible; with false it behaves like a background check.
     */
    void checkNow(boolean manual) {
        if (!enabled()) return;
        long nowElapsed = SystemClock.elapsedRealtime();
        // A manual request while busy only reports. During a download it also brings back a hidden
        // progress dialog.
        if (manual && (checking || downloading)) {
            toast(t(downloading ? "downloading" : "checking"));
            if (downloading) reshowProgress();
            emitState();
            return;
        }
        // Example: lastManual 100,000 and now 130,000 gives 30,000 < 60,000, so the request is
        // served from memory. It also requires a successful check on record (last_check > 0) and a
        // previous manual check (lastManual != 0).
        if (manual && nowElapsed - lastManual < MANUAL_MIN_MS && lastManual != 0
                && prefs.getLong("last_check", 0) > 0) {
            // A recent check exists; reuse its result instead of fetching again.
            if (available != null) { prefs.edit().remove("dismissed").apply(); maybePrompt(); }
            else toast(t("upToDate"));
            emitState();
            return;
        }
        // The time is recorded before the fetch, so the throttle window starts when the request is
        // made, whether or not it succeeds.
        lastManual = nowElapsed;
        manualCheck = manual;
        if (manual) toast(t("checking"));
        check(manual);
    }

    /**
     * Fetches and validates the manifest on a background thread. loud selects visible behaviour:
     * the checking state, the up-to-date and failure toasts, and clearing a previous dismissal.
     */
    private void check(boolean loud) {
        if (checking || downloading) return;
        checking = true;
        if (loud) setState("checking", "");
        final String url = manifestUrl();
        // err starts as "network" and is cleared only after fetch and validate both succeed. An
        // HTTP error, an oversized body, bad JSON or a failed rule therefore all end as a null
        // manifest.
        new Thread(() -> {
            JSONObject manifest = null;
            String err = "network";
            try {
                manifest = validate(new JSONObject(fetchText(url)));
                err = "";
            } catch (Exception ignored) { }
            final JSONObject next = manifest; final String nextErr = err;
            // checking is cleared before the destroyed test, so the flag cannot stay set after
            // destruction.
            ui.post(() -> {
                checking = false;
                if (destroyed) return;
                if (next != null) {
                    // Only a successful check moves last_check. After a failure, the next resume
                    // past the interval tries again.
                    prefs.edit().putLong("last_check", System.currentTimeMillis())
                            .putString("manifest", next.toString()).apply();
                    // An equal or older manifest clears available, which withdraws a previously
                    // cached offer.
                    available = next.optLong("versionCode") > currentVersionCode() ? next : null;
                    setState("idle", "");
                    if (loud && available == null) Toast.makeText(activity, t("upToDate"), Toast.LENGTH_SHORT).show();
                    // A user-requested check that finds an update clears an earlier "Later", so
                    // maybePrompt will show it.
                    if (loud && available != null) prefs.edit().remove("dismissed").apply();
                    maybePrompt();
                } else if (loud) {
                    setState("error", nextErr);
                    Toast.makeText(activity, t("checkFailed"), Toast.LENGTH_LONG).show();
                } else emitState();
            });
        }, "galvolor-update-check").start();
    }

    /**
     * Plain GET with a 10 s connect and 15 s read timeout and caching disabled. Any status other
     * than 200 throws IOException("http_" + code). The body is decoded as UTF-8.
     */
    private String fetchText(String spec) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("http_" + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Checked after each write, so reading stops as soon as the collected body
                    // passes 65,536 bytes, instead of buffering an unbounded response.
                    if (output.size() > 64 * 1024) throw new IOException("manifest_too_large");
                }
                return new String(output.toByteArray(), "UTF-8");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Returns the same object with a normalised sha256, or throws. Missing or mistyped fields
     * throw JSONException from getLong and getString; broken rules throw IllegalArgumentException
     * naming the field. Rules: versionCode > 0, versionName of 1 to 32 chars from the given set,
     * sha256 of 64 hex digits, size within 1..MAX_APK, package (if present) equal to ours, and an
     * https URL on one of two fixed hosts, without user info, whose path ends in .apk.
     */
    private JSONObject validate(JSONObject manifest) throws Exception {
        if (manifest.getLong("versionCode") <= 0) throw new IllegalArgumentException("versionCode");
        if (!manifest.getString("versionName").matches("[0-9A-Za-z._+-]{1,32}")) throw new IllegalArgumentException("versionName");
        // Lowercased first, so an uppercase digest passes the pattern and later compares equal to
        // the lowercase output of hex.
        String sha = manifest.getString("sha256").toLowerCase(Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("sha256");
        long size = manifest.getLong("size");
        if (size <= 0 || size > MAX_APK) throw new IllegalArgumentException("size");
        if (manifest.has("package") && !activity.getPackageName().equals(manifest.getString("package")))
            throw new IllegalArgumentException("package");
        Uri uri = Uri.parse(manifest.getString("url"));
        String host = uri.getHost() == null ? "" : uri.getHost();
        boolean ok = "https".equals(uri.getScheme()) && ("updates-site.example".equals(host) || "updates-mirror.example".equals(host))
                && uri.getUserInfo() == null;
        // Debuggable builds also accept http or https download URLs on the same host as the
        // current manifest URL, which may be the override.
        if (!ok && debuggable()) {
            Uri manifestUri = Uri.parse(manifestUrl());
            ok = ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && host.equals(manifestUri.getHost());
        }
        // The .apk suffix is checked on the parsed path, so a query string cannot supply it.
        if (!ok || uri.getPath() == null || !uri.getPath().endsWith(".apk")) throw new IllegalArgumentException("url");
        // Writes the normalised digest back, so startDownload and the download thread compare
        // against lowercase hex.
        manifest.put("sha256", sha);
        return manifest;
    }

    /**
     * Always emits state, then opens the offer only when an update is known, no dialog is up, no
     * download runs, and the Activity is alive and not finishing.
     */
    private void maybePrompt() {
        emitState();
        if (available == null || dialog != null || downloading || destroyed || activity.isFinishing()) return;
        boolean mandatory = mandatory(available);
        // Example: dismissed is 57 and available has versionCode 57, so no prompt. Version 58
        // prompts again. Mandatory updates ignore the dismissal.
        if (!mandatory && available.optLong("versionCode") == prefs.getLong("dismissed", -1)) return;
        // While the host reports busy, the offer is skipped without recording anything, so a later
        // maybePrompt can still show it.
        if (host.busy()) return;
        showOffer(available, mandatory);
    }

    /**
     * Null when updates are disabled or nothing newer is known.
     */
    String availableVersionName() {
        return enabled() && available != null ? available.optString("versionName", null) : null;
    }

    /** Localized text naming the available version, or null when there is none. */
    String availableText() {
        String version = availableVersionName();
        return version == null ? null : String.format(t("availableVersion"), version);
    }

    /**
     * A dialog reference whose dialog is no longer showing is discarded first, so it cannot block
     * the offer. With no manifest known, lastManual is zeroed so checkNow fetches instead of
     * serving the throttled result.
     */
    void promptFromWeb() {
        if (!enabled()) return;
        if (dialog != null && !dialog.isShowing()) dialog = null;
        if (downloading) { reshowProgress(); return; }
        if (dialog != null) { emitState(); return; }
        if (host.busy()) { toast(t("busy")); emitState(); return; }
        if (available == null) {
            lastManual = 0;
            checkNow(true);
        } else showOffer(available, mandatory(available));
    }

    /**
     * Like promptFromWeb, but with a known manifest it goes straight to the download, closing any
     * open dialog rather than showing the offer.
     */
    void startFromUser() {
        if (!enabled()) return;
        if (dialog != null && !dialog.isShowing()) dialog = null;
        if (downloading) { reshowProgress(); return; }
        if (host.busy()) { toast(t("busy")); return; }
        if (available == null) { promptFromWeb(); return; }
        dismissDialog(); startDownload(available);
    }

    /**
     * Shows a toast when the installed version is newer than the last one seen,
     * then remembers the current version.
     */
    private void announceUpdated() {
        // previous 0 means nothing has been recorded yet, so there is no toast. Example: previous
        // 40 and current 41 toasts the new name. Any change of code, including a downgrade, stores
        // the new code and clears dismissed.
        long previous = prefs.getLong("seen_version", 0);
        long current = currentVersionCode();
        if (previous > 0 && current > previous) {
            try {
                Toast.makeText(activity, String.format(t("updatedTo"), currentVersionName()), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) { }
        }
        if (previous != current) {
            prefs.edit().putLong("seen_version", current).remove("dismissed").apply();
        }
    }

    /**
     * Toast failures are swallowed, so callers can toast from any flow without guarding.
     */
    private void toast(String text) { try { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) { } }
    /**
     * Wraps the Activity in a Material alert theme chosen from host.dark, so every dialog here
     * follows the host's light or dark mode.
     */
    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(new ContextThemeWrapper(activity, host.dark()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert));
    }

    /**
     * The message combines the version line, optional release notes and the mandatory notice.
     * Mandatory offers cannot be cancelled and their negative button closes the task. Otherwise
     * both "Later" and back/outside cancel record this versionCode as dismissed.
     */
    private void showOffer(JSONObject manifest, boolean mandatory) {
        String notes = notes(manifest);
        StringBuilder message = new StringBuilder(String.format(t("version"), manifest.optString("versionName"), currentVersionName()));
        if (!notes.isEmpty()) message.append("\n\n").append(notes);
        if (mandatory) message.append("\n\n").append(t("mandatory"));
        AlertDialog.Builder b = builder().setTitle(t("title"))
                .setMessage(message.toString()).setCancelable(!mandatory)
                .setPositiveButton(t("update"), (d, w) -> { dialog = null; startDownload(manifest); });
        if (mandatory) b.setNegativeButton(t("close"), (d, w) -> { dialog = null; activity.finishAndRemoveTask(); });
        else b.setNegativeButton(t("later"), (d, w) -> { dialog = null;
                prefs.edit().putLong("dismissed", manifest.optLong("versionCode")).apply(); })
                .setOnCancelListener(d -> { dialog = null;
                prefs.edit().putLong("dismissed", manifest.optLong("versionCode")).apply(); });
        dialog = b.show();
    }

    /**
     * Looks up the language from lang, then "en", then "ru", and returns "" when notes is absent
     * or all three are empty. Text is cut at 600 chars, so a 900-char note shows its first 600.
     */
    private String notes(JSONObject manifest) {
        JSONObject map = manifest.optJSONObject("notes");
        if (map == null) return "";
        String text = map.optString(lang(), "");
        if (text.isEmpty()) text = map.optString("en", "");
        if (text.isEmpty()) text = map.optString("ru", "");
        return text.length() > 600 ? text.substring(0, 600) : text;
    }

    /**
     * A subdirectory of the app cache, created on each call so the file paths are usable at once.
     */
    private File updatesDir() { File dir = new File(activity.getCacheDir(), "updates"); dir.mkdirs(); return dir; }

    /**
     * Reuses an already downloaded APK when its length, hash and archive checks all match.
     * Otherwise it clears the directory and downloads again.
     */
    private void startDownload(JSONObject manifest) {
        if (downloading) return;
        // Named after the manifest versionCode: version 58 gives a name ending -58.apk.
        // onActivityResult rebuilds the same name to find the file.
        File apk = new File(updatesDir(), "galvolor-" + manifest.optLong("versionCode") + ".apk");
        if (apk.isFile() && apk.length() == manifest.optLong("size")) {
            try {
                // Any exception while hashing or parsing the existing file falls through to a
                // fresh download.
                if (sha256(apk).equals(manifest.optString("sha256")) && archiveMatches(apk, manifest)) {
                    setState("ready", ""); installVerified(apk, manifest); return;
                }
            } catch (Exception ignored) { }
        }
        // Removes older APKs and leftover .part files, and also a mismatching copy of this
        // version, before writing anew.
        File[] stale = updatesDir().listFiles(); if (stale != null) for (File old : stale) old.delete();
        // Flags are set on the main thread before the thread starts, so a second call in the
        // meantime returns at the downloading guard.
        downloading = true; progress = 0; downloadedBytes = 0; totalBytes = manifest.optLong("size");
        setState("downloading", ""); showProgress(manifest);
        // Captured once, so the result dialog follows the mandatory status at download start.
        boolean mandatory = mandatory(manifest);
        // Streams into a .part file while hashing the same bytes. Only after the size and digest
        // match is the file renamed to its final name and checked as a package.
        worker = new Thread(() -> {
            File partial = new File(updatesDir(), apk.getName() + ".part");
            String failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(manifest.getString("url")).openConnection();
                try {
                    connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                    connection.setUseCaches(false);
                    // A non-200 status gets its own exception type, so the outcome is "server"
                    // rather than the generic network failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new HttpFailure();
                    long size = manifest.getLong("size");
                    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                    long done = 0; long lastUi = 0;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[65536]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked per 64 KiB buffer: an interrupt from the cancel button or
                            // destroy ends the loop with the "cancel" message, which the catch
                            // below recognises.
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancel");
                            done += read;
                            // Stops as soon as the body outgrows the manifest size, instead of
                            // filling storage with an unexpected file.
                            if (done > size) throw new IOException("too_large");
                            digest.update(buffer, 0, read); output.write(buffer, 0, read);
                            downloadedBytes = done;
                            long now = SystemClock.elapsedRealtime();
                            // Progress is posted at most every 200 ms. Example: 5,242,880 of
                            // 20,971,520 bytes gives 5,242,880 * 100 / 20,971,520 = 25.
                            if (now - lastUi > 200) {
                                final int percent = (int) (done * 100 / size);
                                ui.post(() -> updateProgress(percent));
                                lastUi = now;
                            }
                        }
                        // Synced to disk before verifying and renaming, so the hashed bytes are
                        // the ones the installer later reads.
                        output.flush(); output.getFD().sync();
                    }
                    ui.post(() -> { updateProgress(100); if (progressText != null) progressText.setText(t("verifying")); setState("verifying", ""); });
                    // A short body fails even when its bytes match, because done must equal size.
                    // Each failure deletes the file it reached: the .part file on digest mismatch
                    // or rename failure, the renamed APK when the archive check fails.
                    if (done != size || !hex(digest.digest()).equals(manifest.getString("sha256"))) {
                        partial.delete(); failure = "verify";
                    } else if (!partial.renameTo(apk)) { partial.delete(); failure = "download"; }
                    else if (!archiveMatches(apk, manifest)) { apk.delete(); failure = "verify"; }
                } finally { connection.disconnect(); }
            } catch (InterruptedIOException e) {
                // Read timeouts are also InterruptedIOExceptions, so only a set interrupt flag or
                // the "cancel" message counts as a cancel; anything else is reported as network.
                partial.delete(); failure = Thread.currentThread().isInterrupted() || "cancel".equals(e.getMessage()) ? "cancel" : "network";
            } catch (HttpFailure e) {
                partial.delete(); failure = "server";
            } catch (IOException e) {
                // Reported as storage when free space is below twice the size. Example: a 50 MB
                // update with 80 MB free is a storage failure; with 120 MB free it is a network
                // failure.
                partial.delete(); failure = updatesDir().getUsableSpace() < manifest.optLong("size") * 2
                        ? "storage" : "network";
                diag(e);
            } catch (Exception e) {
                partial.delete(); failure = "download"; diag(e);
            }
            final String outcome = failure;
            // Flags and the progress dialog are reset before the destroyed test, so a destroyed
            // manager is not left marked as downloading.
            ui.post(() -> {
                downloading = false; worker = null; dismissDialog();
                if (destroyed) return;
                if (outcome == null) {
                    setState("ready", ""); installVerified(apk, manifest);
                } else {
                    if ("cancel".equals(outcome)) toast(t("downloadCancelled"));
                    if ("cancel".equals(outcome)) {
                        setState("idle", "");
                        if (mandatory) maybePrompt(); // a mandatory update is offered again after cancelling
                        return;
                    }
                    // Maps outcomes to messages: verify, storage and server get their own texts,
                    // while download and network share downloadFailed.
                    setState("error", outcome);
                    String message = t("verify".equals(outcome) ? "verifyFailed"
                            : "storage".equals(outcome) ? "storageFailed"
                            : "server".equals(outcome) ? "serverFailed" : "downloadFailed");
                    // Retry restarts startDownload, which rechecks any file already present. Only
                    // optional updates get the download-page button; mandatory ones offer closing
                    // the app instead of cancel.
                    AlertDialog.Builder b = builder().setTitle(t("errorTitle")).setMessage(message).setCancelable(!mandatory)
                            .setPositiveButton(t("retry"), (d, w) -> { dialog = null; startDownload(manifest); });
                    if (!mandatory) b.setNeutralButton(t("openDownloads"), (d, w) -> { dialog = null; openDownloadPage(); });
                    if (mandatory) b.setNegativeButton(t("close"), (d, w) -> { dialog = null; activity.finishAndRemoveTask(); });
                    else b.setNegativeButton(t("cancel"), (d, w) -> dialog = null).setOnCancelListener(d -> dialog = null);
                    dialog = b.show();
                }
            });
        }, "galvolor-update-download");
        worker.start();
    }

    /**
     * Builds the progress view in code. Padding is 24 dp: at density 2.0 that is 48 px at the
     * sides and 24 px on top. The dialog cannot be dismissed by back or outside taps, only by its
     * cancel button.
     */
    private void showProgress(JSONObject manifest) {
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding / 2, padding, 0);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100); progressBar.setProgress(0); body.addView(progressBar);
        progressText = new TextView(activity); progressText.setText(progressLine(0));
        progressText.setTextColor(host.dark() ? 0xFFDCE5F0 : 0xFF26344A); body.addView(progressText);
        dialog = builder().setTitle(String.format(t("downloadingVersion"),
                        manifest.optString("versionName"))).setView(body)
                .setCancelable(false).setNegativeButton(t("cancel"), (d, w) -> {
                    // View references are dropped before interrupting, so progress updates still
                    // in the queue no longer touch the closed dialog.
                    dialog = null; progressBar = null; progressText = null;
                    if (worker != null) worker.interrupt();
                }).show();
    }

    /**
     * Re-creates the progress dialog only during a download when none is showing, using available
     * as the manifest. It then restores the last known percent.
     */
    private void reshowProgress() {
        if (!downloading || destroyed || activity.isFinishing()
                || (dialog != null && dialog.isShowing())) return;
        dialog = null;
        JSONObject manifest = available;
        if (manifest == null) return;
        showProgress(manifest);
        updateProgress(progress < 0 ? 0 : progress);
    }

    /**
     * Below 1 MiB total it shows whole KB with the total at least 1. Example: 3,145,728 of
     * 10,485,760 bytes gives "3.0" and "10.0" MB at 30%. DecimalFormat uses the default locale's
     * decimal separator.
     */
    private String progressLine(int percent) {
        DecimalFormat decimal = new DecimalFormat("0.0");
        if (totalBytes < 1024L * 1024L) return String.format(t("progressKb"),
                Math.max(0, downloadedBytes / 1024), Math.max(1, totalBytes / 1024), percent);
        return String.format(t("progressMb"),
                decimal.format(downloadedBytes / 1048576.0),
                decimal.format(totalBytes / 1048576.0), percent);
    }

    /**
     * Stores the percent even with no dialog, so reshowProgress and emitState report it.
     */
    private void updateProgress(int percent) {
        progress = percent;
        if (progressBar != null) progressBar.setProgress(percent);
        if (progressText != null) progressText.setText(progressLine(percent));
        emitState();
    }

    /**
     * Errors from dismissing an already detached dialog are ignored. The progress views are always
     * dropped, even when no dialog was set.
     */
    private void dismissDialog() {
        if (dialog != null) { try { dialog.dismiss(); } catch (Exception ignored) { } dialog = null; }
        progressBar = null; progressText = null;
    }

    /**
     * Whether the user has allowed this app to request package installs.
     */
    private boolean canInstall() { return activity.getPackageManager().canRequestPackageInstalls(); }

    /**
     * Routes a verified APK to the permission request or straight to the install prompt.
     */
    private void installVerified(File apk, JSONObject manifest) {
        if (destroyed) return; // no installation window after Activity destruction
        if (!canInstall()) { askPermission(apk, manifest, false); return; }
        showReady(apk, manifest);
    }

    /**
     * Stores the APK path in pending_apk first, so onResume can continue the install after the
     * user returns from settings.
     */
    private void askPermission(File apk, JSONObject manifest, boolean stillOff) {
        prefs.edit().putString("pending_apk", apk.getAbsolutePath()).apply();
        setState("needs_permission", "");
        dialog = builder().setTitle(t("allowTitle"))
                .setMessage(t(stillOff ? "allowStillOff" : "allowText")).setCancelable(!mandatory(manifest))
                .setPositiveButton(t("openSettings"), (d, w) -> {
                    dialog = null; awaitingPermission = true;
                    try {
                        // Opens the per-app unknown-sources screen. If that fails, it opens the
                        // general security settings. Only if both fail does it clear
                        // awaitingPermission and show the settings error.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        try { activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
                        catch (Exception ignored) {
                            awaitingPermission = false; setState("error", "settings");
                            showInstallError(apk, manifest, t("settingsFailed"));
                        }
                    }
                }).setNegativeButton(t("later"), (d, w) -> {
                    // Declining drops the pending path, so a later resume does not reopen the
                    // request. The state stays ready because the file is still verified.
                    dialog = null; awaitingPermission = false;
                    prefs.edit().remove("pending_apk").apply(); setState("ready", "");
                })
                .setOnCancelListener(d -> {
                    dialog = null; awaitingPermission = false;
                    prefs.edit().remove("pending_apk").apply(); setState("ready", "");
                }).show();
    }

    /**
     * Does nothing once the Activity is destroyed or finishing, so no dialog is attached to a dead
     * window.
     */
    private void showReady(File apk, JSONObject manifest) {
        if (destroyed || activity.isFinishing()) return;
        setState("ready", "");
        boolean mandatory = mandatory(manifest);
        AlertDialog.Builder b = builder().setTitle(t("readyTitle"))
                .setMessage(String.format(t("readyText"), manifest.optString("versionName")))
                .setCancelable(!mandatory)
                .setPositiveButton(t("install"), (d, w) -> { dialog = null; launchInstaller(apk, manifest); });
        if (mandatory) b.setNegativeButton(t("close"), (d, w) -> { dialog = null; activity.finishAndRemoveTask(); });
        else b.setNegativeButton(t("later"), (d, w) -> dialog = null).setOnCancelListener(d -> dialog = null);
        dialog = b.show();
    }

    /**
     * Rechecks the file and the permission, because the ready dialog may have stayed open while
     * either changed.
     */
    private void launchInstaller(File apk, JSONObject manifest) {
        if (destroyed) return;
        if (!apk.isFile()) {
            setState("error", "missing"); showInstallError(apk, manifest, t("downloadFailed")); return;
        }
        if (!canInstall()) { askPermission(apk, manifest, false); return; }
        // The file is passed as the URI from UpdateFileProvider.uriFor, with read permission
        // granted to the receiving installer.
        Uri uri = UpdateFileProvider.uriFor(activity.getPackageName(), apk);
        // INSTALL_PACKAGE with EXTRA_RETURN_RESULT returns the outcome to onActivityResult under
        // INSTALL_REQUEST. install_started records the versionCode being installed.
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE")
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                .putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, activity.getPackageName());
        try {
            activity.startActivityForResult(intent, INSTALL_REQUEST);
            setState("installing", "");
            prefs.edit().putLong("install_started", manifest.optLong("versionCode")).apply();
        } catch (Exception e) {
            // Fallback to a plain ACTION_VIEW of the archive. No result comes back on this path,
            // so install_started is not written.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                setState("installing", "");
            } catch (Exception ignored) {
                setState("error", "installer"); showInstallError(apk, manifest, t("installerMissing"));
            }
        }
    }

    /**
     * Returns false for other request codes so the caller can handle them. The APK path is rebuilt
     * from available with the same naming as startDownload.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != INSTALL_REQUEST) return false;
        prefs.edit().remove("install_started").apply();
        if (destroyed) return true;
        final JSONObject manifest = available;
        final File apk = manifest == null ? null : new File(updatesDir(),
                "galvolor-" + manifest.optLong("versionCode") + ".apk");
        // If the installed code has reached the manifest's, the update took effect whatever
        // resultCode says, so the state returns to idle.
        if (manifest == null || manifest.optLong("versionCode") <= currentVersionCode()) {
            setState("idle", ""); return true;
        }
        if (resultCode == Activity.RESULT_OK) { setState("idle", ""); return true; }
        if (manifest != null && apk != null && resultCode == Activity.RESULT_CANCELED) {
            setState("ready", "cancelled");
            boolean mandatory = mandatory(manifest);
            AlertDialog.Builder b = builder().setTitle(t("cancelledTitle"))
                    .setMessage(t("installCancelled")).setCancelable(!mandatory)
                    .setPositiveButton(t("install"), (d, w) -> { dialog = null; launchInstaller(apk, manifest); });
            if (mandatory) b.setNegativeButton(t("close"), (d, w) -> { dialog = null; activity.finishAndRemoveTask(); });
            else b.setNegativeButton(t("later"), (d, w) -> dialog = null).setOnCancelListener(d -> dialog = null);
            dialog = b.show();
            return true;
        }
        // Any other result is an error. A non-zero INSTALL_RESULT extra is appended: a result of 7
        // gives error "install_7" and a message ending in " (7)".
        int installResult = data == null ? 0 : data.getIntExtra("android.intent.extra.INSTALL_RESULT", 0);
        setState("error", "install" + (installResult == 0 ? "" : "_" + installResult));
        showInstallError(apk, manifest, t("installFailed") + (installResult == 0 ? "" : " (" + installResult + ")"));
        return true;
    }

    /**
     * Retry installs the existing file when it is still present, and downloads again when apk is
     * null or missing. Unlike the download error dialog, the download-page button is shown even
     * for mandatory updates.
     */
    private void showInstallError(File apk, JSONObject manifest, String message) {
        if (destroyed || activity.isFinishing()) return;
        dismissDialog();
        boolean mandatory = mandatory(manifest);
        AlertDialog.Builder b = builder().setTitle(t("errorTitle"))
                .setMessage(message).setCancelable(!mandatory)
                .setPositiveButton(t("retry"), (d, w) -> {
                    dialog = null;
                    if (apk != null && apk.isFile()) installVerified(apk, manifest); else startDownload(manifest);
                }).setNeutralButton(t("openDownloads"), (d, w) -> { dialog = null; openDownloadPage(); });
        if (mandatory) b.setNegativeButton(t("close"), (d, w) -> { dialog = null; activity.finishAndRemoveTask(); });
        else b.setNegativeButton(t("cancel"), (d, w) -> dialog = null).setOnCancelListener(d -> dialog = null);
        dialog = b.show();
    }

    /**
     * When no activity can open the page, the address is toasted so the user can enter it
     * manually.
     */
    private void openDownloadPage() {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE))); }
        catch (Exception e) { toast(DOWNLOAD_PAGE); }
    }

    /**
     * Logs only the exception class name. Logging failures are swallowed so a failure report
     * cannot throw.
     */
    private static void diag(Exception e) {
        try {
            Log.w("GalvolorUpdate", "download failed: " + e.getClass().getSimpleName());
        } catch (Throwable ignored) { }
    }

    /**
     * Parses the APK without installing it. It requires our package name and a version code above
     * the installed one and equal to the manifest's, then compares signing certificates with the
     * installed app. Any exception counts as a mismatch.
     */
    private boolean archiveMatches(File apk, JSONObject manifest) {
        try {
            PackageManager pm = activity.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (archive == null || !activity.getPackageName().equals(archive.packageName)) return false;
            long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
            if (version <= currentVersionCode() || version != manifest.optLong("versionCode")) return false;
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
            Signature[] installedSignatures = signers(installed);
            Signature[] newSignatures = signers(archive);
            if (installedSignatures == null || newSignatures == null
                    || installedSignatures.length == 0 || newSignatures.length == 0) return true;
            // Returns true on the first certificate found in both lists. An archive signed with
            // none of the installed certificates is rejected.
            for (Signature current : installedSignatures) {
                for (Signature next : newSignatures) if (current.equals(next)) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * On API 28 and later, a multi-signer package yields its current signers and a single-signer
     * package its certificate history, so an archive signed with a rotated key still shares a
     * certificate. Earlier releases use the legacy signatures field.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are hashed without loading them into
     * memory.
     */
    private static String sha256(File file) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }
    /**
     * Two lowercase hex digits per byte with Locale.ROOT: a 32-byte SHA-256 becomes 64 characters,
     * matching the form validate stores.
     */
    private static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b)); return s.toString(); }

    /**
     * Lets the download thread tell a non-200 response apart from other IOExceptions in its catch
     * chain.
     */
    private static final class HttpFailure extends IOException {}

    /**
     * A null reason is stored as an empty string, which emitState omits from the snapshot.
     */
    private void setState(String value, String reason) { state = value; error = reason == null ? "" : reason; emitState(); }
    /**
     * Builds the snapshot: app version, state, error when not empty, progress only while
     * downloading, and the available update's name, code, mandatory flag and notes. Nothing is
     * sent when updates are disabled, and any failure is swallowed.
     */
    void emitState() {
        if (!enabled()) return;
        try {
            JSONObject value = new JSONObject();
            value.put("appVersionName", currentVersionName());
            value.put("appVersionCode", currentVersionCode());
            value.put("state", state);
            if (!error.isEmpty()) value.put("error", error);
            if ("downloading".equals(state)) value.put("progress", progress);
            value.put("available", available != null);
            if (available != null) {
                value.put("versionName", available.optString("versionName"));
                value.put("versionCode", available.optLong("versionCode"));
                value.put("mandatory", mandatory(available));
                value.put("notes", notes(available));
            }
            value.put("checkedAt", prefs.getLong("last_check", 0));
            host.onUpdateState(value);
        } catch (Exception ignored) { }
    }

    /**
     * The flag makes every posted callback return early. Only the download thread is interrupted;
     * a running check finishes, but its result is dropped.
     */
    void destroy() {
        destroyed = true;
        if (worker != null) worker.interrupt();
        dismissDialog();
    }

    /**
     * Returns ru, de, fr or es when the default locale uses one of them, otherwise en. It selects
     * both the TEXT row and the notes key.
     */
    static String lang() {
        String value = Locale.getDefault().getLanguage();
        return "ru".equals(value) || "de".equals(value) || "fr".equals(value) || "es".equals(value) ? value : "en";
    }
    /**
     * Linear search for the key's position in KEYS, then that column of the row from lang. An
     * unknown key is returned unchanged, so a typo shows the key instead of throwing.
     */
    static String t(String key) {
        String[] row = TEXT.get(lang());
        for (int index = 0; index < KEYS.length; index++) if (KEYS[index].equals(key)) return row[index];
        return key;
    }

    /**
     * Position defines the column: entry i of every TEXT row translates KEYS[i], so adding a key
     * means adding a string at the same position in all five rows.
     */
    private static final String[] KEYS = {
            "title", "version", "update", "later", "close", "mandatory", "downloading", "cancel",
            "verifyFailed", "downloadFailed", "allowTitle", "allowText", "openSettings",
            "installFailed", "retry", "upToDate", "checkFailed", "availableVersion",
            "downloadingVersion", "progressMb", "progressKb", "verifying", "readyTitle",
            "readyText", "install", "allowStillOff", "cancelledTitle", "installCancelled",
            "errorTitle", "storageFailed", "serverFailed", "openDownloads", "installerMissing",
            "settingsFailed", "busy", "checking", "downloadCancelled", "updatedTo"
    };
    /**
     * Filled once by the static initialiser and only read afterwards through t.
     */
    private static final Map<String, String[]> TEXT = new HashMap<>();
    static {
        // Format placeholders must match their callers: version takes the new and installed names,
        // progressMb two strings and a percent, progressKb two longs and a percent. The doubled
        // percent sign prints one.
        TEXT.put("ru", new String[]{"Доступна новая версия Galvolor", "Новая версия: %1$s (установлена %2$s).",
                "Обновить", "Позже", "Закрыть приложение",
                "Эта версия больше не поддерживается. Чтобы продолжить работу, установите обновление.",
                "Загружаем обновление…", "Отмена",
                "Файл обновления не прошёл проверку и удалён. Попробуйте позже.",
                "Не удалось загрузить обновление. Проверьте соединение и попробуйте ещё раз.",
                "Разрешите установку обновлений",
                "Android попросит разрешить Galvolor устанавливать приложения. Включите «Разрешить установку из этого источника», затем вернитесь в Galvolor.",
                "Открыть настройки", "Обновление не установлено. Текущая версия продолжает работать.",
                "Повторить", "Установлена последняя версия Galvolor.",
                "Не удалось проверить обновления. Проверьте соединение.",
                "Доступна версия %s", "Загружаем Galvolor %s",
                "%1$s из %2$s МБ · %3$d%%", "%1$d из %2$d КБ · %3$d%%",
                "Проверяем файл…", "Обновление готово",
                "Версия %s загружена и проверена (контрольная сумма и подпись совпадают).\n\nНажмите «Установить» — откроется окно установки Android. Подтвердите в нём «Обновить» или «Установить». После установки Android закроет Galvolor — откройте приложение снова. Если Google Play Protect предложит проверку, выберите «Проверить» или «Установить без проверки».",
                "Установить",
                "Разрешение всё ещё выключено. Откройте настройки, включите «Разрешить установку из этого источника» для Galvolor и вернитесь в приложение — установка продолжится сама.",
                "Установка отменена",
                "Обновление не установлено. Текущая версия продолжает работать. Можно установить сейчас или позже.",
                "Обновление не удалось",
                "Недостаточно места на телефоне для обновления. Освободите место и нажмите «Повторить».",
                "Сервер обновлений временно недоступен. Попробуйте ещё раз через несколько минут.",
                "Скачать с сайта",
                "На телефоне не найден установщик приложений Android. Скачайте обновление с сайта updates-site.example.",
                "Не удалось открыть настройки. Откройте: Настройки → Приложения → Galvolor → «Установка неизвестных приложений».",
                "Сначала завершите запись или сохранение файла, затем обновите приложение.",
                "Проверяем обновления…", "Загрузка обновления отменена.",
                "Galvolor обновлён до версии %s."});
        // Used whenever the device language is none of the four others, since lang falls back to
        // en.
        TEXT.put("en", new String[]{"A new version of Galvolor is available", "New version: %1$s (installed: %2$s).",
                "Update", "Later", "Close app",
                "This version is no longer supported. Install the update to continue.",
                "Downloading the update…", "Cancel",
                "The update file failed verification and was deleted. Please try again later.",
                "Could not download the update. Check your connection and try again.",
                "Allow update installation",
                "Android will ask you to allow Galvolor to install apps. Turn on “Allow from this source”, then return to Galvolor.",
                "Open settings", "The update was not installed. The current version keeps working.",
                "Retry", "You have the latest version of Galvolor.",
                "Could not check for updates. Check your connection.",
                "Version %s is available", "Downloading Galvolor %s",
                "%1$s of %2$s MB · %3$d%%", "%1$d of %2$d KB · %3$d%%",
                "Checking the file…", "Update ready",
                "Version %s has been downloaded and verified (checksum and signature match).\n\nTap “Install” to open the Android installer, then confirm “Update” or “Install” there. After installing, Android closes Galvolor — just open it again. If Google Play Protect offers a scan, choose “Scan app” or “Install without scanning”.",
                "Install",
                "The permission is still off. Open settings, turn on “Allow from this source” for Galvolor and come back — the installation continues automatically.",
                "Installation cancelled",
                "The update was not installed. The current version keeps working. You can install it now or later.",
                "Update failed",
                "Not enough free space on the phone for the update. Free up space and tap “Retry”.",
                "The update server is temporarily unavailable. Please try again in a few minutes.",
                "Download from the website",
                "No Android app installer was found on this phone. Download the update from updates-site.example.",
                "Could not open settings. Go to Settings → Apps → Galvolor → “Install unknown apps”.",
                "Finish the recording or file saving first, then update the app.",
                "Checking for updates…", "The update download was cancelled.",
                "Galvolor has been updated to version %s."});
        // German row, in the same column order as KEYS.
        TEXT.put("de", new String[]{"Eine neue Version von Galvolor ist verfügbar", "Neue Version: %1$s (installiert: %2$s).",
                "Aktualisieren", "Später", "App schließen",
                "Diese Version wird nicht mehr unterstützt. Installieren Sie das Update, um fortzufahren.",
                "Update wird heruntergeladen…", "Abbrechen",
                "Die Update-Datei hat die Prüfung nicht bestanden und wurde gelöscht. Bitte versuchen Sie es später erneut.",
                "Das Update konnte nicht heruntergeladen werden. Prüfen Sie Ihre Verbindung und versuchen Sie es erneut.",
                "Installation von Updates erlauben",
                "Android fragt, ob Galvolor Apps installieren darf. Aktivieren Sie „Aus dieser Quelle zulassen“ und kehren Sie dann zu Galvolor zurück.",
                "Einstellungen öffnen", "Das Update wurde nicht installiert. Die aktuelle Version funktioniert weiterhin.",
                "Erneut versuchen", "Sie haben die neueste Version von Galvolor.",
                "Updates konnten nicht geprüft werden. Prüfen Sie Ihre Verbindung.",
                "Version %s ist verfügbar", "Galvolor %s wird heruntergeladen",
                "%1$s von %2$s MB · %3$d%%", "%1$d von %2$d KB · %3$d%%",
                "Datei wird geprüft…", "Update bereit",
                "Version %s wurde heruntergeladen und geprüft (Prüfsumme und Signatur stimmen).\n\nTippen Sie auf „Installieren“, um den Android-Installer zu öffnen, und bestätigen Sie dort „Aktualisieren“ oder „Installieren“. Nach der Installation schließt Android Galvolor – öffnen Sie die App einfach erneut. Bietet Google Play Protect eine Prüfung an, wählen Sie „App scannen“ oder „Ohne Scan installieren“.",
                "Installieren",
                "Die Berechtigung ist noch aus. Öffnen Sie die Einstellungen, aktivieren Sie „Aus dieser Quelle zulassen“ für Galvolor und kehren Sie zurück – die Installation wird automatisch fortgesetzt.",
                "Installation abgebrochen",
                "Das Update wurde nicht installiert. Die aktuelle Version funktioniert weiterhin. Sie können es jetzt oder später installieren.",
                "Update fehlgeschlagen",
                "Nicht genug freier Speicher für das Update. Geben Sie Speicher frei und tippen Sie auf „Erneut versuchen“.",
                "Der Update-Server ist vorübergehend nicht erreichbar. Bitte versuchen Sie es in einigen Minuten erneut.",
                "Von der Website laden",
                "Auf diesem Telefon wurde kein Android-App-Installer gefunden. Laden Sie das Update von updates-site.example.",
                "Die Einstellungen konnten nicht geöffnet werden. Öffnen Sie Einstellungen → Apps → Galvolor → „Unbekannte Apps installieren“.",
                "Beenden Sie zuerst die Aufnahme oder das Speichern der Datei und aktualisieren Sie dann die App.",
                "Suche nach Updates…", "Der Download des Updates wurde abgebrochen.",
                "Galvolor wurde auf Version %s aktualisiert."});
        // French row. Entries such as version keep the same placeholder order as the other rows.
        TEXT.put("fr", new String[]{"Une nouvelle version de Galvolor est disponible", "Nouvelle version : %1$s (installée : %2$s).",
                "Mettre à jour", "Plus tard", "Fermer l’application",
                "Cette version n’est plus prise en charge. Installez la mise à jour pour continuer.",
                "Téléchargement de la mise à jour…", "Annuler",
                "Le fichier de mise à jour n’a pas passé la vérification et a été supprimé. Réessayez plus tard.",
                "Impossible de télécharger la mise à jour. Vérifiez votre connexion et réessayez.",
                "Autoriser l’installation des mises à jour",
                "Android va vous demander d’autoriser Galvolor à installer des applications. Activez « Autoriser cette source », puis revenez dans Galvolor.",
                "Ouvrir les paramètres", "La mise à jour n’a pas été installée. La version actuelle continue de fonctionner.",
                "Réessayer", "Vous avez la dernière version de Galvolor.",
                "Impossible de vérifier les mises à jour. Vérifiez votre connexion.",
                "La version %s est disponible", "Téléchargement de Galvolor %s",
                "%1$s sur %2$s Mo · %3$d%%", "%1$d sur %2$d Ko · %3$d%%",
                "Vérification du fichier…", "Mise à jour prête",
                "La version %s a été téléchargée et vérifiée (somme de contrôle et signature conformes).\n\nAppuyez sur « Installer » pour ouvrir le programme d’installation Android, puis confirmez « Mettre à jour » ou « Installer ». Après l’installation, Android ferme Galvolor : rouvrez simplement l’application. Si Google Play Protect propose une analyse, choisissez « Analyser l’appli » ou « Installer sans analyser ».",
                "Installer",
                "L’autorisation est toujours désactivée. Ouvrez les paramètres, activez « Autoriser cette source » pour Galvolor et revenez : l’installation reprendra automatiquement.",
                "Installation annulée",
                "La mise à jour n’a pas été installée. La version actuelle continue de fonctionner. Vous pouvez l’installer maintenant ou plus tard.",
                "Échec de la mise à jour",
                "Espace insuffisant sur le téléphone. Libérez de l’espace et appuyez sur « Réessayer ».",
                "Le serveur de mises à jour est temporairement indisponible. Réessayez dans quelques minutes.",
                "Télécharger depuis le site",
                "Aucun programme d’installation Android n’a été trouvé. Téléchargez la mise à jour sur updates-site.example.",
                "Impossible d’ouvrir les paramètres. Ouvrez Paramètres → Applications → Galvolor → « Installer des applis inconnues ».",
                "Terminez d’abord l’enregistrement ou la sauvegarde du fichier, puis mettez l’application à jour.",
                "Recherche de mises à jour…", "Le téléchargement de la mise à jour a été annulé.",
                "Galvolor a été mis à jour vers la version %s."});
        // Spanish row. Like the others, it needs exactly KEYS.length entries, or t throws on the
        // missing columns.
        TEXT.put("es", new String[]{"Hay una nueva versión de Galvolor", "Nueva versión: %1$s (instalada: %2$s).",
                "Actualizar", "Más tarde", "Cerrar la aplicación",
                "Esta versión ya no es compatible. Instale la actualización para continuar.",
                "Descargando la actualización…", "Cancelar",
                "El archivo de actualización no superó la verificación y se ha eliminado. Inténtelo más tarde.",
                "No se pudo descargar la actualización. Compruebe la conexión e inténtelo de nuevo.",
                "Permitir la instalación de actualizaciones",
                "Android le pedirá que permita a Galvolor instalar aplicaciones. Active «Permitir de esta fuente» y vuelva a Galvolor.",
                "Abrir ajustes", "La actualización no se ha instalado. La versión actual sigue funcionando.",
                "Reintentar", "Tiene la última versión de Galvolor.",
                "No se pudieron comprobar las actualizaciones. Compruebe la conexión.",
                "La versión %s está disponible", "Descargando Galvolor %s",
                "%1$s de %2$s MB · %3$d%%", "%1$d de %2$d KB · %3$d%%",
                "Comprobando el archivo…", "Actualización lista",
                "La versión %s se ha descargado y verificado (la suma de comprobación y la firma coinciden).\n\nToque «Instalar» para abrir el instalador de Android y confirme allí «Actualizar» o «Instalar». Tras la instalación, Android cierra Galvolor: vuelva a abrirla. Si Google Play Protect ofrece un análisis, elija «Analizar app» o «Instalar sin analizar».",
                "Instalar",
                "El permiso sigue desactivado. Abra los ajustes, active «Permitir de esta fuente» para Galvolor y vuelva: la instalación continuará sola.",
                "Instalación cancelada",
                "La actualización no se ha instalado. La versión actual sigue funcionando. Puede instalarla ahora o más tarde.",
                "La actualización falló",
                "No hay espacio suficiente en el teléfono. Libere espacio y toque «Reintentar».",
                "El servidor de actualizaciones no está disponible temporalmente. Inténtelo de nuevo en unos minutos.",
                "Descargar del sitio web",
                "No se encontró el instalador de aplicaciones de Android. Descargue la actualización en updates-site.example.",
                "No se pudieron abrir los ajustes. Abra Ajustes → Aplicaciones → Galvolor → «Instalar apps desconocidas».",
                "Termine primero la grabación o el guardado del archivo y luego actualice la aplicación.",
                "Buscando actualizaciones…", "Se canceló la descarga de la actualización.",
                "Galvolor se ha actualizado a la versión %s."});
    }
}
