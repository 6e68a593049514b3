package com.ixvirio.curator;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import java.util.List;

/**
 * Class to retreive cell info related values using Android 4.2 API.
 */
public class TelephonyManagerAPI17 {

	private Context mContext;

	/**
	 * Constructor
	 * @param ctx the Context 
	 */
	TelephonyManagerAPI17(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Retrieves the cell id of the current registered cell: the LTE cell identity,
	 * the GSM cell id, the CDMA base station id or the WCDMA cell id.
	 *
	 * @return the cell id, or Integer.MAX_VALUE if no suitable cell is known
	 */
	int getCi_API17() {
		CellInfo cellInfo = getCellInfo();
		int retVal = Integer.MAX_VALUE;
		// A null from getCellInfo matches no branch, so Integer.MAX_VALUE is returned. A WCDMA
		// cell is read only on API 18 and above.
		if (cellInfo instanceof CellInfoLte) {
			retVal = ((CellInfoLte)cellInfo).getCellIdentity().getCi();
		}
		else if (cellInfo instanceof CellInfoGsm) {
			retVal = ((CellInfoGsm)cellInfo).getCellIdentity().getCid();
		}
		else if (cellInfo instanceof CellInfoCdma) {
			retVal = ((CellInfoCdma)cellInfo).getCellIdentity().getBasestationId();
		}
		else if (cellInfo instanceof CellInfoWcdma  && Build.VERSION.SDK_INT >= 18) {
			retVal = ((CellInfoWcdma)cellInfo).getCellIdentity().getCid();
		}

		return retVal;
	}

	/**
	 * Retrieves the area code of the current registered cell: the Tracking Area Code
	 * for LTE, the Location Area Code for GSM and WCDMA, and 0 for CDMA.
	 *
	 * @return the area code, or Integer.MAX_VALUE if no suitable cell is known
	 */
	int getLac_API17() {
		CellInfo cellInfo = getCellInfo();
		int retVal = Integer.MAX_VALUE;
		if (cellInfo instanceof CellInfoLte) {
			retVal = ((CellInfoLte)cellInfo).getCellIdentity().getTac();
		}
		else if (cellInfo instanceof CellInfoGsm) {
			retVal = ((CellInfoGsm)cellInfo).getCellIdentity().getLac();
		}
		else if (cellInfo instanceof CellInfoCdma) {
			retVal = 0; // here for completeness; but 3GPP LAC does not apply to CDMA
		}
		else if (cellInfo instanceof CellInfoWcdma && Build.VERSION.SDK_INT >= 18) {
			retVal = ((CellInfoWcdma)cellInfo).getCellIdentity().getLac();
		}

		return retVal;
	}

	/**
	 * Retrieves the current cell information.
	 *
	 * @return current cell info
	 */
	CellInfo getCellInfo() {
		// Only registered cells count. An LTE cell ends the search at once. Otherwise the last
		// registered GSM, CDMA or WCDMA cell in list order is kept. Returns null when the list is
		// null or nothing qualifies.
		CellInfo retVal = null;

		// Each call queries afresh, so getLac_API17 and getCi_API17 called in turn may read
		// different cells if registration changes between them.
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		List<CellInfo> cellInfoList =  tm.getAllCellInfo();
		if (null != cellInfoList) {
			for (CellInfo cellInfo : cellInfoList) {
				if (!cellInfo.isRegistered()) {
					continue; //Only relevant if registered to cell
				}
				
				if (cellInfo instanceof CellInfoLte) {
					retVal = ((CellInfoLte) cellInfo);
					break;
				}
				else if (cellInfo instanceof CellInfoGsm) {
					retVal = ((CellInfoGsm) cellInfo);
				}
				else if (cellInfo instanceof CellInfoCdma) {
					retVal = ((CellInfoCdma) cellInfo);
				}
				else if (cellInfo instanceof CellInfoWcdma && Build.VERSION.SDK_INT >= 18) {
					// CellInfoWcdma exists only from API 18, hence the extra SDK check.
					retVal = ((CellInfoWcdma) cellInfo);
				}
			}
		}
		return retVal;
	}
}
