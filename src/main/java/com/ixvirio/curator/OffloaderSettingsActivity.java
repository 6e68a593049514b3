/*
 * Hotspot settings screen configured with curator-specific settings visibility.
 */
package com.ixvirio.curator;

import android.os.Bundle;

import com.ixvirio.curator.standardDialogs.settings.HotspotSettingsActivity;

public class OffloaderSettingsActivity extends HotspotSettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the parent has it while creating.
        super.setSettingsVisibility( new CuratorSettingsVisibility() );
        super.onCreate(savedInstanceState);

    }
}
