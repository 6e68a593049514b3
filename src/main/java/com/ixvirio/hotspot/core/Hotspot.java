package com.ixvirio.hotspot.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The core engine's entry point. Its static side is the logging that every part of the app uses:
 * each line goes to android.util.Log, and also to the log file when logging is enabled.
 */
public class Hotspot
{
	private static final String TAG = "Hotspot";

	private static boolean sLoggingEnabled = false;
	private static File sLogFile = null;
	private static final Object sLogLock = new Object();

	public static void initLogging(Context context)
	{
		if (sLogFile == null)
		{
			hotspotSetLogFileName(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString().toLowerCase().replace(" ", "_"));
		}
	}

	public static void setLoggingEnabled(boolean enabled)
	{
		sLoggingEnabled = enabled;
	}

	/**
	 * Log lines go to name + ".txt" at the root of the external storage, where HotspotService
	 * rotates the log files.
	 */
	public static void hotspotSetLogFileName(Context context, String name)
	{
		synchronized (sLogLock)
		{
			sLogFile = new File(Environment.getExternalStorageDirectory(), name + ".txt");
		}
	}

	public static void hotspotLog(String tag, String msg)
	{
		hotspotLog(tag, Log.DEBUG, msg);
	}

	public static void hotspotLog(String tag, int level, String msg)
	{
		Log.println(level, tag, String.valueOf(msg));
		if (sLoggingEnabled)
		{
			synchronized (sLogLock)
			{
				if (sLogFile != null)
				{
					try (FileWriter w = new FileWriter(sLogFile, true))
					{
						w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
								+ " " + tag + ": " + msg + "\n");
					}
					catch (Exception e)
					{
						Log.w(TAG, "cannot write the log file " + sLogFile + ": " + e);
					}
				}
			}
		}
	}

	public static void hotspotLogStackTrace(String tag, Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		hotspotLog(tag, Log.ERROR, sw.toString());
	}

	/**
	 * Logs with the count of open file descriptors, -1 when unknown.
	 */
	public static void hotspotLogExt(String tag, String msg, int fdCount)
	{
		hotspotLog(tag, msg + " [fd " + fdCount + "]");
	}
}
