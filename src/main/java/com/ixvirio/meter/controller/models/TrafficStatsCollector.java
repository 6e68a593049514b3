/*
 * Measures per-uid network traffic and turns it into per-interval increases stored as wifi or
 * mobile rows through the content resolver. Requests are queued as operation names and run one at
 * a time. Each pass reads cumulative per-uid byte counts, either from /proc/uid_stat or from
 * TrafficStats, and diffs them against the previous snapshot. That snapshot is held in
 * lastApplicationsStatsCache and in LastTrafficTable. Device-wide totals are diffed against the
 * last_mobile and last_wifi preferences, and the share not attributed to any uid goes to a pseudo
 * uid. The first pass only stores baselines, and a one-time check detects and corrects per-uid
 * counts that are doubled.
 */
package com.ixvirio.meter.controller.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;
import android.util.SparseArray;

import com.ixvirio.meter.R;
import com.ixvirio.meter.controller.NetworkUtil;
import com.ixvirio.meter.controller.db.DataboosterContentProvider;
import com.ixvirio.meter.controller.db.LastTrafficTable;
import com.ixvirio.meter.controller.db.MobileTrafficTable;
import com.ixvirio.meter.controller.db.PreferencesResolver;
import com.ixvirio.meter.controller.db.WifiTrafficTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calculates WiFi and Mobile stats for each uid.
 */
public final class TrafficStatsCollector {
    private static final String TAG = TrafficStatsCollector.class.getSimpleName();
    private static final String UIDS_DIR_PATH = "/proc/uid_stat/";
    private static final String RECEIVED_FILE = "tcp_rcv";
    private static final String SEND_FILE = "tcp_snd";
    private static final String PWF_VPN_PACKAGE_NAME = "com.private_wifi.privatewifi";
    private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";

    /**
     * Threshold of 10240 bytes: the YOUTUBE_PACKAGE_NAME uid must exceed it in one interval before
     * other traffic is merged into it.
     */
    private static final long TEN_KB =  10 * 1024;

    /**
     * Pseudo uids written as the uid of a row. UID_OS receives traffic not attributed to any app,
     * and UID_TETHERED receives it instead while tethering is active.
     */
    public static final int UID_OS = 1;
    public static final int UID_TETHERED = 3;
    public static final int UID_UNINSTALLED = 2;

    /**
     * These match the platform's media server uid (1013) and system uid (1000).
     */
    public static final int UID_MEDIA = 1013;
    public static final int UID_SYSTEM = 1000;

    public enum NetworkType {
        MOBILE("mobileValue"),
        WIFI("wifiValue");

        private final String value;

        NetworkType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static NetworkType getFromValue(final String v) {
            // Compares against the MOBILE_VALUE and WIFI_VALUE constants, which equal the enum
            // values. Any other string, including null, yields null.
            return MOBILE_VALUE.equals(v) ? MOBILE : WIFI_VALUE.equals(v) ? WIFI : null;
        }
    }

    /**
     * Lazily read copy of the doublingBugPresent preference. Null means it has not been read yet;
     * once read, it is kept for the life of this object.
     */
    private Boolean isBugPresent = null;
    private static final String UID_STAT_DIR = "/proc/uid_stat/";
    private static final String MOBILE_VALUE = "mobileValue";
    private static final String WIFI_VALUE = "wifiValue";
    private static final String SIM_VALUE = "sim123";
    private final Context context;
    /**
     * Pending operation names. The head entry is the one running and is removed only after it
     * finishes.
     */
    private List<String> operationsQueue;
    /**
     * Cumulative per-uid counts from the previous pass. It is null until collectLastStats first
     * runs, and until then getLastApplicationsStats reads LastTrafficTable instead.
     */
    private List<ApplicationStats> lastApplicationsStatsCache;
    private boolean isOperationInProcess;

    public TrafficStatsCollector(final Context context) {
        this.context = context;
        operationsQueue = new ArrayList<String>();
        // Must run before any table URI getter is used, because those getters return null while
        // the authority is unset.
        DataboosterContentProvider.setAuthority(context);
    }

    /**
     * Starts collecting stats for current network type.
     */
    public void enqueueStatsCollecting() {
        synchronized (this) {
            // The entry is added under the lock, but processing happens outside it. If another
            // operation is running, the call below returns at once and the running thread picks
            // this entry up when it drains the queue.
            operationsQueue.add("collect");
        }
        processNextOperationFromQueue();
    }

