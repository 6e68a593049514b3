package com.ixvirio.curator;

import android.app.Application;

import com.ixvirio.hotspot.service.HotspotService;

/**
 * The app's process start: hands the application context to the hotspot service's static set-up.
 */
public class CuratorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HotspotService.init(this);
    }
}
