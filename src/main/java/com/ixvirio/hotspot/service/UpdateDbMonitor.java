package com.ixvirio.hotspot.service;

/**
 * Lets one thread at a time run the profile database update check. tryUpdate claims it for the
 * calling thread; finished gives it back, but only from the thread that holds it, because callers
 * call finished whether or not their tryUpdate succeeded.
 */
class UpdateDbMonitor {

	private Thread mOwner;

	synchronized boolean tryUpdate() {
		if (mOwner != null) {
			return false;
		}
		mOwner = Thread.currentThread();
		return true;
	}

	synchronized void finished() {
		if (mOwner == Thread.currentThread()) {
			mOwner = null;
		}
	}
}