    /**
     * Starts collecting stats for network type.
     */
    public void enqueueStatsCollectingForNetworkType(final NetworkType networkType) {
        synchronized (this) {
            if (networkType == NetworkType.WIFI) {
                // NetworkType values other than WIFI or MOBILE, including null, enqueue nothing.
                operationsQueue.add("collectWifi");
            } else if (networkType == NetworkType.MOBILE) {
                operationsQueue.add("collectMobile");
            }
        }
        processNextOperationFromQueue();
    }

    private void processNextOperationFromQueue() {
        String operation;
        synchronized (this) {
            // Returns when an operation is already in progress or the queue is empty, so only one
            // collection runs at a time.
            if ((isOperationInProcess)  || (operationsQueue.size() < 1)) {
                return;
            }
            isOperationInProcess = true;
            // The entry is peeked, not removed, so it stays at the head while it runs.
            operation = operationsQueue.get(0);
        }
        try {
            if ("collectWifi".equals(operation)) {
                collectForNetworkType(NetworkType.WIFI);
            } else if ("collectMobile".equals(operation)) {
                collectForNetworkType(NetworkType.MOBILE);
            } else if ("collect".equals(operation)) {
                defineNetworkTypeAndCollect();
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        synchronized (this) {
            operationsQueue.remove(0);
            isOperationInProcess = false;
        }
        // Each call handles one entry and then calls itself again until the queue is empty or
        // another thread holds the in-progress flag.
        processNextOperationFromQueue();
    }

    private void defineNetworkTypeAndCollect() {
        Log.d(TAG, "calling defineNetworkTypeAndCollect");
        NetworkType networkType = getCurrentNetworkType();
        // Nothing is collected or broadcast when there is no active network. Only this path sends
        // the stats-changed broadcast; the explicit wifi and mobile operations do not.
        if (networkType != null) {
            collectForNetworkType(networkType);
            sendStatsChangedBroadcast();
        }
    }



    private void collectForNetworkType(final NetworkType networkType) {
        Log.d(TAG, "collectForNetworkType calling "
                + networkType.name());
        // A single timestamp is shared by every row produced in this pass.
        long statsDate = System.currentTimeMillis();
        String sim = getCurrentSimId();
        saveApplicationsStats(networkType, statsDate, sim);
    }

    private List<ApplicationStats> getCurrentApplicationsStats(final long statsDate,
            final String sim) {
        Log.d(TAG, "getCurrentApplicationsStats");
        File dir = new File(UIDS_DIR_PATH);
        List<ApplicationStats> appStats = null;
        // The source is chosen by whether /proc/uid_stat exists. The uid_stat path halves counts
        // when the doubling flag is set and drops zero totals, while the TrafficStats path does
        // neither.
        if (dir.exists()) {
            Log.d(TAG, "Calling getCurrentApplicationsStatsUidStat");
            appStats = getCurrentApplicationsStatsUidStat(statsDate, sim);
        } else {
            Log.d(TAG, "Calling getCurrentApplicationsStatsAndroid");
            appStats = getCurrentApplicationsStatsAndroid(statsDate, sim);
        }
        return appStats;
    }

    private List<ApplicationStats> getCurrentApplicationsStatsUidStat(final long statsDate,
            final String sim) {
        List<ApplicationStats> result = new ArrayList<ApplicationStats>();
        boolean bugPresent = isStatsBugPresent();
        final File dir = new File(UIDS_DIR_PATH);
        final String[] files = dir.list();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Each directory name is parsed as a uid. A non-numeric name throws
                // NumberFormatException, which ends this operation in
                // processNextOperationFromQueue's catch.
                final int uid = Integer.parseInt(files[i]);

                String uidLocalPath = String.valueOf(uid);
                final File uidFileDir = new File(UIDS_DIR_PATH + uidLocalPath);
                final File rcv = new File(uidFileDir, RECEIVED_FILE);
                final File snd = new File(uidFileDir, SEND_FILE);

                // Received plus sent bytes. Each read yields 0 when the file is missing, empty or
                // unparsable.
                long uidStats = readBytesValue(rcv) + readBytesValue(snd);

                // Uids with a zero total are left out of the snapshot. collectStatsIncrease treats
                // a uid missing from the last snapshot as 0 bytes.
                if (uidStats > 0) {
                    if (bugPresent) {
                        // With the doubling flag set, a raw reading of 2000 is stored as 1000.
                        uidStats = uidStats / 2;
                    }
                    result.add(ApplicationStats.newApplicationStats(uid, uidStats, statsDate, sim));
                }
            }
        }

        return result;
    }

