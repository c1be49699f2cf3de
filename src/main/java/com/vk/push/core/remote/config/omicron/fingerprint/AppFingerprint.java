package com.vk.push.core.remote.config.omicron.fingerprint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;

/**
 * {@inheritDoc}
 * <br><br>
 * Параметры приложения:
 * <ul>
 *     <li>app_id - идентификатор пакета.
 *     <li>app_build - код сборки.
 *     <li>app_version - версия приложения.
 * </ul>
 */
public class AppFingerprint implements OmicronFingerprint {
    private final Context context;

    public AppFingerprint(Context context) {
        // Keeps the application context, so a passed Activity is not held for the lifetime of this
        // object.
        this.context = context.getApplicationContext();
    }

    @Override
    public void collect(Map<String, Object> result) {
        // Looked up before any put, so a failed lookup throws and leaves result unchanged.
        PackageInfo packageInfo = getPackageInfo();
        result.put("app_id", context.getPackageName());
        result.put("app_build", packageInfo.versionCode);
        result.put("app_version", packageInfo.versionName);
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // этого никогда не должно быть — мы запросили инфу о самих себе
            throw new IllegalStateException(e);
        }
    }
}
