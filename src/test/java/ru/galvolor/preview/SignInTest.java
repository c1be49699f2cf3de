/*
 * Runs MainActivity under Robolectric with the fake page and cookie shadows from MainActivityTest.
 * It checks the site chosen by locale, switching language from the app info screen, browser
 * sign-in and the kept site session. Sign-in takes two steps: a signIn message from the page
 * stores a verifier in SharedPreferences and opens the browser with its challenge. A return link,
 * either met inside the WebView or delivered as a new intent, then becomes one completion script.
 * Outcomes are read from the scripts the page was asked to run, labels found on screen, toasts and
 * cookie lines written.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galvolor.preview.MainActivityTest.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Site and language, app info, sign-in through the browser, the kept session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Page.class, MainActivityTest.Cookies.class})
public class SignInTest {
    // A 43-character code; dropping its first character gives one that the app refuses.
    private static final String CODE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";
    // Text of the home card shown while no plan is known.
    private static final String INVITE = "Войдите — 2 часа расшифровки бесплатно  ›";

    @Test
    public void englishLocaleStartsOnTheInternationalSite() {
        onboarded();
        MainActivity activity = start("en", "US").get();
        assertEquals("https://intl-site.example/", page(activity).getLastLoadedUrl());
        // The native labels are in English as well.
        assertNotNull(find(activity, "Recordings"));
    }

    @Test
    public void englishChosenInAppInfoReachesShellPageAndAccount() throws Exception {
        onboarded();
        MainActivity activity = start("ru", "RU").get();
        load(activity, "https://home-site.example/");
        tap(activity, "О приложении · язык · обновления");
        assertNotNull(find(activity, "Версия 1.0"));
        tap(activity, "English");
        List<String> scripts = page(activity).scripts;
        // Switching language pushes the new language to the page and also saves it into the
        // account, passing the old and the new language.
        assertTrue(scripts.contains(AppSignIn.languageScript("en")));
        assertTrue(scripts.contains(AppSignIn.saveAccountScript("ru", "en")));
        assertNotNull(find(activity, "Start recording"));
        assertNull(find(activity, "Начать запись"));
    }

    @Test
    public void browserSignInCompletesOnlyWithAFreshVerifierAndAValidCode() throws Exception {
        onboarded();
        ActivityController<MainActivity> controller = start("ru", "RU");
        MainActivity activity = controller.get();
        Site site = load(activity, "https://home-site.example/#account");
        site.send("{\"op\":\"signIn\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String challenge = browser.getData().getQueryParameter("c");
        // The challenge sent to the browser is 43 characters long and is derived from the verifier
        // stored in preferences.
        assertEquals(43, challenge.length());
        assertTrue(browser.getDataString().startsWith("https://home-site.example/"));
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.PREFS, 0);
        String verifier = prefs.getString("auth_verifier", null);
        assertEquals(AppSignIn.challenge(verifier), challenge);

        // The return link met inside the page runs the completion with the stored verifier.
        int before = page(activity).scripts.size();
        // true means the WebView does not load the return link itself.
        assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(activity.web,
                request("https://home-site.example/api/auth/app-return?c=" + CODE, null)));
        idle();
        List<String> scripts = page(activity).scripts;
        assertEquals(before + 1, scripts.size());
        assertEquals(AppSignIn.completionScript(CODE, verifier), scripts.get(before));

        // Used once: the same App Link again, an expired verifier or a short code run nothing.
        controller.newIntent(link(CODE));
        idle();
        assertEquals("Вход устарел. Начните вход ещё раз.", ShadowToast.getTextOfLatestToast());
        site.send("{\"op\":\"signIn\"}");
        // A new verifier is backdated one millisecond past VERIFIER_TTL_MS, so the next link is
        // refused as expired.
        prefs.edit().putLong("auth_verifier_at", System.currentTimeMillis() - AppSignIn.VERIFIER_TTL_MS - 1).commit();
        controller.newIntent(link(CODE));
        site.send("{\"op\":\"signIn\"}");
        // With a fresh verifier again, a 42-character code is refused both as an App Link and
        // inside the WebView, where shouldOverrideUrlLoading now returns false.
        controller.newIntent(link(CODE.substring(1)));
        assertFalse(page(activity).getWebViewClient().shouldOverrideUrlLoading(activity.web,
                request("https://home-site.example/api/auth/app-return?c=" + CODE.substring(1), null)));
        idle();
        // None of the three refused links added a script.
        assertEquals(before + 1, page(activity).scripts.size());
        // The short code leaves the latest verifier in place.
        assertNotNull(prefs.getString("auth_verifier", null));
    }

    @Test
    public void siteSessionIsKeptForSixMonthsAndEndsTheInvitation() throws Exception {
        onboarded();
        MainActivity activity = start("ru", "RU").get();
        // The home screen's plan question waits for the page and is answered once it has loaded.
        load(activity, "https://home-site.example/");
        // An empty JSON string as the plan keeps the invitation on screen.
        answerPlan(activity, "\"\"");
        assertNotNull(find(activity, INVITE));

        CookieManager.getInstance().setCookie("https://home-site.example", "galvolor_session=s3ss10n-abcdefghij; Path=/");
        // Cleared so that index 0 is the first cookie line written by this load.
        Cookies.lines.clear();
        load(activity, "https://home-site.example/");
        assertEquals(AppSignIn.cookieLine("galvolor_session", "s3ss10n-abcdefghij"), Cookies.lines.get(0));
        // 15,552,000 s is 180 days of 86,400 s.
        assertTrue(Cookies.lines.get(0).contains("Max-Age=15552000"));
        assertTrue(ReadyCheck.signedIn("https://home-site.example"));

        // Returning to the home tab asks the page for the plan again.
        activity.shell.select(NativeShell.TAB_HOME);
        answerPlan(activity, "\"Команда\"");
        assertNull(find(activity, INVITE));
        assertNotNull(find(activity, "Тариф Команда  ›"));
    }

    /** The page answers the app's last question for the plan name with a JSON value. */
    private static void answerPlan(MainActivity activity, String json) {
        // Searches back from the newest script for the one that asks for [data-plan], then answers
        // through the callback at the same index, so scripts and callbacks must stay in step. With
        // no such script, the index drops below zero and the call throws.
        List<String> scripts = page(activity).scripts;
        int at = scripts.size() - 1;
        while (!scripts.get(at).contains("[data-plan]")) at--;
        page(activity).callbacks.get(at).onReceiveValue(json);
        // Idles the main looper so the screen updates before the next check.
        idle();
    }

    private static Intent link(String code) {
        // The App Link form of the return URL, used when it arrives as a new intent rather than
        // inside the WebView.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://home-site.example/api/auth/app-return?c=" + code));
    }
}