    private List<ApplicationStats> getCurrentApplicationsStatsAndroid(final long statsDate,
            final String sim) {
        List<ApplicationStats> result = new ArrayList<ApplicationStats>();
        final PackageManager packMan = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept. The set
        // collapses packages that share a uid into one entry.
        final List<ApplicationInfo> apps = packMan.getInstalledApplications(
                PackageManager.GET_UNINSTALLED_PACKAGES);
        Set<Integer> uids = new HashSet<Integer>();

        for (ApplicationInfo app : apps) {
            uids.add(app.uid);
        }

        for (Integer uid : uids) {
            // TrafficStats returns UNSUPPORTED (-1) per call when per-uid stats are unavailable,
            // so this sum can be negative.
            long uidStats = TrafficStats.getUidTxBytes(uid) + TrafficStats.getUidRxBytes(uid);
            result.add(ApplicationStats.newApplicationStats(uid, uidStats, statsDate, sim));
        }

        return result;
    }

    /**
     * Parses the file's first line as a long. It returns 0 on an empty file, a non-numeric line or
     * an I/O failure, and closes the reader in every case.
     */
    private long readBytesValue(final File file) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            final String line = br.readLine();
            if (line != null) {
                try {
                    return Long.parseLong(line);
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.toString());
                    return 0;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return 0;
    }

    private void saveApplicationsStats(final NetworkType networkType,
            final long statsDate,
            final String sim) {

        Log.d(TAG, "saveApplicationStats("
                + networkType.name() + ", "
                + statsDate + ", "
                + sim + ")");

        // The current counts are read before the snapshot is touched, so they can both be diffed
        // and become the next snapshot.
        List<ApplicationStats> currentStats = getCurrentApplicationsStats(statsDate, sim);
        Log.d(TAG, "Checking if first launch");
        // On the first pass, initialAppStatsCollected is false. That pass only records baselines,
        // and no traffic rows are written.
        if (PreferencesResolver.
                getBoolean(context.getContentResolver(), "initialAppStatsCollected", false)) {
            Log.d(TAG, "Getting last stats");
            // This must come before collectLastStats below, which replaces the cache with the
            // current list and would otherwise make every diff zero.
            SparseArray<ApplicationStats> lastStats = getLastApplicationsStats();
            Log.d(TAG, "Calling collectLastStats");
            collectLastStats(currentStats);
            Log.d(TAG, "Calling collectStatsIncrease");
            collectStatsIncrease(currentStats, lastStats, networkType, sim);
        } else {
            Log.d(TAG, "First launch");
            Log.d(TAG, "Calling collectLastStats");
            collectLastStats(currentStats);
            // The baselines are device-wide totals across all interfaces, stored as last_wifi, and
            // mobile-only totals, stored as last_mobile. They are later diffed by
            // getTotalStatsIncrease.
            long totalStats =
                    TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            long mobileStats =
                    TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            Log.d(TAG, "Saving stats as last available");
            PreferencesResolver.putLong(context.getContentResolver(), "last_mobile", mobileStats);
            PreferencesResolver.putLong(context.getContentResolver(), "last_wifi", totalStats);
            PreferencesResolver.
            putBoolean(context.getContentResolver(), "initialAppStatsCollected", true);
        }
    }

