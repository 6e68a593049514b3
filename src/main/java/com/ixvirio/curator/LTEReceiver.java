/*
 * Handles a broadcast by reading the device's cell information and, when the radio is on LTE,
 * passing the first reported LTE cell to the diagnostic experience view. The receiver keeps no
 * state: each broadcast queries TelephonyManager afresh, logs through the hotspot log, and either
 * forwards a CellInfoLte or logs that no cell info came back.
 */
package com.ixvirio.curator;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotRadioControl;

import java.util.List;

public class LTEReceiver extends BroadcastReceiver  {

    private static final String TAG = "LTEReceiver";

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {


        String testLogData = "";

        Object telephonyObject = context.getSystemService(Context.TELEPHONY_SERVICE);

        // getAllCellInfo exists only from API level 17, so older devices and a missing telephony
        // service skip the whole body without logging.
        if((telephonyObject != null) && Build.VERSION.SDK_INT > 16){

            TelephonyManager telephonyManager = (TelephonyManager) telephonyObject;

            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();

            if (cellInfoList != null) {

                // All three checks must hold; an empty list, or a first entry of another radio
                // type, is dropped without any log.
                if (HotspotRadioControl.isLTENetwork() && !cellInfoList.isEmpty()
                        && cellInfoList.get(0) instanceof CellInfoLte) {

                    // the first entry is the primary cell
                    CellInfoLte mainInfo = (CellInfoLte) cellInfoList.get(0);

                    testLogData += mainInfo.toString();

                    Hotspot.hotspotLog(TAG, testLogData);

                    DiagToolActivity.ExperienceViewActivity.refreshCellInfo(mainInfo);

                }
            } else {
                Hotspot.hotspotLog(TAG, "Cell Info is null!");
            }



        }

    }
}
