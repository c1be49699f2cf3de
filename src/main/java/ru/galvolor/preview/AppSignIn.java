package ru.galvolor.preview;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Pure desktop-account sign-in policy. */
final class AppSignIn {
    static final String RU = "https://home-site.example", EN = "https://intl-site.example";
    /** Verifier lifetime: 600 s. */
    static final long VERIFIER_TTL_MS = 600_000L;

    /**
     * 43 URL-safe characters with no padding is exactly 32 bytes encoded (256 / 6 rounds up to
     * 43), the length produced by newVerifier and challenge.
     */
    private static final Pattern B64 = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    /** Languages and countries whose locale maps to the ru site. */
    private static final List<String> RU_LANGS =
            Arrays.asList("ru", "be", "kk", "ky", "uz", "tg", "hy", "az");
    private static final List<String> RU_COUNTRIES =
            Arrays.asList("ru", "by", "kz", "kg", "uz", "tj", "am", "az");
    /** Session cookie names. */
    static final String[] SESSION_COOKIES = {"galvolor_guest", "galvolor_session"};
    private static final Pattern COOKIE_VALUE = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");

    private AppSignIn() {}

    /**
     * A null value is rejected instead of throwing.
     */
    static boolean validCode(String value) { return value != null && B64.matcher(value).matches(); }
    static String newVerifier(SecureRandom random) {
        // 32 random bytes encode to 43 characters, so every verifier passes validCode.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    static String challenge(String verifier) {
        try {
            // A verifier is base64url text, so US_ASCII encodes it without loss. The 32-byte
            // digest also encodes to 43 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Canonical HTTPS origin, or null. Untrusted input: parse failures give null. */
    static String origin(String text) {
        if (text == null) return null;
        try {
            URI uri = new URI(text);
            // Any user info is rejected, so a host can't be hidden behind a "user@" prefix.
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null) return null;
            int port = uri.getPort();
            // -1 means there is no explicit port. An explicit 443 is the same origin.
            if (port != -1 && port != 443) return null;
            String h = uri.getHost();
            // Returns the constant, not the input, so a path or query in text never leaks into the
            // origin.
            if ("home-site.example".equals(h)) return RU;
            if ("intl-site.example".equals(h)) return EN;
            return null;
        } catch (Exception e) { return null; }
    }

    /** App-owned return URL → exact code, or null. Rejects extra query parameters and fragments. */
    static String returnCode(String text) {
        // The origin check comes first, so the scheme, user info, port and host rules also apply
        // to return URLs.
        if (origin(text) == null) return null;
        try {
            URI uri = new URI(text);
            // The raw path is compared exactly, so percent-encoded variants do not match.
            if (!"/api/auth/app-return".equals(uri.getRawPath())
                    || uri.getRawFragment() != null) return null;
            String raw = uri.getRawQuery();
            // The query must be exactly "c=<code>". Any '&' rejects it, and substring(2) drops the
            // "c=".
            if (raw == null || !raw.startsWith("c=")
                    || raw.indexOf('&') >= 0) return null;
            String value = raw.substring(2);
            return validCode(value) ? value : null;
        } catch (Exception e) { return null; }
    }

    /** Website site code: a stored ru/en wins, otherwise ru only for a ru UI language. */
    static String siteCode(String storedSite, String ui) {
        // A stored value wins only when it is exactly "ru" or "en". Anything else, including null,
        // falls back to the UI language.
        if ("ru".equals(storedSite) || "en".equals(storedSite)) return storedSite;
        String ul = ui == null ? "" : ui.toLowerCase(Locale.ROOT);
        return "ru".equals(ul) ? "ru" : "en";
    }

    /** Site decided by locale: ru for the languages and countries in RU_LANGS/RU_COUNTRIES,
     *  otherwise en. */
    static String regionSite(String lang, String country) {
        String l = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        String c = country == null ? "" : country.toLowerCase(Locale.ROOT);
        // Either a matching language or a matching country is enough. For example, ("en", "KZ")
        // gives "ru".
        return (RU_LANGS.contains(l) || RU_COUNTRIES.contains(c)) ? "ru" : "en";
    }

    /** Site for a fresh start: the persisted site always wins; only without one does the
     *  locale region decide. */
    static String startSite(String storedSite, String lang, String country) {
        if ("ru".equals(storedSite) || "en".equals(storedSite)) return storedSite;
        return regionSite(lang, country);
    }

    /** Region value → site; unknown values give null. */
    static String siteOfRegion(String region) {
        if ("ru".equals(region)) return "ru";
        // The region "com" maps to site "en".
        if ("com".equals(region)) return "en";
        return null;
    }

    /** Site → origin; anything but en maps to the ru origin. */
    static String originOfSite(String site) { return "en".equals(site) ? EN : RU; }

    /** App UI language: a persisted app language always wins; otherwise ru only for a ru
     *  browser language, else en. */
    static String uiLanguage(String persisted, String browser) {
        if ("ru".equals(persisted) || "en".equals(persisted)) return persisted;
        String b = browser == null ? "" : browser.toLowerCase(Locale.ROOT);
        return "ru".equals(b) ? "ru" : "en";
    }

    /** Locale → BCP-47 style tag ("ru-RU", "ru", "en-US"); empty when the language is not
     *  a plain 2–3 letter code. The country is appended only when it is two letters. */
    static String localeTag(String language, String country) {
        String l = language == null ? "" : language.toLowerCase(Locale.ROOT);
        String c = country == null ? "" : country.toUpperCase(Locale.ROOT);
        // Case is normalized before checking. For example, ("RU", "ru") gives "ru-RU", ("ru",
        // "RUS") gives "ru", and ("english", "US") gives "".
        if (!l.matches("[a-z]{2,3}")) return "";
        return c.matches("[A-Z]{2}") ? l + "-" + c : l;
    }

    /** Value of the first cookie with the given name in a cookie header, if it matches the
     *  strict alphabet. Untrusted input: parse, never throw — any deviation is null. */
    static String cookieValue(String header, String name) {
        if (header == null || name == null) return null;
        // Parts are split on ';' only and trimmed, so "a=1; b=2" yields both cookies.
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            // A part with no '=' or an empty name is skipped. Names are compared case-sensitively.
            if (eq <= 0 || !name.equals(p.substring(0, eq))) continue;
            String v = p.substring(eq + 1);
            // The first cookie with a matching name decides. A bad value gives null, and later
            // duplicates are not tried.
            return COOKIE_VALUE.matcher(v).matches() ? v : null;
        }
        return null;
    }