    /**
     * Builds one row per uid whose counter grew since the last snapshot. It adds a row for the
     * unattributed remainder of the device-wide increase, then writes the list to the table for
     * networkType.
     */
    private void collectStatsIncrease(final List<ApplicationStats> currentStats,
            final SparseArray<ApplicationStats> lastStats, NetworkType networkType,
            final String sim) {

        List<ApplicationStats> statsIncrease = new ArrayList<ApplicationStats>();

        long summInrease = 0;

        for (ApplicationStats stats : currentStats) {
            long appStats = stats.bytes;
            ApplicationStats last = lastStats.get(stats.uid);
            long lastStatsBytes = last != null ? last.bytes : 0;
            // A counter lower than its snapshot, for example after a reset, is skipped entirely
            // for this interval.
            if (lastStatsBytes <= appStats) {
                long statsIncreaseBytes = appStats - lastStatsBytes;

                if (statsIncreaseBytes > 0) {
                    summInrease = summInrease + statsIncreaseBytes;
                    statsIncrease.add(ApplicationStats.
                            newApplicationStats(stats.uid, statsIncreaseBytes, stats.date,
                                    stats.simCode));
                }
            }
        }

        // This call also advances the last_mobile and last_wifi baselines when the increase is
        // positive.
        long osStats = getTotalStatsIncrease(networkType);

        // The doubling check runs once per install. If the per-uid sum exceeds 1.5 times the
        // device-wide increase, the flag is stored and this interval's increases are halved.
        if (!PreferencesResolver.
                getBoolean(context.getContentResolver(), "doublingBugChecked", false)) {
            if (isDoubledValuesBug(summInrease, osStats)) {
                PreferencesResolver.
                putBoolean(context.getContentResolver(), "doublingBugPresent", true);
                for (ApplicationStats increase : statsIncrease) {
                    increase.bytes = increase.bytes / 2;
                }
                summInrease = summInrease / 2;
                // The second call measures against the baselines the first call just stored. It
                // therefore sees only traffic since then.
                osStats = getTotalStatsIncrease(networkType);
                // The snapshot is re-taken so the next pass diffs against fresh counts.
                collectLastStats(getCurrentApplicationsStats(System.currentTimeMillis(), sim));
            }
            PreferencesResolver.
            putBoolean(context.getContentResolver(), "doublingBugChecked", true);
        }

        // The device-wide increase minus the per-app sum is the traffic no app accounts for.
        long osIncrease = osStats - summInrease;
        // For example, OS 5000 and apps 8000 give -3000. The app rows are then discarded and all
        // 5000 bytes go to the pseudo uid. When OS is 0, a negative remainder keeps the app rows
        // and adds no pseudo-uid row.
        if (osIncrease < 0 && osStats != 0) {
            Log.w(TAG, "Application stats error occured. Stats unexpectedly increased");
            osIncrease = osStats;
            statsIncrease.clear();
        }
        // For example, OS 10000 and apps 7000 add a 3000-byte row for UID_TETHERED while
        // tethering, or for UID_OS otherwise.
        if (osIncrease > 0) {
            if (NetworkUtil.isTehthering(context)) {
                statsIncrease.add(ApplicationStats.
                        newApplicationStats(UID_TETHERED, osIncrease, System.currentTimeMillis(),
                                sim));
            } else {
                statsIncrease.add(ApplicationStats.
                        newApplicationStats(UID_OS, osIncrease, System.currentTimeMillis(), sim));
            }
        }

        // The size check guarantees collectApplicationsStats has a first entry to read. The byte
        // transfers in processYoutubeTraffic must happen before the rows are written.
        if (statsIncrease.size() > 0) {
            processYoutubeTraffic(statsIncrease);
            collectApplicationsStats(statsIncrease, networkType);
            excludeVPNTraffic(currentStats);
        }
    }

    private boolean isDoubledValuesBug(final long summIncrease, final long osIncrease) {
        // For example, a sum of 16000 against an OS increase of 10000 is true, since 16000 >
        // 15000.
        return summIncrease > 1.5 * osIncrease;
    }

    /**
     * The list itself, not a copy, becomes the in-memory snapshot, with the VPN uid zeroed. The
     * list must be non-empty: its first entry is sent as column values, and the rest go in
     * "statsUnionQuery".
     */
    private void collectLastStats(final List<ApplicationStats> stats) {
        lastApplicationsStatsCache = stats;
        excludeVPNTraffic(lastApplicationsStatsCache);
        ContentValues values = new ContentValues();
        values.putAll(stats.get(0).toContentValues());
        // The first entry is always sent, even with 0 bytes, while the union string keeps only the
        // remaining entries with positive bytes.
        values.put("statsUnionQuery",
                getLastStatsUnionStatsQuery(stats.subList(1, stats.size())));
        context.getContentResolver().insert(new LastTrafficTable().getContentUri(), values);
    }

