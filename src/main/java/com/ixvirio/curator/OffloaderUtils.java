/*
 * Static helpers that resolve a list of page keys to class-name strings from string resources and
 * persist them as an indexed array in the "hotspotservice" shared preferences, plus guarded reads
 * from the running service's policy. The write path is updateViewPagesPreferences, then
 * reloadPagesClassNames, then getClassNameStringFromResource for each key, then savePagesArray,
 * which first wipes the old entries through clearPagesArray. The read path is getNumPages followed
 * by loadPagesArray. A static flag records that a page update was attempted until a caller clears
 * it.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;

public class OffloaderUtils {

    // constants
    private static final String TAG = "OffloaderUtils";
    /**
     * Key prefix for the stored array: the count lives at prefix + "_size" and entry i at prefix +
     * "_" + i, e.g. "pages-Preferences_0".
     */
    private static final String pagesPreferences = "pages-Preferences";

    private static int injectedCount = 0;

    /**
     * Set by every call to updateViewPagesPreferences, even one whose reload failed, and stays
     * true until clearPagesPrefsChanged is called.
     */
    private static boolean pagesPrefsChanged = false;

    public static boolean getPagesPrefsChanged() {
        return pagesPrefsChanged;
    }

    public static void clearPagesPrefsChanged() {
        pagesPrefsChanged = false;
    }

    // ==========================================================
    // Description: Write the page prefrences to shared
    // Arguments:
    // Returns:
    // ==========================================================
    public static void updateViewPagesPreferences(final Context context, final String[] prefArray) {

        // A false result means some key had no string resource; nothing was saved, so the
        // previously stored page list stays in preferences.
        if (!reloadPagesClassNames(context, prefArray)) {
            Hotspot.hotspotLog(TAG, "updateViewPagesPreferences called");
        }

        pagesPrefsChanged = true;
    }

    // ==========================================================
    // Description: get class name from string resource
    // Arguments:
    // Returns:
    // ==========================================================
    public static String getClassNameStringFromResource(final Context context, final String src) {

        String thisName = null;

        int resource = 0;

        // Resource names cannot contain '-', so a key such as "main-page" is looked up as
        // "main_page".
        String resourceKey = src.replace("-", "_");

        // getIdentifier returns 0 when no string of that name exists in the app's own package.
        resource = context.getResources().getIdentifier(resourceKey, "string",
                context.getPackageName());

        // try the client package...
        if (0 == resource) {
            // Second lookup uses the package named by the client_package string, so keys defined
            // only there still resolve.
            resource = context.getResources().getIdentifier(resourceKey, "string",
                    context.getResources().getString(R.string.client_package));
        }

        if (0 != resource) {

            Hotspot.hotspotLog(TAG, "getClassNameStringFromResource() resourceKey = " + resourceKey + ", found in resources");

            thisName = context.getResources().getString(resource);

        } else {
            Hotspot.hotspotLog(TAG, "WARNING!!! getClassNameStringFromResource() resourceKey = " + resourceKey + ", NOT found in resources");
            // A null result makes reloadPagesClassNames abort the whole reload.
            return (null);
        }

        return (thisName);

    }


    // ==========================================================
    // Description: load the page class names from string resources
    // Arguments:
    // Returns:
    // ==========================================================
    public static boolean reloadPagesClassNames(final Context context, final String[] prefArray) {

        boolean retVal = true;
        // Resolved names are gathered here first so preferences are rewritten only once every key
        // has resolved; a single miss returns false and leaves the stored pages untouched.
        String [] resPages = new String[prefArray.length];

        for (int i = 0; i < prefArray.length; i++) {
            Hotspot.hotspotLog(TAG, "reloadPagesClassNames i = " + i + " page = " + prefArray[i]);
            String thisName = OffloaderUtils.getClassNameStringFromResource(context, prefArray[i]);
            if (thisName == null) {
                retVal = false;
                return (retVal);
            }
            resPages[i] = thisName;
        }

        // An empty prefArray also reaches here, storing a size of 0 and returning true.
        OffloaderUtils.savePagesArray(context, resPages);

        return (retVal);
    }

    // ==========================================================
    // Description: writes the pages to shared preferences
    // Arguments:
    // Returns:
    // ==========================================================
    public static void savePagesArray(final Context context, final String[] prefArray) {

        SharedPreferences prefs = context.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        // Old entries are removed first so a shorter list leaves no stale keys; saving 2 pages
        // over 3 would otherwise keep "pages-Preferences_2". The clear commits on its own, so a
        // reader in between sees size 0.
        OffloaderUtils.clearPagesArray(context);

        SharedPreferences.Editor editor = prefs.edit();

        // The count is written in the same editor as the entries, so both land in one commit.
        editor.putInt(pagesPreferences + "_size", prefArray.length);

        for (int i = 0; i < prefArray.length; i++) {
            editor.putString(pagesPreferences + "_" + i, prefArray[i]);

            Hotspot.hotspotLog(TAG, "savePagesArray saving : " + prefArray[i]);
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public final static int getNumPages( final Context context) {

        int p_size = 0;

        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "hotspotservice", Context.MODE_PRIVATE);

            // A missing key yields 0; an exception while reading, such as the key holding a
            // non-int value, is logged and also yields 0.
            p_size = prefs.getInt(pagesPreferences + "_size", 0);

            Hotspot.hotspotLog( TAG, Log.INFO, "loadPagesArray size = " + p_size);

        } catch (Exception e) {

            Hotspot.hotspotLogStackTrace(TAG, e);

            p_size = 0;

        }

        return (p_size);

    }
    // ==========================================================
    // Description: loads the pages from shared preferences
    // Arguments:
    // Returns:
    // ==========================================================
    public static String[] loadPagesArray(final Context context) {


        int p_size = OffloaderUtils.getNumPages( context );

        // Length comes from the stored count; an index with no stored string stays null because
        // getString is given null as its default.
        String[] pageList = new String[p_size];

        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "hotspotservice", Context.MODE_PRIVATE);

            for (int i = 0; i < p_size; i++) {
                pageList[i] = prefs.getString(pagesPreferences + "_" + i, null);

                Hotspot.hotspotLog( TAG, Log.INFO, "loadPagesArray found :" + pageList[i]);
            }
        } catch (Exception e) {

            // If reading fails partway, entries already read are kept, the rest stay null, and the
            // array is still returned.
            Hotspot.hotspotLogStackTrace(TAG, e);

        }

        return pageList;

    }

    // ==========================================================
    // Description:  clears the pages from shared preferences
    // Arguments:
    // Returns:
    // ==========================================================
    public static void clearPagesArray(final Context context) {

        SharedPreferences prefs = context.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        // The stored count decides which indexed keys get removed.
        int p_size = prefs.getInt(pagesPreferences + "_size", 0);

        Hotspot.hotspotLog(TAG, "clearPagesArray size = " + p_size);

        String[] pageList = new String[p_size];

        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < p_size; i++) {
            editor.remove(pagesPreferences + "_" + i);
        }

        // The size removal and every indexed removal are applied together by this single commit.
        editor.remove(pagesPreferences + "_size").commit();


    }

    // ==========================================================
    // Description:  gets the size of the pages list
    // Arguments:
    // Returns:
    // ==========================================================
    public static int getPagesPrefSize( final Context context ) {

        SharedPreferences prefs = context.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        // Unlike getNumPages, a read failure here is not caught and reaches the caller.
        int p_size = prefs.getInt(pagesPreferences + "_size", 0);

        Hotspot.hotspotLog(TAG, "loadPagesArray size = " + p_size);

        return (p_size + injectedCount);

    }

    public static final boolean getBooleanFromPolicy(final String key, final boolean defaultVal) {

        // Falls back to defaultVal when the service singleton or its policy is null, or when any
        // exception is thrown while reading; exceptions are swallowed without logging.
        boolean result = defaultVal;

        try {
            HotspotService hss = HotspotService.getInstance();

            if (hss != null) {
                HotspotPolicy policy = hss.getHotspotPolicy();

                if (policy != null) {
                    result = policy.getValueBoolean(key, defaultVal);
                }
            }
        } catch (Exception e) {
            // quiet
        }

        return result;
    }

    public static final double getDoubleFromPolicy(final String key, final double defaultVal) {

        // Same fallback rules as getBooleanFromPolicy, for double values.
        double result = defaultVal;

        try {
            HotspotService hss = HotspotService.getInstance();

            if (hss != null) {
                HotspotPolicy policy = hss.getHotspotPolicy();

                if (policy != null) {
                    result = policy.getValueDouble(key, defaultVal);
                }
            }
        } catch (Exception e) {
            // quiet
        }

        return result;
    }

}
