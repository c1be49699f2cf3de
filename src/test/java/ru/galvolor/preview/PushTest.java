/*
 * Checks push support: which provider is chosen at start and which token is kept, how incoming FCM
 * and RuStore messages become notifications and where their taps lead, and how RuStore errors are
 * logged. The provider and token are read back from the app's shared preferences under
 * push_provider and push_token. Tests idle the main looper first so startup work queued on it has
 * finished before those values are read.
 */
package ru.galvolor.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file MainActivity uses, read directly to check what was stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS, 0);

    /**
     * The message passed to super is never expected in the log; only the class name is.
     */
    static final class HostNotInstalled extends RuStorePushClientException {
        HostNotInstalled() { super("secret detail"); }
    }

    static final class TokenExpired extends RuStorePushClientException {
        TokenExpired() { super("secret detail"); }
    }

    @Test
    public void firstStartStoresFcmTokenAndPageCapabilitiesCarryIt() {
        // Idling runs the startup work the test expects to have picked FCM and stored a token of
        // more than 20 characters.
        shadowOf(Looper.getMainLooper()).idle();
        String token = prefs.getString("push_token", null);
        assertEquals("fcm", prefs.getString("push_provider", null));
        assertTrue(token != null && token.length() > 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.web;
        // Finishing the current page makes the app inject its facade script, whose capabilities
        // must carry the same provider and token.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        String facade = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(facade.contains("\"pushProvider\":\"fcm\""));
        assertTrue(facade.contains("\"pushToken\":\"" + token + "\""));
        // The notices need this grant on Android 13 and later, so the start asks for it.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void newTokensAreKeptOnlyForTheSelectedProvider() {
        shadowOf(Looper.getMainLooper()).idle();
        GalvolorMessagingService fcm = Robolectric.setupService(GalvolorMessagingService.class);
        GalvolorRuStoreMessagingService rustore = Robolectric.setupService(GalvolorRuStoreMessagingService.class);
        // While FCM is selected, FCM tokens replace the stored one and RuStore tokens are ignored.
        fcm.onNewToken("fcm-rotated");
        assertEquals("fcm-rotated", prefs.getString("push_token", null));
        rustore.onNewToken("rustore-while-fcm");
        assertEquals("fcm-rotated", prefs.getString("push_token", null));

        // The user installs the RuStore app; the next start selects RuStore and drops the FCM token.
        PackageInfo store = new PackageInfo();
        // Installing the RuStore app's package and running init again switches the provider and
        // clears the stored token.
        store.packageName = "ru.vk.store";
        shadowOf(app.getPackageManager()).installPackage(store);
        PushTransport.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rustore", prefs.getString("push_provider", null));
        assertNull(prefs.getString("push_token", null));
        // An empty token is not stored; after the switch only RuStore tokens count and a late FCM
        // token is ignored.
        rustore.onNewToken("");
        assertNull(prefs.getString("push_token", null));
        rustore.onNewToken("rustore-1");
        fcm.onNewToken("fcm-late");
        assertEquals("rustore-1", prefs.getString("push_token", null));
        assertEquals("rustore", prefs.getString("push_provider", null));
    }

    @Test
    public void messagesShowNotificationsThatOpenTheAppOrTheRecording() throws Exception {
        // A recording named like a voice capture is registered first so a message pointing at it
        // can open its card.
        File file = new File(NativeMediaStore.captureDirectory(app), "galvolor-screen-voice-1700000000000.m4a");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        new NativeMediaStore(app).remember(file.getPath());
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // An FCM message with a notification payload gives its own title and body, and names the
        // recording in its data.
        Robolectric.setupService(GalvolorMessagingService.class).onMessageReceived(
                new com.google.firebase.messaging.RemoteMessage(Map.of("recording", file.getName()),
                        new com.google.firebase.messaging.RemoteMessage.Notification("Готово", "Текст готов")));
        GalvolorRuStoreMessagingService rustore = Robolectric.setupService(GalvolorRuStoreMessagingService.class);
        // Data-only: the data's own title and body, and a site page.
        rustore.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(
                Map.of("title", "Обещания", "body", "Срок сегодня", "page", "promises"), null));
        // An empty message still shows a notice with the default title "Galvolor" that just opens
        // MainActivity with no extras.
        rustore.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(Map.of(), null));

        Map<String, Notification> shown = new HashMap<>();
        // Notices are keyed by title, so three different titles prove three distinct notices.
        for (Notification n : shadowOf(manager).getAllNotifications())
            shown.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        assertEquals(Set.of("Готово", "Обещания", "Galvolor"), shown.keySet());
        assertEquals("Текст готов", shown.get("Готово").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Срок сегодня", shown.get("Обещания").extras.getString(Notification.EXTRA_TEXT));
        Intent page = shadowOf(shown.get("Обещания").contentIntent).getSavedIntent();
        assertEquals("#promises", page.getStringExtra("open_page"));
        Intent plain = shadowOf(shown.get("Galvolor").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
        assertNull(plain.getExtras());

        // Starting the activity with the tap intent of the recording notice must show its card,
        // looked up by the "card" tag; the loop waits up to 1000 × 20 ms.
        Intent tap = shadowOf(shown.get("Готово").contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        for (int i = 0; i < 1000 && activity.getWindow().getDecorView().findViewWithTag("card") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("card"));
    }

    @Test
    public void ruStoreErrorsAreLoggedByClassNameOnly() {
        // Two exceptions in one onError call give two log lines in order, each holding only the
        // exception's simple class name.
        Robolectric.setupService(GalvolorRuStoreMessagingService.class)
                .onError(Arrays.asList(new HostNotInstalled(), new TokenExpired()));
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GalvolorPush")) logged.append(item.msg).append('\n');
        assertEquals("rustore_push_error:HostNotInstalled\nrustore_push_error:TokenExpired\n", logged.toString());
    }
}