    private void collectApplicationsStats(final List<ApplicationStats> stats,
            final NetworkType networkType) {
        ContentValues values = new ContentValues();
        // The first entry becomes the column values and is removed from the caller's list. The
        // remaining entries with positive bytes form the union string.
        values.putAll(stats.get(0).toContentValues());
        stats.remove(0);
        values.put("statsUnionQuery", getApplicationsUnionStatsQuery(stats));
        // WIFI goes to WifiTrafficTable, and any other value goes to MobileTrafficTable.
        context.getContentResolver().insert(networkType == NetworkType.WIFI
                ? new WifiTrafficTable().getContentUri() : new MobileTrafficTable().getContentUri(),
                values);
    }

    /**
     * Zeroes, in place, every entry whose uid matches the installed PWF_VPN_PACKAGE_NAME package.
     * The list is unchanged when that package is not installed.
     */
    private void excludeVPNTraffic(final List<ApplicationStats> stats) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().
                    getApplicationInfo(PWF_VPN_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "excludeVPNTraffic: PWF_VPN_PACKAGE_NAME:  "
                    + PWF_VPN_PACKAGE_NAME + " is not installed");
            return;
        }
        for (ApplicationStats appStats : stats) {
            if (appStats.uid == appInfo.uid) {
                appStats.bytes = 0;
            }
        }
    }

    /**
     * Moves bytes from the media uid, or from UID_OS when there is no media entry, into the
     * YOUTUBE_PACKAGE_NAME uid's entry. Only one source is moved, and only when that package is
     * installed and its increase exceeds TEN_KB.
     */
    private void processYoutubeTraffic(final List<ApplicationStats> stats) {
        ApplicationInfo youtubeAppInfo;
        try {
            youtubeAppInfo = context.getPackageManager().
                    getApplicationInfo(YOUTUBE_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Youtube application not installed");
            return;
        }
        ApplicationStats youTube = null;
        ApplicationStats mediaStats = null;
        ApplicationStats osStats = null;
        for (ApplicationStats appStats : stats) {
            if (appStats.uid == youtubeAppInfo.uid) {
                youTube = appStats;
            } else if (appStats.uid == UID_MEDIA) {
                mediaStats = appStats;
            } else if (appStats.uid == UID_OS) {
                osStats = appStats;
            }
        }

        if (youTube == null || youTube.bytes <= TEN_KB) {
            return;
        }
        if (mediaStats != null) {
            Log.d(TAG, "processYoutubeTraffic : media added to youtube = "
                    + mediaStats.bytes);
            // For example, 20000 bytes for the package and 5000 for media become 25000 and 0.
            youTube.bytes = youTube.bytes + mediaStats.bytes;
            mediaStats.bytes = 0;
        } else if (osStats != null) {
            Log.d(TAG, "processYoutubeTraffic : OS added to youtube = "
                    + osStats.bytes);
            youTube.bytes = youTube.bytes + osStats.bytes;
            osStats.bytes = 0;
        }
    }

    private SparseArray<ApplicationStats> getLastApplicationsStats() {
        SparseArray<ApplicationStats> result = new SparseArray<ApplicationStats>();
        Cursor c = null;
        // When the cache is set, the map holds the same objects as the cached list, not copies.
        if (lastApplicationsStatsCache != null) {
            for (ApplicationStats stats : lastApplicationsStatsCache) {
                result.put(stats.uid, stats);
            }
        } else {
            try {
                c = context.getContentResolver().
                        query(new LastTrafficTable().getContentUri(),
                                new String[] {
                                        "uid", "bytes", "sim"
                                },
                                null, null, null);
                // An empty map results when no cursor is returned or the table has no rows.
                if (c == null || c.getCount() == 0) {
                    return result;
                }
                while (c.moveToNext()) {
                    int uid = c.getInt(c.getColumnIndex("uid"));
                    // Rows from the table carry no date, so 0 is used; only uid, bytes and sim are
                    // read back.
                    result.put(uid,
                            ApplicationStats.newApplicationStats(
                                    uid,
                                    c.getLong(c.getColumnIndex("bytes")), 0,
                                    c.getString(c.getColumnIndex("sim"))));
                }
            } finally {
                PreferencesResolver.closeCursorSafely(c);
            }
        }
        return result;
    }

    /**
     * A mutable per-uid record. Its bytes field is changed in place by halving, VPN zeroing and
     * the byte transfers in processYoutubeTraffic.
     */
    private static class ApplicationStats {
        private static final String COMA_SPACE = ", ";
        private static final String UNION_SELECT = "UNION SELECT ";
        private static final String AP_SPACE = "' ";
        private int uid;
        private long bytes;
        private long date;
        private String simCode;

        static ApplicationStats newApplicationStats(final int uid, final long bytes,
                final long date, final String simCode) {
            ApplicationStats s = new ApplicationStats();
            s.uid = uid;
            s.bytes = bytes;
            s.date = date;
            s.simCode = simCode;
            return s;
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("date", date);
            values.put("bytes", bytes);
            values.put("sim", simCode);
            return values;
        }

        String toLastStatsQueryString() {
            // For uid 10050, bytes 300 and sim "abc", this gives "UNION SELECT 10050, 300, 'abc'
            // ". simCode is inserted between the quotes as it stands.
            return UNION_SELECT + uid + COMA_SPACE + bytes + COMA_SPACE + "'" + simCode + AP_SPACE;
        }

        String toApplicationsStatsQueryString() {
            // Same as the last-stats form, with date added between bytes and sim.
            return UNION_SELECT + uid + COMA_SPACE + bytes + COMA_SPACE + date + COMA_SPACE + "'"
                    + simCode + AP_SPACE;
        }

        @Override
        public String toString() {
            return toApplicationsStatsQueryString();
        }
    }

    private String getLastStatsUnionStatsQuery(final Collection<ApplicationStats> stats) {
        StringBuilder builder = new StringBuilder();
        for (ApplicationStats value : stats) {
            // Entries with bytes of 0 or less are skipped. The fragments are concatenated
            // directly, giving an empty string when none qualify.
            if (value.bytes > 0) {
                builder.append(value.toLastStatsQueryString());
            }
        }
        return builder.toString();
    }

    private String getApplicationsUnionStatsQuery(final Collection<ApplicationStats> stats) {
        StringBuilder builder = new StringBuilder();
        for (ApplicationStats value : stats) {
            if (value.bytes > 0) {
                builder.append(value.toApplicationsStatsQueryString());
            }
        }
        return builder.toString();
    }

    /**
     * Reads device-wide and mobile rx+tx totals and delegates by network type. Every type other
     * than MOBILE is measured as wifi.
     */
    private long getTotalStatsIncrease(NetworkType networkType) {
        long totalStats = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        long mobileStats = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();

        return networkType == NetworkType.MOBILE
                ? getMobileTrafficIncrease(totalStats, mobileStats)
                        : getWifiTrafficOS(totalStats, mobileStats);
    }

    private long getMobileTrafficIncrease(final long totalStats, final long mobileStats) {
        long result;
        ContentResolver resolver = context.getContentResolver();
        long last_mobile = PreferencesResolver.
                getLong(resolver, "last_mobile", 0);
        // A baseline above the current value means the counter was reset. The baseline drops to 0,
        // so all current mobile bytes count as the increase.
        if (last_mobile > mobileStats) {
            last_mobile = 0;
            PreferencesResolver.putLong(resolver, "last_mobile", 0);
        }
        // For example, last_mobile 5000 and current 8000 give 3000. Both baselines then advance,
        // and moving last_wifi to the current total keeps these mobile bytes out of a later wifi
        // diff.
        result = mobileStats - last_mobile;

        if (result > 0) {
            PreferencesResolver.putLong(resolver, "last_mobile", mobileStats);
            PreferencesResolver.putLong(resolver, "last_wifi", totalStats);
        }

        return result;
    }

    private long getWifiTrafficOS(final long totalStats, final long mobileStats) {
        long result;
        ContentResolver resolver = context.getContentResolver();

        long last_wifi = PreferencesResolver.getLong(context.getContentResolver(), "last_wifi", 0);

        // After a reset, the baseline becomes the mobile total, so only the non-mobile part of the
        // new total counts. For example, a total of 40000 and mobile of 15000 give 25000.
        if (last_wifi > totalStats) {
            last_wifi = mobileStats;
            PreferencesResolver.putLong(resolver, "last_wifi", last_wifi);
        }
        result = totalStats - last_wifi;

        // Only last_wifi advances here; last_mobile is left as it was.
        if (result > 0) {
            PreferencesResolver.putLong(resolver, "last_wifi", totalStats);
        }

        return result;
    }


    private NetworkType getCurrentNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null) {
            return null;
        } else {
            // Any active type other than TYPE_WIFI is reported as MOBILE.
            return netInfo.getType() == ConnectivityManager.TYPE_WIFI
                    ? NetworkType.WIFI : NetworkType.MOBILE;
        }
    }

    private void sendStatsChangedBroadcast() {
        Intent intent = new Intent("com.ixvirio.meter.action.STATS_CHANGED");
        context.sendBroadcast(intent);
        // The resource value is in seconds. For example, 1800 becomes 1,800,000 ms.
        long widgetPeriod =
                context.getResources().
                getInteger(R.integer.databoost_widget_update_period_seconds) * 1000L;
        long lastUpdated = PreferencesResolver.getLong(context.getContentResolver(),
                "com.ixvirio.meter.pref.databoostwidgetlastupdatedat", -1);
        long now = System.currentTimeMillis();
        // The widget refresh is throttled to once per period. The default of -1 makes the first
        // call always refresh.
        if (now - widgetPeriod > lastUpdated) {
            Intent widgetIntent = new Intent("com.ixvirio.meter.action.REFRESH_DATABOOST_WIDGET");
            context.sendBroadcast(widgetIntent);
            PreferencesResolver.putLong(context.getContentResolver(),
                    "com.ixvirio.meter.pref.databoostwidgetlastupdatedat", now);
        }
    }

    private Boolean isStatsBugPresent() {
        if (isBugPresent == null) {
            isBugPresent = PreferencesResolver.
                    getBoolean(context.getContentResolver(), "doublingBugPresent", false);
        }
        return isBugPresent;
    }

    /**
     * Get all current stats UIDs.
     * @return Collection<Integer> UIDs
     */
    public static Collection<Integer> getStatsUIDs() {
        // When the directory is absent, list returns null and only the four fixed uids are
        // returned.
        File dir = new File(UIDS_DIR_PATH);
        final String[] files = dir.list();
        Set<Integer> result = new HashSet<Integer>();
        result.add(UID_SYSTEM);
        result.add(UID_MEDIA);
        result.add(UID_OS);
        result.add(UID_TETHERED);

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // A non-numeric directory name throws NumberFormatException to the caller.
                int uid = Integer.parseInt(files[i]);
                // Only add system uids (below 2000) and application uids (10000 and up)
                if (uid < 0 || (uid >= 2000 && uid < 10000)) {
                    continue;
                }
                result.add(uid);
            }
        }
        return result;
    }

    private static String getCurrentSimId() {
        // Every row of every pass carries this same SIM_VALUE code.
        return SIM_VALUE;
    }

    /**
     * Get list of system stats UIDs.
     * @return Collection<Integer> UIDs
     */
    public static Collection<Integer> getSystemUIDS() {
        ArrayList<Integer> uids = new ArrayList<Integer>();
        // Covers 100 to 1026 inclusive, which is 927 uids.
        for (int i = 100; i < 1027; i++) {
            uids.add(i);
        }
        return uids;
    }

    /**
     * UIDs from collection converted to comma separated string.
     * @param values UIDs
     * @return comma separated UIDs, starting with -1
     */
    public static String getUIDsStr(final Collection<Integer> values) {
        // The leading -1 keeps the result non-empty and puts a comma before each value. For
        // example, [5, 7] gives "-1,5,7", and an empty collection gives "-1".
        StringBuilder builder = new StringBuilder("-1");
        for (int value: values) {
            builder.append(',').append(value);
        }
        return builder.toString();
    }

    /**
     * Get installed UIDs.
     * @param context context used to access the package manager
     * @return Collection<Integer> UIDs
     */
    public static Collection<Integer> getInstalledUids(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 lists only currently installed packages, and the system range is added to the
        // result. The set removes duplicate uids.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        final Set<Integer> uids = new HashSet<Integer>();
        for (ApplicationInfo packageInfo: packages) {
            uids.add(packageInfo.uid);
        }
        uids.addAll(getSystemUIDS());
        return uids;
    }
}
