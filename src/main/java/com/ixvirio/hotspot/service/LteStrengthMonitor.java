package com.ixvirio.hotspot.service;

import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

/**
 * The latest LTE signal reading, with a CQI estimated from the signal-to-noise ratio and smoothed
 * CQI and RSRQ. A value that is not known reads Integer.MAX_VALUE (NaN for the doubles).
 */
public class LteStrengthMonitor {
	private static final int UNAVAILABLE = Integer.MAX_VALUE;
	/** Weight of a new reading in the smoothed values. */
	private static final double FILTER_WEIGHT = 0.25;

	private static int sRsrp = UNAVAILABLE;
	private static int sRsrq = UNAVAILABLE;
	private static double sRssnr = Double.NaN;
	private static int sCqi = UNAVAILABLE;
	private static int sRssi = UNAVAILABLE;
	private static int sAsuLevel = UNAVAILABLE;
	private static double sFilteredCqi = Double.NaN;
	private static double sFilteredRsrq = Double.NaN;

	public static synchronized void setSignalStrength(SignalStrength ss) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			sRsrp = sRsrq = sCqi = sRssi = sAsuLevel = UNAVAILABLE;
			sRssnr = Double.NaN;
			for (CellSignalStrength c : ss.getCellSignalStrengths()) {
				if (c instanceof CellSignalStrengthLte) {
					CellSignalStrengthLte lte = (CellSignalStrengthLte) c;
					sRsrp = lte.getRsrp();
					sRsrq = lte.getRsrq();
					sRssnr = (lte.getRssnr() == UNAVAILABLE) ? Double.NaN : lte.getRssnr();
					sCqi = lte.getCqi();
					sRssi = lte.getRssi();
					sAsuLevel = lte.getAsuLevel();
				}
			}
		} else {
			// Before Q the LTE values are hidden getters of SignalStrength; RSSNR is in 0.1 dB.
			sRsrp = hidden(ss, "getLteRsrp");
			sRsrq = hidden(ss, "getLteRsrq");
			int rssnr = hidden(ss, "getLteRssnr");
			sRssnr = (rssnr == UNAVAILABLE) ? Double.NaN : rssnr / 10.0;
			sCqi = hidden(ss, "getLteCqi");
			sRssi = hidden(ss, "getLteSignalStrength");
			sAsuLevel = hidden(ss, "getLteAsuLevel");
		}
		int cqi = getCalculatedLteCqi();
		if (cqi != UNAVAILABLE) {
			sFilteredCqi = Double.isNaN(sFilteredCqi) ? cqi : sFilteredCqi + FILTER_WEIGHT * (cqi - sFilteredCqi);
		}
		if (sRsrq != UNAVAILABLE) {
			sFilteredRsrq = Double.isNaN(sFilteredRsrq) ? sRsrq : sFilteredRsrq + FILTER_WEIGHT * (sRsrq - sFilteredRsrq);
		}
	}

	private static int hidden(SignalStrength ss, String getter) {
		try {
			return (Integer) SignalStrength.class.getMethod(getter).invoke(ss);
		} catch (Exception e) {
			return UNAVAILABLE;
		}
	}

	public static synchronized int getLteRsrp() {
		return sRsrp;
	}

	public static synchronized int getLteRsrq() {
		return sRsrq;
	}

	/** In dB. */
	public static synchronized double getLteRssnr() {
		return sRssnr;
	}

	/** The CQI the modem reports. */
	public static synchronized int getLteCqi() {
		return sCqi;
	}

	public static synchronized int getLteRssi() {
		return sRssi;
	}

	public static synchronized int getLteAsuLevel() {
		return sAsuLevel;
	}

	/**
	 * The CQI (1 to 15) that the signal-to-noise ratio supports, by the linear fit
	 * CQI = 0.5223 * SNR + 4.6176.
	 */
	public static synchronized int getCalculatedLteCqi() {
		if (Double.isNaN(sRssnr)) {
			return UNAVAILABLE;
		}
		return (int) Math.max(1, Math.min(15, Math.round(0.5223 * sRssnr + 4.6176)));
	}

	public static synchronized double getFilteredLteCqi() {
		return sFilteredCqi;
	}

	public static synchronized double getFilteredLteRsrq() {
		return sFilteredRsrq;
	}
}