    /** Set-Cookie line for a session cookie: strict alphabet value, six-month Max-Age,
     *  SameSite Strict for galvolor_guest and Lax otherwise. Rejected input throws. */
    static String cookieLine(String name, String value) {
        // A null value is checked as "", so it fails the pattern rather than throwing. The name
        // must be one of SESSION_COOKIES.
        if (!COOKIE_VALUE.matcher(value == null ? "" : value).matches()
                || !Arrays.asList(SESSION_COOKIES).contains(name)) {
            throw new IllegalArgumentException("bad cookie");
        }
        boolean guest = "galvolor_guest".equals(name);
        // Max-Age 15552000 s = 180 days.
        return name + "=" + value + "; Path=/; Max-Age=15552000"
                + "; Secure; HttpOnly; SameSite=" + (guest ? "Strict" : "Lax");
    }

    /** Script that switches the page's GalvolorI18n to the given language when it differs.
     *  Only the two website languages pass. */
    static String languageScript(String language) {
        // Only the two fixed values are spliced in, so the quoted JS string can't be broken out
        // of.
        if (!"ru".equals(language) && !"en".equals(language)) {
            throw new IllegalArgumentException("bad lang");
        }
        return "(function(){var i=window.GalvolorI18n;if(i&&i.getLanguage&&"
                + "i.getLanguage()!=='" + language + "')i.setLanguage('" + language + "');})();";
    }

    /** Script that reads the account settings and, if that succeeds, writes home_region
     *  (when given) and ui_lang back through the page's same-origin session. Inputs are
     *  checked against fixed values before splicing. */
    static String saveAccountScript(String home, String language) {
        // A null home is allowed and omits home_region from the body.
        if (!"ru".equals(home) && !"com".equals(home) && home != null) {
            throw new IllegalArgumentException("bad region");
        }
        if (!"ru".equals(language) && !"en".equals(language)) {
            throw new IllegalArgumentException("bad lang");
        }
        // For example, ("ru", "en") gives home_region:'ru',ui_lang:'en'. ("com" is the other
        // accepted region.)
        String fields = (home == null ? "" : "home_region:'" + home + "',")
                + "ui_lang:'" + language + "'";
        // The PUT is sent only after the GET answers ok. Any failure is swallowed by the catch.
        return "(function(){fetch('/api/account/settings',{credentials:'same-origin',"
                + "cache:'no-store'}).then(function(r){if(!r.ok)return;return fetch("
                + "'/api/account/settings',{method:'PUT',credentials:'same-origin',"
                + "cache:'no-store',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({" + fields + "})});}).catch(function(){});})();";
    }

    /** Site → origin URL with a trailing slash. */
    static String siteUrl(String site) { return originOfSite(site) + "/"; }

    /** Run in a page already at the selected origin. */
    static String completionScript(String code, String verifier) {
        // Both values are limited to 43 URL-safe characters, so they need no escaping in the JS
        // string or the form body.
        if (!validCode(code) || !validCode(verifier)) throw new IllegalArgumentException("bad code");
        return "(function(){fetch('/api/auth/oauth/app-complete',{method:'POST',"
                + "credentials:'same-origin',cache:'no-store',headers:{"
                + "'Content-Type':'application/x-www-form-urlencoded',"
                + "'Accept':'application/json'},body:'c=" + code + "&v=" + verifier + "'})"
                + ".then(function(r){return r.json();}).then(function(d){"
                // Only a same-origin path is followed; anything else lands on the error page.
                + "var l=d&&typeof d.location==='string'&&d.location.charAt(0)==='/'&&"
                + "d.location.charAt(1)!=='/'"
                + "?d.location"
                + ":'/?auth_error=failed#account';"
                + "location.replace(l);}).catch(function(){location.replace("
                + "'/?auth_error=failed#account');});})();";
    }
}
