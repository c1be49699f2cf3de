/*
 * Puts native Android screens and a five-item bottom navigation bar around an existing web view:
 * onboarding, cookie consent, home, the microphone recorder, the list of recordings kept on the
 * phone, and a card for one recording with its player, speaker timeline and transcript. The root
 * stacks the web view under a clickable native overlay, `screen`, with the bar below. The fields
 * `tab` and `webShown` say which of the two layers the user sees, and they drive the bar highlight
 * and back handling. A main-thread poller reads VoiceRecorderService's static state every 250 ms.
 * Background threads load recordings and transcripts and post their results to the same handler.
 * Host callbacks reach the activity and the page. The caller attaches view(), then calls start(),
 * and calls destroy() when done.
 */
package ru.galvolor.preview;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Нативная оболочка над WebView: нижняя навигация и нативные экраны. */
final class NativeShell {
    /**
     * Tab identifiers compared by navItem and select. WEB marks a web page that belongs to no tab,
     * so it matches none of the five items and no item is highlighted.
     */
    static final String WEB = "web", TAB_HOME = "home", TAB_RECORD = "record",
            TAB_FILES = "files", TAB_PROMISES = "promises", TAB_ACCOUNT = "account";
    /**
     * The onboarding flag is set once the intro steps are finished or skipped. start() checks it
     * before the consent choice.
     */
    static final String KEY_ONBOARDED = "native_onboarding_done";
    /**
     * Holds "declined" or "allowed". A missing value (null) means the consent screen has not been
     * answered yet.
     */
    static final String KEY_CONSENT = "native_consent";

    /**
     * Callbacks through which the shell reaches the activity and the web page. Apart from back(),
     * the shell never calls the WebView itself. planText answers asynchronously through its
     * ValueCallback.
     */
    interface Host {
        String origin();
        void showWeb(String hash);
        void showAppInfo();
        void hideWeb();
        void transcribe(JSONObject rec);
        void saveCopy(String id);
        void openRecord(String libraryId);
        void startScreenRecording();
        void requestMicrophone();
        void openPath(String path);
        void retryWeb();
        void applyConsent();
        void applyRecordType(String libraryId, String type);
        boolean englishUi();
        void planText(ValueCallback<String> cb);
    }

    private final Activity activity;
    private final Host host;
    private final NativeMediaStore media;
    private final SharedPreferences prefs;
    private final View web;
    /**
     * Read once in the constructor. The palette below is fixed for the life of this instance and
     * does not follow a later night-mode change.
     */
    private final boolean dark;
    /**
     * ARGB colours picked from `dark` in the constructor. Each one is used both as a view colour
     * and as a fill for round().
     */
    private final int bg, surface, text, muted, primary, onPrimary, line, danger, ok, soft;
    private final LinearLayout root;
    /**
     * `content` stacks the web view under `screen`. `screen` covers it whenever a native page is
     * visible and is hidden with GONE to reveal the page.
     */
    private final FrameLayout content, screen;
    private final LinearLayout nav;

