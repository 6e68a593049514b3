package com.ixvirio.hotspot.service;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The service's message queue: onStart and the broadcast receiver enqueue, and the service
 * message looper drains it on its own thread.
 */
public class HotspotMQueue {

	/**
	 * what: 0 = start intent (obj, start id in arg1), 1 = broadcast intent (obj), 2 = stop.
	 */
	public static class HotspotMQueueMsg {
		public int what;
		public Object obj;
		public int arg1;

		@Override
		public String toString() {
			return "HotspotMQueueMsg{what=" + what + ", arg1=" + arg1 + ", obj=" + obj + "}";
		}
	}

	private final LinkedBlockingQueue<HotspotMQueueMsg> mQueue = new LinkedBlockingQueue<HotspotMQueueMsg>();

	public void enqueue(HotspotMQueueMsg msg) {
		mQueue.add(msg);
	}

	/**
	 * Takes the oldest message, waiting up to timeout ms for one (-1 waits without limit).
	 * Returns null when none came in time or the wait was interrupted.
	 */
	public HotspotMQueueMsg dequeue(long timeout) {
		try {
			return timeout < 0 ? mQueue.take() : mQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public boolean isEmpty() {
		return mQueue.isEmpty();
	}
}
