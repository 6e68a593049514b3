package com.ixvirio.meter.controller;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class DBLogger {

	private static final String APP_NAME = "DataSaver";

	private final LogLevel logLevel = LogLevel.DEBUG;
	private final boolean writeToFile = false;
	private final String TAG;

	private DBLogger() {
		TAG = APP_NAME;
	}

	private DBLogger(final String tag) {
		TAG = tag;
	}

	/**
	 * Creates instance of <code>DBLogger</code>.
	 * 
	 * @return an instance of <code>DBLogger</code>.
	 */
	public final static DBLogger getLogger() {
		return new DBLogger();
	}

	/**
	 * Creates instance of <code>DBLogger</code> with the given tag name.
	 * 
	 * @param tag
	 *            tag name to be appended to log for messages.
	 * @return an instance of <code>DBLogger</code>.
	 */
	public final static DBLogger getLogger(final String tag) {
		return new DBLogger(tag);
	}

	/**
	 * Writes log message(with the given tag) in info mode. The message is
	 * only logged if the logger level allows info logs.
	 * 
	 * @param message
	 *            message for the log.
	 */
	public void i(final String message) {
		if (LogLevel.INFO.check(logLevel)) {
			Log.i(TAG, message);
		}
	}

	/**
	 * Writes log message(with the given tag) in debug mode. The message is
	 * only logged if the logger level allows debug logs.
	 * 
	 * @param message
	 *            message for the log.
	 */
	public void d(final String message) {
		if (LogLevel.DEBUG.check(logLevel)) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Writes log message(with the given tag) in warning mode. If logLevel is
	 * set <code>LogLevel.ERROR</code> then these logs will not be visible.
	 * 
	 * @param message
	 *            message for the log.
	 */
	public void w(final String message) {
		if (LogLevel.WARNING.check(logLevel)) {
			Log.w(TAG, message);
		}
	}

	/**
	 * Writes log message(with the given tag) and <code>throwable</code> in
	 * warning mode. If logLevel is set <code>LogLevel.ERROR</code> then these
	 * logs will not be visible.
	 * 
	 * @param message
	 *            message for the log.
	 * @param throwable
	 *            an instance of exception to print stack-trace.
	 */
	public void w(final String message, final Throwable throwable) {
		if (LogLevel.WARNING.check(logLevel)) {
			Log.w(TAG, message, throwable);
		}
	}

	/**
	 * Writes log message(with the given tag) and <code>throwable</code> in
	 * error mode. If logLevel is set <code>LogLevel.DISABLE</code> then error
	 * logs will not be visible.
	 * 
	 * @param message
	 *            message for the log.
	 * @param throwable
	 *            an instance of exception to print stack-trace.
	 */
	public void e(final String message, final Throwable throwable) {
		if (LogLevel.ERROR.check(logLevel)) {
			Log.e(TAG, message, throwable);
		}
	}

	/**
	 * Writes log message(with the given tag) in error mode. If logLevel is
	 * set <code>LogLevel.DISABLE</code> then error logs will not be visible.
	 * 
	 * @param message
	 *            message for the log.
	 */
	public void e(final String message) {
		if (LogLevel.ERROR.check(logLevel)) {
			Log.e(TAG, message);
		}
	}

	public void e(final Throwable throwable) {
		e("Exception occured : ", throwable);
	}

	/**
	 * Log the input text into log file
	 * 
	 * @param text
	 *            line to append to the log file.
	 */
	public static void appendLog(String text) {
		File logFile = new File("sdcard/databooster_log.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.e(DBLogger.class.getSimpleName(),
						"Exception while creationg log file", e);
			}
		}
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(
					new FileWriter(logFile, true));
			try {
				buf.append(text);
				buf.newLine();
			} finally {
				buf.close();
			}
		} catch (IOException e) {
			Log.e(DBLogger.class.getSimpleName(),
					"Exception while writing to log file", e);
		}
	}

	/**
	 * Represents level of specific log message.
	 */
	enum LogLevel {
		/**
		 * No logs are allowed.
		 */
		DISABLE(4),

		/**
		 * Error logs are allowed.
		 */
		ERROR(3),

		/**
		 * Error and warning logs are allowed.
		 */
		WARNING(2),

		/**
		 * Error, warning and information logs are allowed.
		 */
		INFO(1),

		/**
		 * All types of logs are allowed.
		 */
		DEBUG(0);

		/**
		 * It specifies the level of the log. A message is visible when its
		 * <code>value</code> is at least the logger's value.
		 */
		private final int value;

		/**
		 * Creates instance of <code>LogLevel</code> with the specified
		 * <code>value</code>.
		 * 
		 * @param value
		 *            specify the log level toward this specific log.
		 */
		private LogLevel(final int value) {
			this.value = value;
		}

		/**
		 * Checks whether the specific log message can be visible or not.
		 * 
		 * @param level
		 *            current logger level.
		 * @return <code>true</code> if message can be visible,
		 *         <code>false</code> otherwise.
		 */
		boolean check(final LogLevel level) {
			return value >= level.value;
		}

	}

}
