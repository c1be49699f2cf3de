/*
 * Calls PushTransport.init with the application when the process starts.
 */
package ru.galvolor.preview;

import android.app.Application;

public final class GalvolorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushTransport.init(this);
    }
}