    /**
     * Main-looper handler. The poller, the player ticks and every background thread post here, so
     * all view changes happen on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The highlighted nav target: one of the TAB_ constants or WEB.
     */
    private String tab = TAB_HOME;
    /**
     * True while the native overlay is hidden and the web view is meant to be visible. poller,
     * onWebRoute, onWebError and back all branch on it.
     */
    private boolean webShown;
    /**
     * The record type chosen on the prepare screen, persisted as "next_type". rememberNewRecording
     * copies it into the metadata of the next finished recording.
     */
    private String nextType;
    /**
     * The speaker-separation switch, persisted as "next_speakers" and copied into new recording
     * metadata together with nextType.
     */
    private boolean nextSpeakers;
    /**
     * Audio player of the open card. showCard sets at most one of player and videoPlayer, and
     * stopPlayer releases both and nulls them.
     */
    private MediaPlayer player;
    private VideoView videoPlayer;
    /**
     * Self-reposting 250 ms tick of the open card's player. It is kept in a field so stopPlayer
     * can remove it from the handler.
     */
    private Runnable playerTick;
    /**
     * Views of the recorder screen. They stay null until recorderScreen runs, and updateRecorder
     * skips its work while recTimer is missing or detached.
     */
    private TextView recTimer, recState;
    private View recLevel;
    private LinearLayout recButtons;
    /**
     * The recorder state whose buttons are currently built. updateRecorder rebuilds the buttons
     * only when the state differs, and null forces a rebuild.
     */
    private String recShownState;
    /**
     * Replaced on every homeScreen build. A banner from an older build is detached, and updatePlan
     * uses that identity to drop late results.
     */
    private TextView homeBanner;
    private TextView planBanner;
    /**
     * Parallel per-segment arrays in milliseconds and speaker indexes (−1 for none). follow's
     * binary search depends on segStart rising from one segment to the next.
     */
    private int[] segStart, segEnd, segSpeaker;
    /**
     * Transcript rows in segment order, so an index here matches the same index in segStart,
     * segEnd and segSpeaker.
     */
    private final java.util.ArrayList<TextView> segViews = new java.util.ArrayList<>();
    /**
     * Index of the highlighted transcript row, or −1 when none is highlighted.
     */
    private int segShown = -1;
    /**
     * Scroll view of the card body, used by follow to bring the highlighted phrase into view.
     */
    private ScrollView cardScroll;
    /**
     * Timeline of the open card. It is null outside a card, so follow and renderRecord skip it.
     */
    private Timeline timeline;
    /**
     * Mirrors the "participants know" checkbox. prepareScreen resets it to false because each
     * prepare screen starts with the box unchecked.
     */
    private boolean consentChecked;
    // Раз в 250 мс обновляет экран записи и баннер идущей записи на главной.
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            // Once the activity is finishing or destroyed the runnable returns without reposting,
            // which ends the polling loop.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            updateRecorder();
            // The banner lives on the home screen only, so it is refreshed only while that native
            // screen is showing.
            if (TAB_HOME.equals(tab) && !webShown) updateBanner();
            // Reposting at the end keeps one loop running. destroy removes it with all other
            // callbacks.
            ui.postDelayed(this, 250);
        }
    };

    /**
     * Builds the whole view tree once, picks the palette, restores the prepare-screen choices and
     * starts the poller. The web view is reparented into `content` here.
     */
    NativeShell(Activity activity, Host host, NativeMediaStore media,
            SharedPreferences prefs, View web) {
        this.activity = activity;
        this.host = host;
        this.media = media;
        this.prefs = prefs;
        this.web = web;
        // Masking uiMode keeps only the night bits, so the result is true only when the system is
        // in night mode.
        dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        bg = dark ? 0xFF0F1520 : 0xFFF4F7FB;
        surface = dark ? 0xFF19212F : 0xFFFFFFFF;
        text = dark ? 0xFFE8EDF5 : 0xFF14213D;
        muted = dark ? 0xFF9EABBF : 0xFF5B6B82;
        primary = dark ? 0xFF4F9CF5 : 0xFF1668D8;
        onPrimary = 0xFFFFFFFF;
        line = dark ? 0xFF2A3445 : 0xFFDFE6EF;
        danger = dark ? 0xFFFF6B6B : 0xFFC62828;
        ok = dark ? 0xFF5CCF8A : 0xFF1E8E4E;
        soft = dark ? 0xFF22314A : 0xFFE8F0FD;

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bg);
        content = new FrameLayout(activity);
        // The web view goes in first so the later `screen` overlay is drawn above it.
        // ViewGroup.addView throws if `web` already has a parent.
        content.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen = new FrameLayout(activity);
        screen.setBackgroundColor(bg);
        // A clickable overlay consumes taps, so touches on a native screen do not fall through to
        // the web view underneath.
        screen.setClickable(true);
        content.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Height 0 with weight 1 gives `content` all the height left above the 64 dp bar.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(surface);
        nav.setElevation(dp(8));
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));
        // The static field receives the application context, not the activity.
        ReadyCheck.appContext = activity.getApplicationContext();
        nextType = prefs.getString("next_type", "auto");
        nextSpeakers = prefs.getBoolean("next_speakers", false);
        // Posted rather than run inline, so the first poll happens after construction, once the
        // caller has had a chance to attach the view.
        ui.post(poller);
    }

    View view() { return root; }
    boolean webShown() { return webShown; }
    String tab() { return tab; }

    /** Строка на языке интерфейса: русская или английская. */
    private String t(String ru, String en) { return host.englishUi() ? en : ru; }

    private int dp(int value) {
        // Rounds up, so a positive value never becomes 0 px. At density 2.625, dp(1) is 3 and
        // dp(8) is 21.
        return (int) Math.ceil(value * activity.getResources().getDisplayMetrics().density);
    }

    void start() {
        // The order is intro first, then the cookie choice, then home. finishOnboarding and
        // decideConsent continue along the same chain.
        if (!prefs.getBoolean(KEY_ONBOARDED, false)) showOnboarding(0);
        else if (prefs.getString(KEY_CONSENT, null) == null) showConsent(false);
        else select(TAB_HOME);
    }

    void select(String next) {
        // Releases any card player first, so audio does not keep playing after leaving a card.
        stopPlayer();
        tab = next;
        // The bar is rebuilt before the screen is chosen, so the highlight matches the new `tab`.
        buildNav();
        switch (next) {
            // Takes the recorder screen while a recording is active or just ended as "ready",
            // "saving" or "error", and the prepare screen otherwise.
            case TAB_RECORD:
                // Идущая или только что законченная запись открывает экран записи, а не подготовку.
                showNativeScreen((VoiceRecorderService.active()
                        || "ready".equals(VoiceRecorderService.state)
                        || "saving".equals(VoiceRecorderService.state)
                        || "error".equals(VoiceRecorderService.state))
                        ? recorderScreen() : prepareScreen());
                break;
            case TAB_FILES:
                showNativeScreen(filesScreen());
                break;
            case TAB_PROMISES:
                // Web tabs go through openWeb, which sets `tab` again from the hash and falls back
                // to the offline screen.
                openWeb("#promises");
                break;
            case TAB_ACCOUNT:
                openWeb("#account");
                break;
            default:
                // Any unknown id falls back to home. `tab` is corrected and the bar rebuilt a
                // second time so Home is highlighted.
                tab = TAB_HOME;
                buildNav();
                showNativeScreen(homeScreen());
        }
    }

    /** Открыть страницу сайта (импорт, оплата, текст записи). */
    void openWeb(String hash) {
        // The hash picks the highlighted tab: "#history" lights Files, and any other unmatched
        // hash, such as "#import" or "#payment", gives WEB.
        stopPlayer();
        tab = "#account".equals(hash) ? TAB_ACCOUNT :
                "#promises".equals(hash) ? TAB_PROMISES :
                "#history".equals(hash) ? TAB_FILES : WEB;
        buildNav();
        // The bar is already rebuilt at this point, so offline the offline screen keeps the target
        // tab highlighted, and its retry button reads that tab.
        if (!online()) {
            showNativeScreen(offlineScreen());
            return;
        }
        // State is switched and the overlay emptied before host.showWeb, so webShown is already
        // true when the page reports routes or errors.
        webShown = true;
        screen.setVisibility(View.GONE);
        screen.removeAllViews();
        host.showWeb(hash);
    }

    /** Переключиться на веб-страницу под указанным табом. */
    void showPage(String page) {
        // Switches only the shell's state to a web page under `page`. Unlike openWeb it makes no
        // online check and does not call the host, so showing the page is left to the caller.
        stopPlayer();
        tab = page;
        buildNav();
        webShown = true;
        screen.setVisibility(View.GONE);
        screen.removeAllViews();
    }

    boolean onboarded() { return prefs.getBoolean(KEY_ONBOARDED, false); }

    /** Сайт сменил страницу: подсвечиваем соответствующий таб. */
    void onWebRoute(String hash) {
        // Route reports are ignored while a native screen covers the page. The hash arrives
        // without "#", so it is compared with "account", "promises" and "history".
        if (!webShown) return;
        if (hash == null || hash.isEmpty() || "start".equals(hash) || "home".equals(hash)) {
            // An empty route, "start" or "home" leaves the site for the native home screen, which
            // hides the web view again.
            select(TAB_HOME);
        } else {
            String target = TAB_ACCOUNT.equals(hash) ? TAB_ACCOUNT :
                    TAB_PROMISES.equals(hash) ? TAB_PROMISES :
                    "history".equals(hash) ? TAB_FILES : WEB;
            // Only the highlight changes for other routes, and the bar is rebuilt only when the
            // target really differs.
            if (!target.equals(tab)) {
                tab = target;
                buildNav();
            }
        }
    }

    void onWebError() {
        // Only a visible page is replaced by the offline screen. A load error behind a native
        // screen is ignored.
        if (webShown) showNativeScreen(offlineScreen());
    }

    boolean back(WebView webView) {
        // The overlay tag is read only while a native screen is shown: "card", "prepare",
        // "consent", "onboarding" or null.
        Object state = webShown ? null : screen.getTag();
        if ("card".equals(state)) { select(TAB_FILES); return true; }
        // Backing out of the prepare or consent screen lands on home, not on the previous web
        // page.
        if ("prepare".equals(state) || "consent".equals(state)) {
            select(TAB_HOME);
            return true;
        }
        // Web history is used before leaving the web layer.
        if (webShown && webView.canGoBack()) { webView.goBack(); return true; }
        // On the native home screen (and also on onboarding, since `tab` starts as home) it
        // returns false so the caller handles Back itself.
        if (TAB_HOME.equals(tab) && !webShown) return false;
        select(TAB_HOME);
        return true;
    }

    void onResume() {
        // With no callback, refreshStatuses does nothing unless some recording is waiting for its
        // text.
        refreshStatuses(null);
    }

    /** Открыть карточку записи по имени файла. */
    void openRecording(String name) {
        // Reading the device recordings runs off the main thread. The loop does not stop at a
        // match, so the last item whose file name matches wins.
        new Thread(() -> {
            JSONArray all = media.deviceRecordings();
            JSONObject found = null;
            for (int i = 0; i < all.length(); i++) {
                JSONObject rec = all.optJSONObject(i);
                if (name.equals(fileOf(rec))) found = rec;
            }
            // An effectively final copy for the lambda. With no match the user lands on the
            // recordings list instead.
            JSONObject ready = found;
            ui.post(() -> {
                if (ready != null) showCard(ready);
                else select(TAB_FILES);
            });
        }, "galvolor-open-recording").start();
    }

    // --- каркас экранов ---

    private void showNativeScreen(View view) {
        // Common path for every native screen. It marks the web layer hidden, asks the host to
        // hide the page and clears the overlay tag, so callers that need a tag must set it after
        // this call.
        webShown = false;
        host.hideWeb();
        screen.removeAllViews();
        screen.setTag(null);
        screen.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.setVisibility(View.VISIBLE);
    }

    boolean online() {
        // Online means the active network reports the INTERNET capability. No active network gives
        // null capabilities and therefore false.
        try {
            ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            // Any exception while asking is treated as online, so the web path is still tried.
            return true;
        }
    }

    private GradientDrawable round(int color, int radiusDp, int strokeColor) {
        // Corner radius is in dp. A strokeColor of 0 means no border, otherwise the border is 1
        // dp.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private TextView label(String value, int sp, int color, boolean bold) {
        // The int size is applied in sp. `bold` switches to the medium sans-serif face, and all
        // labels share 1.15 line spacing.
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    private Button button(String value, boolean filled, View.OnClickListener action) {
        // Filled buttons use primary with white text. Outlined ones use the surface colour with a
        // `line` border. Removing the state-list animator drops the default pressed elevation.
        Button view = new Button(activity);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(16);
        view.setMinHeight(dp(52));
        view.setStateListAnimator(null);
        view.setTextColor(filled ? onPrimary : primary);
        view.setBackground(round(filled ? primary : surface, 14, filled ? 0 : line));
        view.setOnClickListener(action);
        return view;
    }

    private TextView link(String value, View.OnClickListener action) {
        // A bold primary label with a 48 dp minimum height, so a one-line link still has a full
        // touch target.
        TextView view = label(value, 15, primary, true);
        view.setMinHeight(dp(48));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(action);
        return view;
    }

    private ImageView icon(int icon, int color, int sizeDp) {
        // The icon is tinted by a colour state list. The LinearLayout params are replaced whenever
        // a caller adds the icon with its own FrameLayout params.
        ImageView view = new ImageView(activity);
        view.setImageResource(icon);
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return view;
    }

    private LinearLayout column(int paddingDp) {
        // The same padding in dp is used on all four sides.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        return col;
    }

    private ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the child to at least the screen height, which lets the weighted
        // spacer views in onboarding, consent and the recorder centre their content.
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(child);
        return scroll;
    }

    private LinearLayout.LayoutParams lp(int width, int height, int topMarginDp) {
        // Width and height are raw layout values, so callers pass dp() already converted or
        // MATCH_PARENT/WRAP_CONTENT. Only the top margin is given in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(topMarginDp);
        return params;
    }

    /** Плитка: иконка + название + пояснение. */
    private LinearLayout card(int icon, String title, String sub, boolean hero, View.OnClickListener action) {
        // Builds a tappable row tile. The "texts" tag on the inner column lets fillList find it
        // later and append a status line.
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(round(hero ? primary : surface, 18, hero ? 0 : line));
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(action);
        FrameLayout badge = new FrameLayout(activity);
        // For a hero card the badge colour works out to 0x33FFFFFF, white at alpha 0x33, over the
        // primary fill. Other cards use `soft`.
        badge.setBackground(round(hero ? (onPrimary & 0x33FFFFFF | 0x33000000) & 0xFFFFFFFF
                : soft, 24, 0));
        badge.addView(icon(icon, hero ? onPrimary : primary, 24),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        card.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, 0, 0);
        texts.setTag("texts");
        texts.addView(label(title, 17, hero ? onPrimary : text, true));
        // On a hero card the subtitle colour is (0xFFFFFFFF & 0x00FFFFFF) | 0xDDFFFFFF, which is
        // 0xDDFFFFFF, slightly translucent white.
        if (sub != null) texts.addView(label(sub, 14, hero ? (onPrimary & 0x00FFFFFF) | 0xDDFFFFFF : muted, false));
        card.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The title doubles as the content description, so the whole tile is announced by its
        // title.
        card.setContentDescription(title);
        return card;
    }

    private void buildNav() {
        // All five items are rebuilt on every call, so the highlight always follows `tab`. Making
        // the bar visible undoes the hiding done by onboarding and consent.
        nav.removeAllViews();
        nav.setVisibility(View.VISIBLE);
        navItem(TAB_HOME, R.drawable.ic_nav_home, t("Главная", "Home"));
        navItem(TAB_RECORD, R.drawable.ic_nav_mic, t("Запись", "Record"));
        navItem(TAB_FILES, R.drawable.ic_nav_folder, t("Записи", "Recordings"));
        navItem(TAB_PROMISES, R.drawable.ic_nav_check, t("Обещания", "Promises"));
        navItem(TAB_ACCOUNT, R.drawable.ic_nav_person, t("Кабинет", "Account"));
    }

    private void navItem(String target, int icon, String text) {
        // Only the item whose target equals `tab` is coloured primary and bold. When `tab` is WEB
        // none of them is.
        boolean active = target.equals(tab);
        int color = active ? primary : this.muted;
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setClickable(true);
        item.setFocusable(true);
        item.setContentDescription(text);
        // Each item calls select with its own target, so tapping the current tab rebuilds its
        // screen.
        item.setOnClickListener(v -> select(target));
        item.addView(icon(icon, color, 24));
        TextView label = label(text, 11, color, active);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(label);
        // Width 0 with weight 1 gives the five items equal widths.
        nav.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }

    // --- экран приветствия (три шага) ---

    private void showOnboarding(int step) {
        // The bar is hidden for the whole intro. `step` runs 0 to 2 and indexes both `steps` and
        // `icons`; the buttons only move forward while step < 2, so the index never passes 2.
        nav.setVisibility(View.GONE);
        String[][] steps = {
                {t("Запишите встречу или лекцию", "Record a meeting or a lecture"),
                        t("Одна кнопка — и Galvolor записывает звук с микрофона, даже если экран погас. Можно "
                                + "записать и экран телефона со звуком.", "One button and Galvolor records the microphone, even with the screen off. "
                                + "You can also record the phone screen with sound.")},
                {t("Получите текст, итоги и задачи", "Get the text, a summary and tasks"),
                        t("Отправьте запись на расшифровку: стенограмма по говорящим, краткий итог, задачи "
                                + "и сроки.", "Send the recording for a transcript: speakers, a short summary, tasks and deadlines.")},
                {t("Записи остаются у вас", "Your recordings stay with you"),
                        t("Записи хранятся на этом телефоне и слушаются без интернета. На расшифровку уходит "
                                + "только то, что вы отправили сами; текст и итоги сохраняются в вашем кабинете.", "Recordings stay on this phone and play offline. Only what you send yourself goes for a transcript; the text and summary are kept in your account.")}
        };
        int[] icons = {R.drawable.ic_nav_mic, R.drawable.ic_upload, R.drawable.ic_nav_folder};
        LinearLayout col = column(28);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Equal weighted spacers above and below centre the text block vertically.
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(round(soft, 60, 0));
        badge.addView(icon(icons[step], primary, 56),
                new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        col.addView(badge, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView title = label(steps[step][0], 24, text, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title, lp(MATCH_PARENT, WRAP_CONTENT, 24));
        TextView sub = label(steps[step][1], 16, muted, false);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub, lp(MATCH_PARENT, WRAP_CONTENT, 12));
        LinearLayout dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            View dot = new View(activity);
            // The dot for the current step is drawn 22 dp wide and primary, the others 8 dp and in
            // the `line` colour.
            dot.setBackground(round(i == step ? primary : line, 4, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(i == step ? 22 : 8), dp(8));
            params.leftMargin = params.rightMargin = dp(4);
            dots.addView(dot, params);
        }
        col.addView(dots, lp(MATCH_PARENT, WRAP_CONTENT, 24));
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        if (step < 2) {
            col.addView(button(t("Далее", "Next"), true, v -> showOnboarding(step + 1)), lp(MATCH_PARENT, WRAP_CONTENT, 0));
            Button skip = button(t("Пропустить", "Skip"), false, v -> finishOnboarding(false));
            // Removing the background leaves the skip button as plain primary text.
            skip.setBackground(null);
            col.addView(skip, lp(MATCH_PARENT, WRAP_CONTENT, 8));
        } else {
            // The last step offers sign-in, which carries openAccount=true through consent to the
            // account page.
            col.addView(button(t("Войти или создать кабинет", "Sign in or create an account"), true,
                    v -> finishOnboarding(true)), lp(MATCH_PARENT, WRAP_CONTENT, 0));
            col.addView(button(t("Начать без входа", "Start without an account"), false,
                    v -> finishOnboarding(false)), lp(MATCH_PARENT, WRAP_CONTENT, 10));
        }
        // Same steps as showNativeScreen, but the overlay is tagged "onboarding", which back()
        // passes on to its later rules.
        webShown = false;
        host.hideWeb();
        screen.removeAllViews();
        screen.setTag("onboarding");
        screen.addView(scroll(col), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.setVisibility(View.VISIBLE);
    }

    private void finishOnboarding(boolean openAccount) {
        // The flag is saved before the next screen, so an app restart during consent resumes at
        // consent and not at the intro.
        prefs.edit().putBoolean(KEY_ONBOARDED, true).apply();
        // openAccount is carried through the consent screen, so the account page opens only after
        // the choice is made.
        if (prefs.getString(KEY_CONSENT, null) == null) showConsent(openAccount);
        else if (openAccount) openWeb("#account");
        else select(TAB_HOME);
    }

    // --- согласие на cookie и статистику ---

    private void showConsent(boolean openAccount) {
        // Like onboarding, it hides the bar and tags the overlay, here with "consent", so Back
        // leads home.
        nav.setVisibility(View.GONE);
        LinearLayout col = column(28);
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        col.addView(label(t("Cookie и статистика", "Cookies and statistics"), 24, text, true));
        col.addView(label(t("Galvolor хранит в приложении cookie и данные на телефоне. Необходимые — для входа "
                + "в кабинет и сохранения записей; без них приложение не работает.", "Galvolor keeps cookies and data on the phone. The necessary ones keep you signed in "
                + "and save your recordings; the app does not work without them."), 16, muted, false),
                lp(MATCH_PARENT, WRAP_CONTENT, 12));
        col.addView(label(t("Обезличенная статистика посещений (без IP-адреса, почты, записей и текстов) — "
                + "только с вашего согласия. Изменить выбор можно в «О приложении».", "Anonymous visit statistics (no IP address, e-mail, recordings or texts) — "
                + "only with your consent. You can change this in «About the app»."), 16, muted, false),
                lp(MATCH_PARENT, WRAP_CONTENT, 10));
        // Offline, tapping the policy link does nothing, because the page is opened through the
        // host only when online() is true.
        col.addView(link(t("Политика обработки данных", "Privacy policy"), v -> {
            if (online()) host.openPath("/legal/privacy.html");
        }), lp(WRAP_CONTENT, WRAP_CONTENT, 6));
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        // Both choices use the outlined style (filled=false), so neither looks like the default.
        col.addView(button(t("Только необходимые", "Necessary only"), false, v -> decideConsent("declined", openAccount)),
                lp(MATCH_PARENT, WRAP_CONTENT, 0));
        col.addView(button(t("Разрешить статистику", "Allow statistics"), false, v -> decideConsent("allowed", openAccount)),
                lp(MATCH_PARENT, WRAP_CONTENT, 10));
        webShown = false;
        host.hideWeb();
        screen.removeAllViews();
        screen.setTag("consent");
        screen.addView(scroll(col), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.setVisibility(View.VISIBLE);
    }

    private void decideConsent(String choice, boolean openAccount) {
        // The choice and its time in epoch milliseconds are stored. apply() updates the in-memory
        // preferences at once, so host.applyConsent can already read the new value.
        prefs.edit().putString(KEY_CONSENT, choice)
                .putLong("native_consent_at", System.currentTimeMillis()).apply();
        host.applyConsent();
        if (openAccount) openWeb("#account");
        else select(TAB_HOME);
    }

    // --- нативный главный экран ---

    private View homeScreen() {
        // Builds the home layout and reassigns planBanner and homeBanner to this build, so the
        // poller and the plan callback update the visible copies.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(20), dp(16), dp(20), dp(4));
        LinearLayout brandRow = new LinearLayout(activity);
        brandRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(activity);
        mark.setImageResource(R.drawable.galvolor_icon);
        brandRow.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView brand = label("Galvolor", 22, text, true);
        brand.setPadding(dp(10), 0, 0, 0);
        brandRow.addView(brand);
        header.addView(brandRow);
        header.addView(label(t("Запись встреч и лекций → текст, итоги и задачи", "Meetings and lectures → text, summary and tasks"), 15, muted, false),
                lp(MATCH_PARENT, WRAP_CONTENT, 6));
        col.addView(header);

        LinearLayout body = column(20);
        body.setPadding(dp(20), dp(8), dp(20), dp(16));
        // Строка тарифа или приглашение войти.
        planBanner = label("", 14, primary, true);
        // Stays hidden until updatePlan's callback decides what to show.
        planBanner.setVisibility(View.GONE);
        planBanner.setPadding(dp(14), dp(10), dp(14), dp(10));
        planBanner.setBackground(round(soft, 12, 0));
        planBanner.setMinHeight(dp(44));
        planBanner.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(planBanner, lp(MATCH_PARENT, WRAP_CONTENT, 0));
        // Плашка идущей записи выше всех плиток; тап открывает экран записи.
        homeBanner = label("", 15, primary, true);
        // Hidden until updateBanner sees an active recording. A tap opens the Record tab, which
        // then picks the recorder screen.
        homeBanner.setVisibility(View.GONE);
        homeBanner.setPadding(dp(14), dp(12), dp(14), dp(12));
        homeBanner.setBackground(round(soft, 12, 0));
        homeBanner.setOnClickListener(v -> select(TAB_RECORD));
        body.addView(homeBanner, lp(MATCH_PARENT, WRAP_CONTENT, 10));
        body.addView(card(R.drawable.ic_nav_mic, t("Начать запись", "Start recording"),
                t("Звук с микрофона, работает и без интернета", "Microphone sound, works offline"), true, v -> select(TAB_RECORD)),
                lp(MATCH_PARENT, WRAP_CONTENT, 12));
        body.addView(card(R.drawable.ic_upload, t("Загрузить файл или ссылку", "Upload a file or a link"),
                t("Аудио или видео — получить текст и итоги", "Audio or video — get the text and summary"), false,
                v -> openWeb("#import")), lp(MATCH_PARENT, WRAP_CONTENT, 10));
        body.addView(card(R.drawable.ic_screen, t("Записать экран", "Record the screen"),
                t("Созвон в другом приложении — со звуком", "A call in another app, with sound"), false, v -> {
                    // Offline, the screen-recording tile shows the offline screen instead of
                    // starting.
                    if (!online()) { showNativeScreen(offlineScreen()); return; }
                    // The page is revealed without clearing the overlay views, and capture is left
                    // to host.startScreenRecording.
                    tab = WEB;
                    buildNav();
                    webShown = true;
                    screen.setVisibility(View.GONE);
                    host.startScreenRecording();
                }), lp(MATCH_PARENT, WRAP_CONTENT, 10));
        body.addView(card(R.drawable.ic_nav_folder, t("Записи", "Recordings"),
                t("На телефоне и в кабинете: статус, текст, итоги", "On the phone and in the account: state, text, summary"), false, v -> select(TAB_FILES)),
                lp(MATCH_PARENT, WRAP_CONTENT, 10));
        body.addView(link(t("О приложении · язык · обновления", "About the app · language · updates"), v -> host.showAppInfo()), lp(WRAP_CONTENT, WRAP_CONTENT, 6));
        col.addView(scroll(body), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Both are filled at once so the first frame is correct without waiting for a poller tick.
        updateBanner();
        updatePlan();
        return col;
    }

    private void updateBanner() {
        // Does nothing before the first home screen exists. A detached banner from an older build
        // may still be updated but is not visible.
        if (homeBanner == null) return;
        if (VoiceRecorderService.active()) {
            // The text shows the pause state plus elapsed time. For example, at 75 000 ms while
            // recording it reads "● Recording · 01:15".
            homeBanner.setText(("paused".equals(VoiceRecorderService.state)
                    ? t("Запись на паузе · ", "Recording paused · ")
                    : t("● Идёт запись · ", "● Recording · "))
                    + clock(VoiceRecorderService.elapsedMs()));
            homeBanner.setVisibility(View.VISIBLE);
        } else {
            homeBanner.setVisibility(View.GONE);
        }
    }

    /** Строка тарифа над плитками; без входа — приглашение войти. */
    private void updatePlan() {
        // The banner is captured before the asynchronous call, and signedIn is read at request
        // time, not when the answer arrives.
        TextView plan = planBanner;
        if (plan == null) return;
        final boolean signedIn = ReadyCheck.signedIn(host.origin());
        host.planText(value -> {
            // A home screen rebuilt while waiting has a new planBanner, so an answer meant for the
            // old banner is dropped.
            if (plan != planBanner) return;
            String trimmed = value == null ? "" : value.trim();
            // When not signed in, the banner invites sign-in and links to the account. When signed
            // in with a blank plan text, it is hidden.
            if (!signedIn || trimmed.isEmpty()) {
                if (!signedIn) {
                    plan.setText(t("Войдите — 2 часа расшифровки бесплатно  ›",
                            "Sign in — 2 hours of transcripts free  ›"));
                    plan.setOnClickListener(v -> openWeb("#account"));
                    plan.setVisibility(View.VISIBLE);
                } else {
                    plan.setVisibility(View.GONE);
                }
                return;
            }
            // A non-blank plan is shown as "Plan <text>  ›" and a tap leads to the payment page.
            plan.setText(t("Тариф ", "Plan ") + trimmed + "  ›");
            plan.setOnClickListener(v -> openWeb("#payment"));
            plan.setVisibility(View.VISIBLE);
        });
    }

    private String typeLabel(String type) {
        // It covers more values than TYPES offers, so types stored by other means still get a
        // label. "auto" and any unknown value fall to "Detect automatically".
        switch (type) {
            case "meeting": return t("Совещание", "Meeting");
            case "lecture": return t("Лекция", "Lecture");
            case "interview": return t("Интервью", "Interview");
            case "call": return t("Звонок", "Call");
            case "lesson": return t("Урок", "Lesson");
            case "sales": return t("Продажи", "Sales");
            case "media": return t("Медиа", "Media");
            case "other": return t("Другое", "Other");
            default: return t("Определить автоматически", "Detect automatically");
        }
    }

    /**
     * Chip order on the prepare screen. The row breaks at indexes 0, 1 and 4 put "auto" alone,
     * then meeting, lecture and interview, then call and other.
     */
    private static final String[] TYPES = {"auto", "meeting", "lecture", "interview", "call", "other"};

    private View prepareScreen() {
        // A fresh screen starts with the participants checkbox unchecked, so the flag is reset to
        // match it.
        consentChecked = false;
        LinearLayout col = column(20);
        col.addView(label(t("Перед записью", "Before you record"), 24, text, true));
        col.addView(label(t("Что записываете?", "What are you recording?"), 16, text, true), lp(MATCH_PARENT, WRAP_CONTENT, 16));
        col.addView(label(t("От этого зависят итоги: для лекции — идеи и термины, для совещания — "
                + "задачи и сроки.", "This shapes the summary: ideas and terms for a lecture, tasks and deadlines for a meeting."), 14, muted, false),
                lp(MATCH_PARENT, WRAP_CONTENT, 4));
        java.util.ArrayList<TextView> chips = new java.util.ArrayList<>();
        LinearLayout row = null;
        for (int i = 0; i < TYPES.length; i++) {
            // A new row starts at indexes 0, 1 and 4. Since index 0 always creates one, `row` is
            // never null when a chip is added.
            if (i == 0 || i == 1 || i == 4) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                col.addView(row, lp(MATCH_PARENT, WRAP_CONTENT, 8));
            }
            final String type = TYPES[i];
            TextView chip = label(typeLabel(type), 14, text, false);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(dp(44));
            chip.setPadding(dp(10), dp(6), dp(10), dp(6));
            chip.setTag(type);
            chip.setClickable(true);
            chip.setFocusable(true);
            chips.add(chip);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.rightMargin = dp(6);
            // Equal weights share each row's width among its chips. The lone "auto" chip fills its
            // whole row.
            row.addView(chip, params);
            // A tap saves the type in memory and in preferences, then repaints every chip so only
            // the chosen one is highlighted.
            chip.setOnClickListener(v -> {
                nextType = type;
                prefs.edit().putString("next_type", type).apply();
                paintChips(chips);
            });
        }
        paintChips(chips);

        col.addView(label(t("Язык речи", "Speech language"), 16, text, true), lp(MATCH_PARENT, WRAP_CONTENT, 18));
        col.addView(label(t("Определяется автоматически: русский, английский, немецкий, французский, испанский, "
                + "китайский, японский, корейский.", "Detected automatically: Russian, English, German, French, Spanish, Chinese, Japanese, Korean."), 14, muted, false),
                lp(MATCH_PARENT, WRAP_CONTENT, 4));
        col.addView(label(t("Где хранится запись", "Where the recording is kept"), 16, text, true),
                lp(MATCH_PARENT, WRAP_CONTENT, 18));
        col.addView(label(t("На этом телефоне. Когда вы нажмёте «Получить текст», файл уйдёт на сервер Galvolor "
                + "только для расшифровки и будет удалён с сервера после обработки; текст и итоги сохранятся "
                + "в кабинете.", "On this phone. When you tap «Get the text», the file goes to the Galvolor server only for the transcript and is "
                + "deleted from the server after processing; the text and summary are kept in your account."), 14, muted, false),
                lp(MATCH_PARENT, WRAP_CONTENT, 4));
        Switch speakers = new Switch(activity);
        speakers.setText(t("Разделять речь по говорящим (экспериментально)", "Separate speakers (experimental)"));
        speakers.setTextSize(15);
        speakers.setTextColor(text);
        // The switch starts from the saved choice, and each change is persisted at once.
        speakers.setChecked(nextSpeakers);
        speakers.setMinHeight(dp(48));
        speakers.setOnCheckedChangeListener((v, checked) -> {
            nextSpeakers = checked;
            prefs.edit().putBoolean("next_speakers", checked).apply();
        });
        col.addView(speakers, lp(MATCH_PARENT, WRAP_CONTENT, 14));

        // Без отметки о том, что участники знают о записи, запись не начинается.
        Button startButton = button(t("● Начать запись", "● Start recording"), true,
                v -> { if (consentChecked) startVoice(); });
        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(6), dp(20), dp(12));
        footer.setBackgroundColor(surface);
        footer.setElevation(dp(6));
        CheckBox consent = new CheckBox(activity);
        consent.setText(t("Участники разговора знают, что идёт запись", "The participants know the conversation is recorded"));
        consent.setTextSize(15);
        consent.setTextColor(text);
        consent.setMinHeight(dp(48));
        consent.setOnCheckedChangeListener((v, checked) -> {
            consentChecked = checked;
            // Enabling and alpha follow the checkbox, so unticking disables the button again.
            startButton.setEnabled(checked);
            startButton.setAlpha(checked ? 1f : 0.45f);
        });
        footer.addView(consent, lp(MATCH_PARENT, WRAP_CONTENT, 0));
        // Пока согласия нет, кнопка видна, но неактивна.
        startButton.setEnabled(false);
        startButton.setAlpha(0.45f);
        footer.addView(startButton, lp(MATCH_PARENT, WRAP_CONTENT, 6));

        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(scroll(col), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        frame.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Posted because showNativeScreen, which runs after this method returns, clears the tag.
        // The post sets "prepare" afterwards.
        ui.post(() -> screen.setTag("prepare"));
        return frame;
    }

    private void paintChips(java.util.ArrayList<TextView> chips) {
        // A chip is highlighted when its tag equals nextType. A saved type that is not in TYPES
        // leaves every chip plain.
        for (TextView chip : chips) {
            boolean selected = nextType.equals(chip.getTag());
            chip.setBackground(round(selected ? primary : surface, 12, selected ? 0 : line));
            chip.setTextColor(selected ? onPrimary : text);
        }
    }

    // --- запись с микрофона ---

    private View recorderScreen() {
        // Builds the layout and resets recShownState. The updateRecorder call returns early here
        // because recTimer is not in the window yet, so the real values come from the next poller
        // tick or from a call after showNativeScreen.
        LinearLayout col = column(24);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = label(t("Запись с микрофона", "Microphone recording"), 22, text, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        TextView hint = label(t("Можно выключить экран или открыть другое приложение — запись продолжится. "
                + "Остановить — здесь или в уведомлении.", "You can turn the screen off or open another app — recording continues. "
                + "Stop it here or from the notification."), 15, muted, false);
        hint.setGravity(Gravity.CENTER);
        col.addView(hint, lp(MATCH_PARENT, WRAP_CONTENT, 8));
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        recTimer = label("00:00", 56, text, false);
        recTimer.setGravity(Gravity.CENTER);
        recTimer.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // Tabular figures keep every digit the same width, so the large timer does not shift as it
        // counts.
        recTimer.setFontFeatureSettings("tnum");
        col.addView(recTimer);
        FrameLayout meter = new FrameLayout(activity);
        meter.setBackground(round(line, 6, 0));
        recLevel = new View(activity);
        recLevel.setBackground(round(primary, 6, 0));
        // The level bar starts at zero width. updateRecorder sets its width as a share of the 240
        // dp track.
        meter.addView(recLevel, new FrameLayout.LayoutParams(0, MATCH_PARENT));
        col.addView(meter, lp(dp(240), dp(10), 18));
        recState = label("", 16, muted, false);
        recState.setGravity(Gravity.CENTER);
        col.addView(recState, lp(MATCH_PARENT, WRAP_CONTENT, 14));
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        recButtons = new LinearLayout(activity);
        recButtons.setOrientation(LinearLayout.VERTICAL);
        col.addView(recButtons, lp(MATCH_PARENT, WRAP_CONTENT, 0));
        recShownState = null;
        updateRecorder();
        return scroll(col);
    }

    private void startVoice() {
        // A second start is ignored while a recording is active.
        if (VoiceRecorderService.active()) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the host asks for it, and the answer comes back through
            // onMicrophoneResult.
            host.requestMicrophone();
            return;
        }
        // The static state is set to "starting" and the last error cleared before the service
        // starts, so the recorder screen shows "starting" at once instead of a previous "ready" or
        // "error".
        VoiceRecorderService.state = "starting";
        VoiceRecorderService.lastError = null;
        // The start goes through startForegroundService. Pause, resume and stop use plain
        // startService in voice().
        activity.startForegroundService(new Intent(activity, VoiceRecorderService.class)
                .setAction(VoiceRecorderService.ACTION_START));
        showNativeScreen(recorderScreen());
    }

    void onMicrophoneResult(boolean granted) {
        // When granted, startVoice is called again. Its permission check now passes and recording
        // begins.
        if (granted) {
            tab = TAB_RECORD;
            buildNav();
            startVoice();
        } else {
            tab = TAB_RECORD;
            buildNav();
            // When denied, the recorder screen is shown with the explanation below placed over its
            // idle text.
            showNativeScreen(recorderScreen());
            // Shows the idle state now, so the poller's first tick does not redraw over the message.
            updateRecorder();
            if (recState != null) recState.setText(t("Без разрешения «Микрофон» запись невозможна. Включите его "
                    + "в настройках телефона: Приложения → Galvolor → Разрешения.", "Recording needs the Microphone permission. Turn it on in the phone settings: "
                    + "Apps → Galvolor → Permissions."));
        }
    }

    private void voice(String action) {
        // Sends a control action (pause, resume or stop) to the already running recorder service.
        activity.startService(new Intent(activity, VoiceRecorderService.class).setAction(action));
    }

    private void updateRecorder() {
        // Runs on every poller tick. It does nothing unless the recorder screen is attached.
        if (recTimer == null || !recTimer.isAttachedToWindow()) return;
        String state = VoiceRecorderService.state;
        boolean finished = "ready".equals(state)
                || "saving".equals(state);
        // After a recording ends the timer shows the final duration. While starting or recording
        // it shows the live elapsed time.
        recTimer.setText(clock(finished ? VoiceRecorderService.lastDurationMs
                : VoiceRecorderService.elapsedMs()));
        // The meter moves only while recording. Paused or finished states show an empty bar.
        int amplitude = "recording".equals(state)
                ? VoiceRecorderService.lastAmplitude : 0;
        // Уровень от −60 до 0 дБ переводим в долю ширины полосы.
        double level = amplitude > 0
                ? Math.max(0, Math.min(1, (20 * Math.log10(amplitude / (double) Short.MAX_VALUE) + 60) / 60)) : 0;
        ViewGroup.LayoutParams params = recLevel.getLayoutParams();
        params.width = (int) (dp(240) * level);
        recLevel.setLayoutParams(params);
        // The text and width above update each tick, but the buttons are rebuilt only when the
        // state changes.
        if (state.equals(recShownState)) return;
        recShownState = state;
        recButtons.removeAllViews();
        switch (state) {
            // Any state not listed below, such as "idle", shows the start button, which leads to
            // the prepare screen.
            default:
                recTimer.setText("00:00");
                recState.setText(t("Нажмите, чтобы начать.", "Tap to start."));
                recButtons.addView(button(t("● Начать запись", "● Start recording"), true,
                        v -> showNativeScreen(prepareScreen())), lp(MATCH_PARENT, WRAP_CONTENT, 0));
                break;
            case "starting":
                recState.setText(t("Включаем микрофон…", "Starting the microphone…"));
                break;
            case "recording":
            case "paused":
                recState.setText("paused".equals(state)
                        ? t("Пауза", "Paused") : t("● Идёт запись", "● Recording"));
                recButtons.addView(button("paused".equals(state)
                        ? t("Продолжить", "Resume") : t("Пауза", "Pause"), false,
                        v -> voice("paused".equals(VoiceRecorderService.state)
                                ? VoiceRecorderService.ACTION_RESUME : VoiceRecorderService.ACTION_PAUSE)),
                        lp(MATCH_PARENT, WRAP_CONTENT, 0));
                recButtons.addView(button(t("Остановить и сохранить", "Stop and save"), true,
                        v -> voice(VoiceRecorderService.ACTION_STOP)), lp(MATCH_PARENT, WRAP_CONTENT, 10));
                break;
            case "saving":
                recState.setText(t("Сохраняем на телефоне…", "Saving on the phone…"));
                break;
            case "ready":
                // Runs each time "ready" is newly displayed. rememberNewRecording's created_at
                // guard makes it write only once per file.
                rememberNewRecording(VoiceRecorderService.lastFile);
                recState.setText(t("Запись сохранена на телефоне.", "The recording is saved on the phone.") + (VoiceRecorderService.lastError != null
                        ? "\n" + VoiceRecorderService.lastError : ""));
                // The list lookup runs on the main thread. When no match is found, only the "New
                // recording" button appears.
                JSONObject saved = findByPath(VoiceRecorderService.lastFile);
                if (saved != null) {
                    recButtons.addView(button(t("Получить текст", "Get the text"), true,
                            v -> sendForTranscript(saved)), lp(MATCH_PARENT, WRAP_CONTENT, 0));
                    recButtons.addView(button(t("Открыть запись", "Open the recording"), false,
                            v -> showCard(saved)), lp(MATCH_PARENT, WRAP_CONTENT, 10));
                }
                recButtons.addView(button(t("Новая запись", "New recording"), false, v -> {
                    // Resetting the static state to "idle" makes later visits to the Record tab
                    // open the prepare screen rather than this result.
                    VoiceRecorderService.state = "idle";
                    showNativeScreen(prepareScreen());
                }), lp(MATCH_PARENT, WRAP_CONTENT, 10));
                break;
            case "error":
                recState.setText(VoiceRecorderService.lastError != null
                        ? VoiceRecorderService.lastError : t("Запись не удалась.", "Recording failed."));
                recButtons.addView(button(t("Попробовать снова", "Try again"), true, v -> {
                    // The same reset after an error, so a retry starts from the prepare screen.
                    VoiceRecorderService.state = "idle";
                    showNativeScreen(prepareScreen());
                }), lp(MATCH_PARENT, WRAP_CONTENT, 0));
                break;
        }
    }

    private void rememberNewRecording(String path) {
        // The file name is the metadata key. A null path is ignored.
        if (path == null) return;
        String name = new File(path).getName();
        JSONObject saved = ReadyCheck.meta(activity, name);
        // The guard also keeps a later run from overwriting the saved choices with the current
        // nextType and nextSpeakers.
        if (saved.has("created_at")) return; // метаданные этого файла уже заведены
        try {
            // Saves the creation time, the prepare-screen choices and the recorder's peak level.
            // sendForTranscript later reads the peak for its silence check.
            saved.put("created_at", System.currentTimeMillis());
            saved.put("type", nextType);
            saved.put("speakers", nextSpeakers);
            saved.put("peak", VoiceRecorderService.lastPeak);
        } catch (Exception ignored) {
        }
        ReadyCheck.putMeta(activity, name, saved);
    }

    private JSONObject findByPath(String path) {
        // Matches by file name only, by comparing the path's last segment with each item's
        // resolved file.
        if (path == null) return null;
        JSONArray all = media.deviceRecordings();
        String name = new File(path).getName();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (name.equals(fileOf(item))) return item;
        }
        return null;
    }

    private String fileOf(JSONObject item) {
        // Resolves an item's id to its file name. Any exception, including a null item, gives ""
        // instead.
        try {
            return media.file(item.optString("id")).getName();
        } catch (Exception e) {
            return "";
        }
    }

    // --- список записей на телефоне + кэш последнего списка ---

    private View filesScreen() {
        // Shows the cached list from preferences first for an instant draw, then reloads on a
        // thread, saves the new cache and redraws if the user is still here.
        LinearLayout col = column(20);
        col.addView(label(t("Записи", "Recordings"), 24, text, true));
        // Переключатель: записи на телефоне и стенограммы в кабинете на сайте.
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        // Without baseline alignment, the two-line account label does not push the one-line phone
        // label down.
        tabs.setBaselineAligned(false);
        tabs.setBackground(round(surface, 14, line));
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        TextView here = label(t("На телефоне", "On this phone"), 15, onPrimary, true);
        here.setGravity(Gravity.CENTER);
        here.setMinHeight(dp(44));
        here.setBackground(round(primary, 11, 0));
        TextView there = label(t("Стенограммы и итоги в кабинете", "Transcripts in the account"), 15, primary, true);
        there.setGravity(Gravity.CENTER);
        there.setMinHeight(dp(44));
        there.setClickable(true);
        there.setFocusable(true);
        there.setOnClickListener(v -> openWeb("#history"));
        there.setPadding(dp(6), 0, dp(6), 0);
        tabs.addView(here, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The account side gets weight 1.4 against 1 for its longer label.
        tabs.addView(there, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.4f));
        col.addView(tabs, lp(MATCH_PARENT, WRAP_CONTENT, 12));
        col.addView(label(t("Аудио и видео хранятся только на этом телефоне и слушаются без интернета. "
                + "«Получить текст» отправляет файл на сервер Galvolor для расшифровки; после обработки "
                + "файл удаляется с сервера, а стенограмма и итоги сохраняются в вашем кабинете.", "Audio and video are kept only on this phone and play offline. «Get the text» sends the file to the "
                + "Galvolor server for a transcript; after processing it is deleted from the server, and the "
                + "transcript and summary are kept in your account."), 13, muted, false), lp(MATCH_PARENT, WRAP_CONTENT, 10));
        LinearLayout listHost = new LinearLayout(activity);
        listHost.setOrientation(LinearLayout.VERTICAL);
        col.addView(listHost, lp(MATCH_PARENT, WRAP_CONTENT, 14));

        String cached = prefs.getString("rec_list_cache", null);
        if (cached != null) {
            try {
                // A cache that fails to parse is skipped, and the fresh load fills the list.
                fillList(listHost, new JSONArray(cached));
            } catch (Exception ignored) {
            }
        }
        new Thread(() -> {
            JSONArray fresh = media.deviceRecordings();
            prefs.edit().putString("rec_list_cache", fresh.toString()).apply();
            ui.post(() -> {
                // The result is dropped if the user left the Files tab, opened a page, or the list
                // is no longer attached.
                if (!TAB_FILES.equals(tab) || webShown || !listHost.isAttachedToWindow()) return;
                fillList(listHost, fresh);
                // After the statuses sync, the list is filled again so new "ready" or "waiting"
                // lines appear. fillList skips the redraw when nothing changed.
                refreshStatuses(() -> {
                    if (TAB_FILES.equals(tab) && !webShown && listHost.isAttachedToWindow())
                        fillList(listHost, fresh);
                });
            });
        }, "galvolor-native-list").start();
        return scroll(col);
    }

    private void fillList(LinearLayout listHost, JSONArray items) {
        // Перерисовываем, только если изменились файлы или их метаданные.
        StringBuilder key = new StringBuilder(items.toString());
        for (int i = 0; i < items.length(); i++) {
            // The key is the items' JSON plus each item's metadata JSON, so a rename or a status
            // change also counts as a change.
            key.append(ReadyCheck.meta(activity, fileOf(items.optJSONObject(i))).toString());
        }
        // The tag holds the key of the last drawn content. An identical key leaves the existing
        // rows alone.
        if (key.toString().equals(listHost.getTag())) return;
        listHost.setTag(key.toString());
        listHost.removeAllViews();
        // An empty list shows a hint and a button to the Record tab instead of rows.
        if (items.length() == 0) {
            listHost.addView(label(t("Пока нет записей на телефоне. Начните запись — она появится здесь.", "No recordings on the phone yet. Start one and it will appear here."), 16, muted, false),
                    lp(MATCH_PARENT, WRAP_CONTENT, 8));
            listHost.addView(button(t("● Начать запись", "● Start recording"), true,
                    v -> select(TAB_RECORD)), lp(MATCH_PARENT, WRAP_CONTENT, 16));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // The microphone icon marks "voice" items and the screen icon marks everything else.
            LinearLayout row = card("voice".equals(item.optString("kind"))
                    ? R.drawable.ic_nav_mic : R.drawable.ic_screen,
                    title(item), subtitle(item), false, v -> showCard(item));
            LinearLayout texts = row.findViewWithTag("texts");
            String[] status = status(ReadyCheck.meta(activity, fileOf(item)));
            // The status line is green for "ready", primary for "waiting" and muted for "new".
            texts.addView(label(status[0], 13, "ready".equals(status[1]) ? ok
                    : "waiting".equals(status[1]) ? primary : muted, true));
            row.setOnLongClickListener(v -> {
                // Long press renames. With a null callback, rename reopens the Files tab
                // afterwards.
                rename(item, null);
                return true;
            });
            listHost.addView(row, lp(MATCH_PARENT, WRAP_CONTENT, i == 0 ? 0 : 10));
        }
    }

    /** Статус расшифровки: подпись и вид (ready, waiting или new). */
    private String[] status(JSONObject info) {
        // Checks in priority order: text present, then sent, then new. With has_text, has_summary
        // and 3 deadlines the label reads "✓ Text ready · summary · deadlines: 3".
        if (info.optBoolean("has_text")) {
            StringBuilder done = new StringBuilder(t("✓ Текст готов", "✓ Text ready"));
            if (info.optBoolean("has_summary")) done.append(t(" · итоги", " · summary"));
            int deadlines = info.optInt("deadlines", 0);
            if (deadlines > 0) done.append(t(" · сроки: ", " · deadlines: ")).append(deadlines);
            return new String[]{done.toString(), "ready"};
        }
        if (info.optLong("sent_at") > 0) {
            // For a sent item, sign-in is checked against the origin stored at send time, falling
            // back to the current origin.
            return new String[]{ReadyCheck.signedIn(info.optString("origin", host.origin()))
                    ? t("Отправлено на расшифровку · ждём текст",
                            "Sent for a transcript · waiting")
                    : t("Отправлено на расшифровку · текст — в «Стенограммах и итогах»",
                            "Sent for a transcript · see Transcripts"), "waiting"};
        }
        return new String[]{t("Не отправлено на расшифровку",
                "Not sent for a transcript"), "new"};
    }

    private String title(JSONObject item) {
        // The user's own title wins. Otherwise the title is the file's modification time in the
        // device's date and time format.
        String own = ReadyCheck.meta(activity, fileOf(item)).optString("title");
        if (!own.isEmpty()) return own;
        Date date = new Date(item.optLong("modified_at_ms"));
        return DateFormat.getMediumDateFormat(activity).format(date) + ", "
                + DateFormat.getTimeFormat(activity).format(date);
    }

    private String subtitle(JSONObject item) {
        // Example: a voice item of type meeting, 125.4 s and 3 145 728 bytes gives "Voice ·
        // Meeting · 02:05 · 3.0 MB". The type part is left out for "auto" or an empty type.
        String kind = "voice".equals(item.optString("kind"))
                ? t("Голос", "Voice") : t("Экран", "Screen");
        String type = ReadyCheck.meta(activity, fileOf(item)).optString("type", "auto");
        return kind + (type.isEmpty() || "auto".equals(type) ? "" : " · " + typeLabel(type))
                + " · " + clock((long) (item.optDouble("duration_seconds", 0) * 1000)) + " · "
                + String.format(Locale.getDefault(), "%.1f",
                item.optLong("size") / 1048576.0) + t(" МБ", " MB");
    }

    /** Диалог названия записи; пустое название убирает своё. */
    private void rename(JSONObject item, Runnable after) {
        // The field starts with the current title, selected in full so typing replaces it.
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setText(title(item));
        field.setSelectAllOnFocus(true);
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(field);
        new AlertDialog.Builder(activity)
                .setTitle(t("Название записи", "Recording name"))
                .setView(wrap)
                .setPositiveButton(t("Сохранить", "Save"), (dialog, which) -> {
                    String value = field.getText().toString().trim();
                    // The title is trimmed and cut to 120 characters, and an empty result removes
                    // the custom title.
                    if (value.length() > 120) value = value.substring(0, 120);
                    String name = fileOf(item);
                    JSONObject saved = ReadyCheck.meta(activity, name);
                    try {
                        if (value.isEmpty()) saved.remove("title");
                        else saved.put("title", value);
                    } catch (Exception ignored) {
                    }
                    ReadyCheck.putMeta(activity, name, saved);
                    // The callback redraws the caller's screen. Without one, the Files tab is
                    // rebuilt so the new name shows.
                    if (after != null) after.run();
                    else select(TAB_FILES);
                })
                .setNegativeButton(t("Отмена", "Cancel"), null)
                .show();
    }

    private void refreshStatuses(Runnable then) {
        // Skipped when nothing is waiting and no callback needs running. A callback forces a sync
        // even with nothing waiting.
        if (ReadyCheck.waitingCount(activity) == 0 && then == null) return;
        new Thread(() -> {
            // The sync runs on its own thread. A positive result keeps the periodic check
            // scheduled, otherwise it is cancelled.
            if (ReadyCheck.sync(activity) > 0) ReadyCheck.schedule(activity);
            else ReadyCheck.cancel(activity);
            ui.post(() -> {
                // Once the sync ends, newly known library ids get their types applied on the main
                // thread before the callback runs.
                applyTypes();
                if (then != null) then.run();
            });
        }, "galvolor-status").start();
    }

    /** Передаёт в кабинет выбранный тип записи, когда у неё появился library_id. */
    private void applyTypes() {
        // Reads the raw "rec_meta" preference and sends each chosen type to the account once. Any
        // exception ends the pass silently.
        try {
            JSONObject meta = new JSONObject(prefs.getString("rec_meta", "{}"));
            Iterator<String> keys = meta.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject info = meta.optJSONObject(name);
                if (info == null) continue;
                String type = info.optString("type", "auto");
                String id = info.optString("library_id");
                // Skipped: entries without a library id, entries with "auto" or an empty type, and
                // entries already applied.
                if (id.isEmpty() || "auto".equals(type) || type.isEmpty()
                        || info.optBoolean("type_applied")) continue;
                // Only entries stored for the current origin are applied. A missing origin counts
                // as the current one.
                if (!host.origin().equals(info.optString("origin", host.origin()))) continue;
                host.applyRecordType(id, type);
                // The flag is saved right after the host call, so later passes skip this entry.
                info.put("type_applied", true);
                ReadyCheck.putMeta(activity, name, info);
            }
        } catch (Exception ignored) {
        }
    }

    // --- карточка записи: плеер, таймлайн говорящих, текст ---

    private void showCard(JSONObject item) {
        // Releases the previous player first, and keeps the Files tab highlighted.
        stopPlayer();
        tab = TAB_FILES;
        buildNav();
        JSONObject info = ReadyCheck.meta(activity, fileOf(item));
        // `col` is the scrolling body: rename link, details, status, actions and transcript.
        // `head` stays fixed above it.
        LinearLayout col = column(20);

        // Шапка (название + плеер) не скроллится.
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(dp(20), dp(12), dp(20), dp(10));
        head.setBackgroundColor(surface);
        head.setElevation(dp(4));
        TextView heading = label(title(item), 20, text, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(heading);
        // Renaming from the card redraws the same card instead of going back to the list.
        col.addView(link(t("Переименовать", "Rename"), v -> rename(item, () -> showCard(item))), lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        col.addView(label(subtitle(item), 14, muted, false));
        String[] status = status(info);
        TextView statusView = label(status[0], 14, "ready".equals(status[1]) ? ok
                : "waiting".equals(status[1]) ? primary : muted, true);
        statusView.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusView.setBackground(round(soft, 10, 0));
        col.addView(statusView, lp(WRAP_CONTENT, WRAP_CONTENT, 10));

        // Only items typed "video/mp4" get a VideoView. All others are played as audio with
        // MediaPlayer.
        boolean video = "video/mp4".equals(item.optString("type"));
        File file;
        try {
            file = media.file(item.optString("id"));
        } catch (Exception e) {
            // When the item's file cannot be resolved, the list is shown instead of a broken card.
            showNativeScreen(filesScreen());
            return;
        }

        TextView time = label("00:00 / " + clock((long) (item.optDouble("duration_seconds", 0) * 1000)),
                15, muted, false);
        SeekBar seek = new SeekBar(activity);
        ImageButton play = new ImageButton(activity);
        if (video) {
            videoPlayer = new VideoView(activity);
            videoPlayer.setVideoPath(file.getAbsolutePath());
            head.addView(videoPlayer, lp(MATCH_PARENT, dp(200), 0));
        }
        LinearLayout playRow = new LinearLayout(activity);
        playRow.setGravity(Gravity.CENTER_VERTICAL);
        play.setImageResource(R.drawable.ic_play);
        play.setImageTintList(ColorStateList.valueOf(onPrimary));
        play.setBackground(round(primary, 28, 0));
        play.setContentDescription(t("Воспроизвести", "Play"));
        playRow.addView(play, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout seekCol = new LinearLayout(activity);
        seekCol.setOrientation(LinearLayout.VERTICAL);
        seekCol.setPadding(dp(12), 0, 0, 0);
        seekCol.addView(seek);
        seekCol.addView(time);
        playRow.addView(seekCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(playRow, lp(MATCH_PARENT, WRAP_CONTENT, 8));
        // The timeline stays hidden until renderRecord has segments to draw.
        timeline = new Timeline();
        timeline.setVisibility(View.GONE);
        head.addView(timeline, lp(MATCH_PARENT, dp(26), 6));
        TextView speakers = label("", 12, muted, false);
        speakers.setVisibility(View.GONE);
        head.addView(speakers, lp(MATCH_PARENT, WRAP_CONTENT, 2));

        try {
            if (video) {
                VideoView view = videoPlayer;
                // The seek bar's range is the video length once the video is prepared.
                view.setOnPreparedListener(mp -> seek.setMax(view.getDuration()));
                play.setOnClickListener(v -> {
                    if (view.isPlaying()) {
                        view.pause();
                        play.setImageResource(R.drawable.ic_play);
                    } else {
                        view.start();
                        play.setImageResource(R.drawable.ic_pause);
                    }
                });
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                        if (user) view.seekTo(p);
                    }
                    @Override public void onStartTrackingTouch(SeekBar s) {}
                    @Override public void onStopTrackingTouch(SeekBar s) {}
                });
                // The video tick stops once the view leaves the window, and stopPlayer removes it
                // from the handler.
                playerTick = () -> {
                    if (!view.isAttachedToWindow()) return;
                    int pos = view.getCurrentPosition();
                    seek.setProgress(pos);
                    time.setText(clock(pos) + " / " + clock(view.getDuration()));
                    follow(pos, view.isPlaying());
                    ui.postDelayed(playerTick, 250);
                };
            } else {
                player = new MediaPlayer();
                player.setDataSource(file.getAbsolutePath());
                // Prepared synchronously, so the seek range below uses the real duration. A file
                // that cannot be prepared jumps to the catch and shows the error text.
                player.prepare();
                seek.setMax(player.getDuration());
                // When playback ends, the button goes back to the play icon.
                player.setOnCompletionListener(mp -> play.setImageResource(R.drawable.ic_play));
                play.setOnClickListener(v -> {
                    // A tap after stopPlayer has released the player is ignored.
                    if (player == null) return;
                    if (player.isPlaying()) {
                        player.pause();
                        play.setImageResource(R.drawable.ic_play);
                    } else {
                        player.start();
                        play.setImageResource(R.drawable.ic_pause);
                    }
                });
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                        if (user && player != null) player.seekTo(p);
                    }
                    @Override public void onStartTrackingTouch(SeekBar s) {}
                    @Override public void onStopTrackingTouch(SeekBar s) {}
                });
                // The audio tick ends itself once stopPlayer has nulled the player.
                playerTick = () -> {
                    if (player == null) return;
                    int pos = player.getCurrentPosition();
                    seek.setProgress(pos);
                    time.setText(clock(pos) + " / " + clock(player.getDuration()));
                    follow(pos, player.isPlaying());
                    ui.postDelayed(playerTick, 250);
                };
            }
            // Starts the tick for whichever player was set up. Each tick reposts itself after 250
            // ms.
            ui.post(playerTick);
        } catch (Exception e) {
            time.setText(t("Файл не открывается.", "The file cannot be opened."));
        }

        // Действия над самой записью: кабинет, проверка статуса, отправка на расшифровку.
        String libraryId = info.optString("library_id");
        // Choice of main button: a finished text opens in the account, a sent recording offers a
        // status check or the transcripts page, and anything else offers sending.
        if (info.optBoolean("has_text") && !libraryId.isEmpty()) {
            col.addView(button(t("Открыть в кабинете: текст, итоги, задачи", "Open in the account: text, summary, tasks"), true, v -> {
                stopPlayer();
                if (!online()) showNativeScreen(offlineScreen());
                else host.openRecord(libraryId);
            }), lp(MATCH_PARENT, WRAP_CONTENT, 18));
        } else if (info.optLong("sent_at") > 0) {
            // A signed-in user can force a sync, and the card is redrawn with the result.
            if (ReadyCheck.signedIn(info.optString("origin", host.origin()))) {
                col.addView(button(t("Проверить, готов ли текст", "Check if the text is ready"), true, v ->
                        refreshStatuses(() -> showCard(item))), lp(MATCH_PARENT, WRAP_CONTENT, 18));
            } else {
                // Без входа текст ищем в «Стенограммах и итогах» на сайте.
                col.addView(button(t("Открыть «Стенограммы и итоги»", "Open Transcripts"), true, v -> {
                    stopPlayer();
                    openWeb("#history");
                }), lp(MATCH_PARENT, WRAP_CONTENT, 18));
            }
            // Sending again resets the metadata in sendForTranscript, clearing the old library id.
            col.addView(link(t("Отправить на расшифровку ещё раз", "Send for a transcript again"), v -> sendForTranscript(item)), lp(WRAP_CONTENT, WRAP_CONTENT, 4));
        } else {
            col.addView(button(t("Получить текст", "Get the text"), true, v -> sendForTranscript(item)),
                    lp(MATCH_PARENT, WRAP_CONTENT, 18));
        }

        LinearLayout transcriptBox = new LinearLayout(activity);
        transcriptBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(transcriptBox, lp(MATCH_PARENT, WRAP_CONTENT, 18));
        // Segment state is reset before any transcript loads, so follow has nothing to highlight
        // until renderRecord fills it.
        segViews.clear();
        segShown = -1;
        segStart = null;
        // Transcript cases in order: text but offline, text but signed out, a known library id
        // online and signed in (loaded), sent and waiting, never sent.
        if (!libraryId.isEmpty() && info.optBoolean("has_text") && !online()) {
            transcriptBox.addView(label(t("Нет интернета — стенограмма, итоги и задачи загрузятся, когда появится "
                    + "связь. Запись можно слушать и сейчас.", "Offline — the transcript, summary and tasks load when you are back online. "
                    + "You can play the recording now."), 14, muted, false));
        } else if (!libraryId.isEmpty() && info.optBoolean("has_text")
                && !ReadyCheck.signedIn(info.optString("origin", host.origin()))) {
            transcriptBox.addView(label(t("Войдите в кабинет, чтобы увидеть здесь стенограмму, итоги и задачи.", "Sign in to see the transcript, summary and tasks here."), 14, muted, false));
        } else if (!libraryId.isEmpty() && online()
                && ReadyCheck.signedIn(info.optString("origin", host.origin()))) {
            transcriptBox.addView(label(t("Загружаем стенограмму из кабинета…", "Loading the transcript from the account…"), 14, muted, false));
            // The request goes to the origin the recording was sent to, falling back to the
            // current origin.
            String requestOrigin = info.optString("origin", host.origin());
            new Thread(() -> {
                JSONObject full = null;
                try {
                    // The library id is URL-encoded as one path segment.
                    full = ReadyCheck.get(activity, requestOrigin,
                            "/api/library/" + URLEncoder.encode(libraryId, "UTF-8"));
                } catch (Exception ignored) {
                }
                JSONObject loaded = full;
                ui.post(() -> {
                    // The result is dropped if the card was closed while loading.
                    if (!transcriptBox.isAttachedToWindow()) return;
                    transcriptBox.removeAllViews();
                    if (loaded == null) {
                        transcriptBox.addView(label(t("Стенограмма не загрузилась. Откройте запись в кабинете.", "The transcript did not load. Open the record in the account."), 14, muted, false));
                        return;
                    }
                    renderRecord(transcriptBox, loaded, speakers);
                });
            }, "galvolor-record").start();
        } else if (info.optLong("sent_at") > 0) {
            transcriptBox.addView(label(t("Когда текст будет готов, здесь появятся стенограмма "
                    + "(нажмите на фразу — плеер перейдёт к этому месту), итоги и задачи. "
                    + "Придёт уведомление.", "When the text is ready, the transcript (tap a phrase to jump there), "
                    + "summary and tasks appear here. You will get a notification."), 14, muted, false));
        } else {
            transcriptBox.addView(label(t("После расшифровки здесь будут стенограмма рядом с плеером, "
                    + "итоги и задачи.", "After the transcript, the text next to the player, the summary and tasks appear here."), 14, muted, false));
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Copy and delete act on the item's id. Delete asks for confirmation first.
        Button copy = button(t("Сохранить копию", "Save a copy"), false, v -> host.saveCopy(item.optString("id")));
        copy.setTextSize(14);
        Button delete = button(t("Удалить с телефона", "Delete from phone"), false, v -> confirmDelete(item));
        delete.setTextColor(danger);
        delete.setTextSize(14);
        // Two equal halves with an 8 dp gap between them.
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        first.rightMargin = dp(8);
        actions.addView(copy, first);
        actions.addView(delete, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        col.addView(actions, lp(MATCH_PARENT, WRAP_CONTENT, 22));

        // Kept in a field so follow can scroll the body to the playing phrase.
        cardScroll = scroll(col);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        frame.addView(cardScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        showNativeScreen(frame);
        // Set after showNativeScreen, which clears the tag, so Back from a card returns to the
        // list.
        screen.setTag("card");
    }

    private void renderRecord(LinearLayout box, JSONObject record, TextView speakers) {
        // `segment_edits`, when present, maps a segment index written as a string to replacement
        // text.
        JSONArray segments = record.optJSONArray("segments");
        JSONObject edits = record.optJSONObject("segment_edits");
        LinkedHashMap<String, Integer> speakerIndex = new LinkedHashMap<>();
        // At most 1500 segments become rows, and a note below points to the account for the rest.
        int count = segments == null ? 0 : Math.min(segments.length(), 1500);
        if (count > 0) {
            box.addView(label(t("Стенограмма", "Transcript"), 18, text, true));
            box.addView(label(t("Нажмите на фразу — плеер перейдёт к этому месту.", "Tap a phrase to jump there."), 13, muted, false), lp(MATCH_PARENT, WRAP_CONTENT, 2));
            segStart = new int[count];
            segEnd = new int[count];
            segSpeaker = new int[count];
            for (int i = 0; i < count; i++) {
                JSONObject seg = segments.optJSONObject(i);
                if (seg == null) seg = new JSONObject();
                // Segment times arrive in seconds and are stored in milliseconds, so 12.5 becomes
                // 12500.
                segStart[i] = (int) (seg.optDouble("start", 0) * 1000);
                segEnd[i] = (int) (seg.optDouble("end", 0) * 1000);
                String speaker = seg.optString("speaker");
                // Speakers get indexes in first-seen order: "A", "B", "A" gives 0, 1, 0. An empty
                // speaker gets −1.
                Integer idx = speaker.isEmpty() ? Integer.valueOf(-1) : speakerIndex.get(speaker);
                if (!speaker.isEmpty() && idx == null) {
                    idx = speakerIndex.size();
                    speakerIndex.put(speaker, idx);
                }
                segSpeaker[i] = idx == null ? -1 : idx;
                String phrase = edits != null && edits.has(String.valueOf(i))
                        ? edits.optString(String.valueOf(i)) : seg.optString("text");
                SpannableStringBuilder span = new SpannableStringBuilder();
                if (!speaker.isEmpty()) {
                    span.append(speaker).append(": ");
                    // The span covers the speaker name and its colon (length + 1). Colours repeat
                    // every eight speakers, so index 8 reuses the first colour.
                    span.setSpan(new ForegroundColorSpan(SPEAKER_COLORS[
                                    segSpeaker[i] % SPEAKER_COLORS.length]), 0,
                            speaker.length() + 1, 0);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 0, speaker.length() + 1, 0);
                }
                span.append(phrase);
                TextView row = label("", 15, text, false);
                row.setText(span);
                row.setPadding(dp(10), dp(8), dp(10), dp(8));
                row.setClickable(true);
                // Tapping a phrase seeks to its start and starts playback.
                final int at = segStart[i];
                row.setOnClickListener(v -> seekTo(at, true));
                if (segSpeaker[i] >= 0) {
                    // A transparent fill with no stroke gives an invisible rounded background.
                    row.setBackground(round(Color.TRANSPARENT, 8, 0));
                }
                TextView timeMark = label(clock(at), 11, muted, false);
                timeMark.setPadding(dp(10), dp(6), 0, 0);
                box.addView(timeMark);
                box.addView(row);
                // Rows are added in segment order, so segViews indexes match the arrays that
                // follow uses.
                segViews.add(row);
            }
            if (segments.length() > count) {
                box.addView(label(t("Это первые 1500 фраз — всю стенограмму откройте в кабинете.", "These are the first 1500 phrases — open the account for the whole transcript."), 13, muted, false),
                        lp(MATCH_PARENT, WRAP_CONTENT, 8));
            }
            // The timeline reads segStart, segEnd and segSpeaker directly, so it is shown and
            // redrawn once they are filled.
            if (timeline != null) {
                timeline.setVisibility(View.VISIBLE);
                timeline.invalidate();
            }
            if (!speakerIndex.isEmpty()) {
                SpannableStringBuilder legend = new SpannableStringBuilder();
                int n = 0;
                // A LinkedHashMap keeps first-seen order, so n − 1 equals each speaker's index and
                // the legend colours match the transcript.
                for (String who : speakerIndex.keySet()) {
                    if (n++ > 0) legend.append("   ");
                    int at = legend.length();
                    legend.append("● ");
                    legend.setSpan(new ForegroundColorSpan(SPEAKER_COLORS[(n - 1) % SPEAKER_COLORS.length]),
                            at, at + 1, 0);
                    legend.append(who);
                }
                speakers.setText(legend);
                speakers.setVisibility(View.VISIBLE);
            }
        } else {
            // Without segments, the clean transcript is used, or else the plain one, cut to 20 000
            // characters with an ellipsis.
            String flat = record.optString("clean_transcript", record.optString("transcript"));
            if (!flat.isEmpty()) {
                box.addView(label(t("Стенограмма", "Transcript"), 18, text, true));
                box.addView(label(flat.length() > 20000
                                ? flat.substring(0, 20000) + "…" : flat, 15, text, false),
                        lp(MATCH_PARENT, WRAP_CONTENT, 6));
            }
        }
        // Summary, tasks and decisions follow the transcript. Each is skipped when missing or
        // empty.
        list(box, t("Итоги", "Summary"), record.optJSONArray("summary"));
        list(box, t("Задачи", "Tasks"), record.optJSONArray("tasks"));
        list(box, t("Решения", "Decisions"), record.optJSONArray("decisions"));
    }

    private void list(LinearLayout box, String title, JSONArray items) {
        // Shows at most 60 entries under a heading.
        if (items == null || items.length() == 0) return;
        box.addView(label(title, 18, text, true), lp(MATCH_PARENT, WRAP_CONTENT, 18));
        for (int i = 0; i < Math.min(items.length(), 60); i++) {
            box.addView(label("• " + items.optString(i), 15, text, false), lp(MATCH_PARENT, WRAP_CONTENT, 6));
        }
    }

    private void seekTo(int positionMs, boolean startPlaying) {
        // The audio player takes priority. Timeline taps pass false, so they move the position
        // without starting playback.
        if (player != null) {
            player.seekTo(positionMs);
            if (startPlaying && !player.isPlaying()) player.start();
        } else if (videoPlayer != null) {
            videoPlayer.seekTo(positionMs);
            if (startPlaying && !videoPlayer.isPlaying()) videoPlayer.start();
        }
    }

    /** Курсор на шкале и подсветка фразы по текущей позиции. */
    private void follow(int positionMs, boolean playing) {
        // The cursor updates on every tick, even for a card without segments.
        if (timeline != null) {
            timeline.pos = positionMs;
            timeline.invalidate();
        }
        if (segStart == null || segViews.isEmpty()) return;
        int found = -1;
        int lo = 0, hi = segStart.length - 1, before = -1;
        // Последняя фраза, чьё начало уже не позже позиции.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Binary search for the last segment starting at or before the position. With starts
            // 0, 4000 and 9000 and position 6000, `before` is 1.
            if (segStart[mid] <= positionMs) { before = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        if (before >= 0) {
            // If segment 1 ends at 5000, position 6000 is within 5000 + 1500 and stays
            // highlighted, while 7000 clears it. An end of 0 keeps it highlighted until the next
            // start.
            int tail = segEnd[before];
            // Фраза с известным концом подсвечивается не дольше 1,5 с после него.
            found = tail > 0 ? (positionMs <= tail + 1500 ? before : -1) : before;
        }
        // Nothing changes while the same row is current.
        if (found == segShown) return;
        if (segShown >= 0 && segShown < segViews.size()) {
            // Setting the background to null also removes a row's transparent rounded background.
            segViews.get(segShown).setBackground(null);
        }
        segShown = found;
        if (found < 0 || found >= segViews.size()) return;
        TextView row = segViews.get(found);
        GradientDrawable highlight = new GradientDrawable();
        highlight.setColor(soft);
        highlight.setCornerRadius(dp(8));
        row.setBackground(highlight);
        // Прокручиваем к фразе, только пока идёт воспроизведение.
        if (playing && cardScroll != null) {
            // The row's top is summed through its parents up to cardScroll, giving its y inside
            // the scrolled content.
            int top = row.getTop();
            ViewParent parent = row.getParent();
            while (parent instanceof View && parent != cardScroll) {
                View node = (View) parent;
                top += node.getTop();
                parent = node.getParent();
            }
            int y = cardScroll.getScrollY();
            int screenBottom = y + cardScroll.getHeight();
            // Scrolls only when the row is within 80 dp of the top or 120 dp of the bottom, and
            // places it 160 dp below the top edge.
            if (top < y + dp(80) || top > screenBottom - dp(120)) {
                cardScroll.smoothScrollTo(0, Math.max(0, top - dp(160)));
            }
        }
    }

    /**
     * Eight speaker colours, picked by speaker index modulo the array length in the transcript,
     * the legend and the timeline.
     */
    private static final int[] SPEAKER_COLORS = {
            0xFF1668D8, 0xFFE0802A, 0xFF2A9D5C, 0xFF9B4DCA,
            0xFFD23F5E, 0xFF1F9AA8, 0xFF7A8A2A, 0xFF8A5A3C};

    /** Шкала говорящих: полосы фраз на общей длине записи + курсор позиции. */
    private final class Timeline extends View {
        /**
         * Draws the open card's segments across the recording's length, using the shell's arrays
         * and players. `pos` is the cursor position in ms, set by follow.
         */
        int pos;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Timeline() {
            super(activity);
            setContentDescription(t("Шкала говорящих", "Speaker timeline"));
        }

        private int duration() {
            // The player's duration is used when known. Otherwise the end of the last segment. The
            // result is never below 1, so later divisions never divide by zero.
            int value = player != null ? player.getDuration()
                    : videoPlayer != null ? videoPlayer.getDuration() : 0;
            if (value <= 0 && segEnd != null && segEnd.length > 0) value = segEnd[segEnd.length - 1];
            return Math.max(1, value);
        }

        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth(), height = getHeight();
            float radius = dp(4);
            paint.setColor(line);
            // The bar fills the middle half of the view's height, and the cursor alone spans the
            // full height.
            float top = height * 0.25f, bottom = height * 0.75f;
            canvas.drawRoundRect(0, top, width, bottom, radius, radius, paint);
            if (segStart != null) {
                int total = duration();
                for (int i = 0; i < segStart.length; i++) {
                    int idx = segSpeaker[i];
                    // Segments with no speaker are drawn in primary.
                    paint.setColor(idx < 0 ? primary : SPEAKER_COLORS[idx % SPEAKER_COLORS.length]);
                    // Example: a 60 000 ms recording on 600 px with a segment from 30 000 to 30
                    // 050 ms draws from x 300 to 302, since the end is raised to 30 200 ms.
                    float left = width * (segStart[i] / (float) total);
                    // Не меньше 200 мс, чтобы короткая фраза оставалась видна.
                    float right = Math.max(left + 1, width
                            * (Math.max(segEnd[i], segStart[i] + 200) / (float) total));
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
            paint.setColor(text);
            // The cursor is 2 dp wide, centred on the playing position.
            float x = width * (pos / (float) duration());
            canvas.drawRect(x - dp(1), 0, x + dp(1), height, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Every event is consumed so the gesture's ACTION_UP arrives. Only the release seeks.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // X is clamped to the view's width. A release at 150 of 600 px seeks to a quarter
                // of the duration.
                seekTo((int) (duration() * Math.max(0, Math.min(1, event.getX() / getWidth()))), false);
                performClick();
            }
            return true;
        }

        @Override public boolean performClick() {
            // Overridden alongside onTouchEvent, which calls it on each release.
            return super.performClick();
        }
    }

    private void stopPlayer() {
        // The tick is removed first so it cannot touch a released player.
        if (playerTick != null) ui.removeCallbacks(playerTick);
        playerTick = null;
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        if (videoPlayer != null) {
            try {
                videoPlayer.stopPlayback();
            } catch (Exception ignored) {
            }
            videoPlayer = null;
        }
        // Segment arrays, rows, timeline and scroll view are cleared with the player. showCard
        // resets segShown when it builds the next card.
        segStart = null;
        segViews.clear();
        timeline = null;
        cardScroll = null;
    }

    private void confirmDelete(JSONObject item) {
        // The dialog text names the recording by its display title.
        new AlertDialog.Builder(activity)
                .setTitle(t("Удалить запись с телефона?", "Delete the recording from the phone?"))
                .setMessage(t("Файл «" + title(item) + "» будет удалён с этого телефона без возможности "
                        + "восстановления. Текст и итоги, уже полученные в кабинете, останутся.", "The file «" + title(item) + "» will be deleted from this phone permanently. "
                        + "A text and summary already in the account stay."))
                .setPositiveButton(t("Удалить", "Delete"), (dialog, which) -> {
                    // Playback stops before the file is deleted.
                    stopPlayer();
                    String name = fileOf(item);
                    try {
                        media.delete(item.optString("id"));
                        ReadyCheck.dropMeta(activity, name);
                        // The cached list is dropped so the next Files screen does not show the
                        // deleted item from cache.
                        prefs.edit().remove("rec_list_cache").apply();
                    } catch (Exception exception) {
                        Toast.makeText(activity, t("Не удалось удалить файл.", "Could not delete the file."), Toast.LENGTH_LONG).show();
                    }
                    // The list is rebuilt whether or not the deletion succeeded.
                    select(TAB_FILES);
                })
                .setNegativeButton(t("Отмена", "Cancel"), null)
                .show();
    }

    private void sendForTranscript(JSONObject item) {
        // Offline, only a toast appears. The metadata is left unchanged.
        if (!online()) {
            Toast.makeText(activity, t("Для расшифровки нужен интернет. Запись останется на телефоне.", "A transcript needs the internet. The recording stays on the phone."), Toast.LENGTH_LONG).show();
            return;
        }
        // Почти беззвучную запись отправляем только после подтверждения.
        JSONObject info = ReadyCheck.meta(activity, fileOf(item));
        // A stored peak below 300 asks for confirmation once. Items without a peak, or already
        // confirmed, skip the check.
        if (info.has("peak") && info.optInt("peak", 1000) < 300 && !info.optBoolean("silence_ok")) {
            JSONObject original = item;
            new AlertDialog.Builder(activity)
                    .setTitle(t("В записи почти нет звука", "The recording is almost silent"))
                    .setMessage(t("Микрофон почти ничего не услышал (так бывает во время звонка или "
                            + "если микрофон закрыт). Расшифровка, скорее всего, будет пустой. "
                            + "Отправить всё равно?", "The microphone heard almost nothing (this happens during a call or when the "
                            + "microphone is covered). The transcript will most likely be empty. Send anyway?"))
                    .setPositiveButton(t("Отправить", "Send"), (dialog, which) -> {
                        // Confirming stores silence_ok and calls this method again, which then
                        // passes the check.
                        try { info.put("silence_ok", true); } catch (Exception ignored) {}
                        ReadyCheck.putMeta(activity, fileOf(original), info);
                        sendForTranscript(original);
                    })
                    .setNegativeButton(t("Отмена", "Cancel"), null)
                    .show();
            return;
        }
        // Имя файла для кабинета — по времени записи.
        Date made = new Date(item.optLong("modified_at_ms", System.currentTimeMillis()));
        // Locale.ROOT keeps the digits in the name as ASCII whatever the device locale. The
        // pattern is "galvolor-" followed by yyyy-MM-dd-HHmmss.
        String uploadName = "galvolor-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss",
                Locale.ROOT).format(made);
        try {
            // Resets the status-tracking fields for a new send. sent_at, origin and a cleared
            // library_id make the item count as waiting.
            info.put("upload_name", uploadName);
            info.put("sent_at", System.currentTimeMillis());
            info.put("origin", host.origin());
            info.put("dur_ms", (long) (item.optDouble("duration_seconds", 0) * 1000));
            info.put("has_text", false);
            info.remove("notified");
            info.remove("library_id");
        } catch (Exception ignored) {
        }
        ReadyCheck.putMeta(activity, fileOf(item), info);
        // The periodic status check is scheduled as soon as the item is marked sent.
        ReadyCheck.schedule(activity);
        try {
            // Works on a JSON copy, so the object held by list rows and card listeners keeps its
            // old fields.
            item = new JSONObject(item.toString());
            item.put("uploadName", uploadName);
            item.put("speakers", info.optBoolean("speakers"));
        } catch (Exception ignored) {
        }
        stopPlayer();
        // The page is revealed with WEB highlighted, and the upload is left to host.transcribe.
        tab = WEB;
        buildNav();
        webShown = true;
        screen.setVisibility(View.GONE);
        screen.removeAllViews();
        host.transcribe(item);
    }

    // --- состояния ошибок ---

    private View offlineScreen() {
        // Offers a retry plus the parts that work offline: recording and the local list.
        LinearLayout col = column(28);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        col.addView(icon(R.drawable.ic_cloud_off, muted, 64));
        TextView title = label(t("Нет подключения к интернету", "No internet connection"), 22, text, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title, lp(MATCH_PARENT, WRAP_CONTENT, 18));
        TextView sub = label(t("Запись с микрофона и ваши записи на телефоне работают без интернета. "
                + "Кабинет, загрузка и расшифровка откроются, когда появится связь.", "Microphone recording and your recordings on the phone work offline. "
                + "Account, upload and transcripts open when you are back online."), 16, muted, false);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub, lp(MATCH_PARENT, WRAP_CONTENT, 10));
        col.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        // The tab is captured at build time, so the retry reopens the page the user was trying to
        // reach.
        String lastTab = tab;
        col.addView(button(t("Повторить", "Try again"), true, v -> {
            if (online()) {
                host.retryWeb();
                // Files retries "#history", and home or WEB fall back to "#import". openWeb checks
                // online again.
                openWeb(TAB_ACCOUNT.equals(lastTab) ? "#account" : TAB_PROMISES.equals(lastTab) ? "#promises"
                        : TAB_FILES.equals(lastTab) ? "#history" : "#import");
            } else {
                Toast.makeText(activity, t("Связи пока нет.", "Still offline."), Toast.LENGTH_SHORT).show();
            }
        }), lp(MATCH_PARENT, WRAP_CONTENT, 0));
        col.addView(button(t("● Начать запись", "● Start recording"), false, v -> select(TAB_RECORD)),
                lp(MATCH_PARENT, WRAP_CONTENT, 10));
        col.addView(button(t("Записи на телефоне", "Recordings on the phone"), false,
                v -> select(TAB_FILES)), lp(MATCH_PARENT, WRAP_CONTENT, 10));
        return scroll(col);
    }

    // --- общее ---

    static String clock(long millis) {
        // Negative input gives 00:00. 75 000 ms gives "01:15", and 3 725 000 ms gives "1:02:05".
        // Locale.ROOT keeps the digits ASCII.
        long total = Math.max(0, millis / 1000);
        long h = total / 3600, m = total % 3600 / 60, s = total % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    void destroy() {
        // Clears every pending post on the handler: the poller, the player tick and results
        // already queued by background threads.
        ui.removeCallbacksAndMessages(null);
        stopPlayer();
    }
}
