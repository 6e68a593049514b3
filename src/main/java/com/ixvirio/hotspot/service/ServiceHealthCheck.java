package com.ixvirio.hotspot.service;

import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Watches for a leak of file descriptors, which in time would keep the service from opening
 * sockets and databases: logs how many the process holds against its limit, as an error from
 * 90% of the limit on.
 */
public class ServiceHealthCheck {

	private static final String TAG = "ServiceHealthCheck";

	static void check() {
		FileDescriptorCounter fds = FileDescriptorCounter.countFiles();
		if (fds == null) {
			Hotspot.hotspotLog(TAG, "file descriptors cannot be counted");
			return;
		}
		long limit = openFileLimit();
		int level = (limit > 0 && fds.getCount() * 10L >= limit * 9) ? Log.ERROR : Log.INFO;
		Hotspot.hotspotLog(TAG, level, "file descriptors in use: " + fds.getCount() + " of " + limit);
	}

	/** The soft limit on open files (/proc/self/limits), -1 when unknown or unlimited. */
	private static long openFileLimit() {
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/limits"))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith("Max open files")) {
					return Long.parseLong(line.substring("Max open files".length()).trim().split("\\s+")[0]);
				}
			}
		} catch (Exception e) {
			// unknown
		}
		return -1;
	}

	/** How many file descriptors the process has open (/proc/self/fd). */
	public static class FileDescriptorCounter {

		private final int mCount;

		private FileDescriptorCounter(int count) {
			mCount = count;
		}

		/** @return null when the descriptors cannot be listed */
		public static FileDescriptorCounter countFiles() {
			String[] fds = new File("/proc/self/fd").list();
			return fds == null ? null : new FileDescriptorCounter(fds.length);
		}

		public int getCount() {
			return mCount;
		}
	}
}
