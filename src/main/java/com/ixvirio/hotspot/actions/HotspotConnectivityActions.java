/*
 * A process-wide singleton that gives UI code one place to read and write connectivity settings
 * held by the running HotspotService. It reads values such as the connectivity preference, QoS
 * scores, throughput, suppressed data rates, signal bars, 4G state and the policy throughput
 * threshold. Each getter looks up HotspotService.getInstance() and returns a fixed fallback when
 * no service instance exists. It also holds the latest scan list, which callers set and read, and
 * broadcasts SCANLIST_UPDATE when told a scan list is ready.
 */
package com.ixvirio.hotspot.actions;

import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotQoE;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.IntelligentNetworkManager;
import com.ixvirio.hotspot.service.ScanEntry;

import java.util.ArrayList;
import java.util.Collection;

/*******************************************************************************
 *
 * HotspotConnectivityActions.java
 *
 ******************************************************************************/

public class HotspotConnectivityActions {


/*===========================================================================*\
 * Public Constants
\*===========================================================================*/

public static final
String NETWORK_EVALUATION    = "com.ixvirio.curator.Action.NETWORK_EVALUATION";
/**
 * The action of the broadcast sent by scanlistTriggered; setPackage restricts delivery to the
 * service's own package.
 */
public static final String SCANLIST_UPDATE = "com.ixvirio.curator.Action.SCANLIST_UPDATED";

/*===========================================================================*\
 * Private Constants
\*===========================================================================*/

private static final String TAG  = "HotspotConnectivityPreference";


/*===========================================================================*\
 * Private Members
\*===========================================================================*/

private static HotspotConnectivityActions mInstance = new HotspotConnectivityActions();
/**
 * Replaced as a whole by setScanList. getCurrentScanList hands out this same list object, so
 * callers share it rather than get a copy.
 */
private ArrayList<ScanEntry> mScanList              = new ArrayList<ScanEntry>();


/*===========================================================================*\
 * Public Methods
\*===========================================================================*/

private HotspotConnectivityActions () {
}

public static HotspotConnectivityActions getInstance()
{
    // mInstance is already created when the class loads, so this branch only runs if the field has
    // been set to null.
    if (mInstance == null)
        mInstance = new HotspotConnectivityActions();

    return mInstance;
}

public void doStop() {
    /* Nothing to do at the moment */
}

public void doStart() {
    /* Nothing to do at the moment */
}

public void doSetPreference( Double preference )
{
    HotspotService service = HotspotService.getInstance();
    if( service != null ) {
        // The preference is stored through IntelligentNetworkManager using the service as context,
        // then runSchedulerNow is called on that same service. Nothing happens when no service
        // instance exists.
        IntelligentNetworkManager.setConnectivityPreference( service, preference );
        service.runSchedulerNow();
    }
}

public Double doGetPreference()
{
    HotspotService service = HotspotService.getInstance();
    // 0.5 is returned when no service instance exists.
    Double preference = 0.5D;
    if(service != null) {
        preference = IntelligentNetworkManager.connectivityPreference( service );
    }

    return preference;
}

// QoS calculation methods

public double getWifiQoS() {
    // Without a service this returns 0.0, while the cellular getter returns -1.0 in the same case,
    // so callers check the two differently.
    double wifiQoS = 0.0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        IntelligentNetworkManager inmgr = service.getIntelligentNetworkManager();
        wifiQoS = inmgr.currentWifiQoS();
    }
    return wifiQoS;
}

public double getCellularQoS() {
    // -1.0 signals that no service instance was available.
    double mobileQoS = -1.0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        IntelligentNetworkManager inmgr = service.getIntelligentNetworkManager();
        mobileQoS = inmgr.currentMobileQoS();
    }
    return mobileQoS;
}

public double getWifiThroughput() {
    double throughput = -1.0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        HotspotQoE qoe = service.getHotspotQoE();
        // The string key "wifi" selects the traffic figure; getCellularThroughput uses "mobile"
        // with the same call.
        throughput = qoe.getQoSCalcDataTraffic(service, "wifi");

    }
    return throughput;
}

public double getWifiSuppressedThroughput() {
    double throughput = -1.0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        IntelligentNetworkManager inmgr = service.getIntelligentNetworkManager();
        // Reports the last suppressed Wi-Fi data rate held by the network manager, or -1.0 without
        // a service; the mobile variant below follows the same pattern.
        throughput = inmgr.getLastSuppressedWifiDataRate();
    }
    return throughput;
}

public double getMobileSuppressedThroughput() {
    double throughput = -1.0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        IntelligentNetworkManager inmgr = service.getIntelligentNetworkManager();
        throughput = inmgr.getLastSuppressedMobileDataRate();
    }
    return throughput;
}

public String getCellularNetworkDescription() {
    // "Unknown" is returned when there is no service; otherwise the network manager's description
    // is returned as-is.
    String description = "Unknown";
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        IntelligentNetworkManager inmgr = service.getIntelligentNetworkManager();
        description = inmgr.getMobileNetworkDescription();
    }
    return description;
}

public double getCellularThroughput() {
    double throughput = -1.0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        HotspotQoE qoe = service.getHotspotQoE();
        throughput = qoe.getQoSCalcDataTraffic(service, "mobile");
    }
    return throughput;
}

public Integer getThroughputThreshold() {
    HotspotService service = HotspotService.getInstance();
    // Stays null without a service; with one, the value is whatever the policy holds under the
    // "qos-low-data-traffic-threshold" key.
    Integer threshold = null;
    if(service != null) {
        threshold = service.getHotspotPolicy().getValueInteger("qos-low-data-traffic-threshold");
    }
    return threshold;
}

public int getCellularBars() {
    // Zero bars are returned when no service instance exists.
    int cellularBars = 0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        HotspotQoE qoe = service.getHotspotQoE();
        cellularBars = qoe.getMobileSignalBars();
    }
    return cellularBars;
}

/**
 * The RSSI is passed straight to the QoE converter; without a service the result is 0 bars
 * whatever the RSSI.
 */
public int getWifiBars(int rssi) {
    int wifiBars = 0;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
           HotspotQoE qoe = service.getHotspotQoE();
        wifiBars = qoe.convertWifiRssiToSignalBars(rssi);
    }
    return wifiBars;
}

public boolean getMobile4G() {
    boolean mobile4G = false;
    HotspotService service = HotspotService.getInstance();
    if(service != null) {
        // Defaults to false without a service; the service checks 4G status using its own
        // application context.
        mobile4G = service.isMobile4G(service.getApplicationContext());
    }

    return mobile4G;
}





// Scanlist Methods
public void scanlistTriggered()
{
    // Requires a running service: getInstance() is used without a null check for both the package
    // name and sendBroadcast.
    Hotspot.hotspotLog(TAG, Log.INFO, "ScanlistTriggered");
    Intent i = new Intent(SCANLIST_UPDATE);
    i.setPackage(HotspotService.getInstance().getPackageName());
    HotspotService.getInstance().sendBroadcast(i);
}

public ArrayList<ScanEntry> getCurrentScanList()
{
    return mScanList;
}

public void setScanList(Collection<ScanEntry> scanList) {
    // The entries are copied into a new list, so later changes to the caller's collection do not
    // alter the stored scan list.
    mScanList = new ArrayList<ScanEntry>(scanList);
}








} // End of HotspotConnectivityActions class


/* end of file */
