/*
 * Checks that HotspotMQueue.dequeue returns null when nothing arrives within its timeout, and
 * otherwise blocks until another thread enqueues.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HotspotMQueueTest
{
	@Test
	public void dequeueWaitsForAMessageFromAnotherThread() throws Exception
	{
		final HotspotMQueue queue = new HotspotMQueue();
		assertNull(queue.dequeue(20));

		final HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
		Thread sender = new Thread(new Runnable() {
			public void run()
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				queue.enqueue(msg);
			}
		});
		sender.start();
		// The sender waits 100 ms, well inside the 5000 ms timeout, so dequeue must block and then
		// return that same message object.
		assertSame(msg, queue.dequeue(5000));
		assertTrue(queue.isEmpty());
		sender.join();
	}
}
