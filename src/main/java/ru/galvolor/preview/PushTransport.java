package ru.galvolor.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Picks the push provider at process start: RuStore where its client app is on the phone, FCM
 * otherwise.
 */
final class PushTransport {
    /** Declared in the manifest's queries; without that, Android 11+ would hide it from us. */
    static final String RUSTORE_APP = "ru.vk.store";

    private PushTransport() {}

    static void init(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        String provider = installed(app, RUSTORE_APP) ? "rustore" : "fcm";
        // A token is only good with the service that issued it, so a change of provider drops the
        // old one rather than let the site push to it under the new provider's name.
        if (!provider.equals(prefs.getString(PushSupport.KEY_PROVIDER, null)))
            prefs.edit().putString(PushSupport.KEY_PROVIDER, provider)
                    .remove(PushSupport.KEY_TOKEN).apply();
        // RuStore needs no request: its client app hands the token to
        // GalvolorRuStoreMessagingService. FCM is started and asked for it here.
        if (!"fcm".equals(provider)) return;
        FcmPush.requestToken(app, (issuer, token) -> {
            // FcmPush gives null on any failure; that must not wipe a token stored earlier.
            if (token != null && !token.isEmpty()) PushSupport.storeToken(app, issuer, token);
        });
    }

    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
