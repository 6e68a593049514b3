/*
 * Tests that HotspotScheduler items persist beyond the scheduler instance that added them. A new
 * scheduler sees, cancels and runs items that another one stored. CountingTask uses its class name
 * as the item type and records the n parameter on each run. It asks to run again a minute later,
 * so a due item runs once and is then left pending.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotspotSchedulerTest
{
	/** Records each run's "n" parameter and asks to run again a minute later. */
	public static class CountingTask extends HotspotScheduler.HotspotSchedulableTask
	{
		static final String TYPE = CountingTask.class.getName();
		/**
		 * Static so that runs by task instances the scheduler creates are visible to the test; the
		 * second test clears it before use.
		 */
		static final List<Integer> sRuns = new ArrayList<Integer>();

		public CountingTask(HotspotScheduler.HotspotSchedulerItem item)
		{
			super(item);
		}

		public String getType()
		{
			return TYPE;
		}

		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem()
		{
			return new HotspotScheduler.HotspotSchedulerItem(TYPE, getNextScheduleTime());
		}

		public long getNextScheduleTime()
		{
			// A minute ahead, so the item rescheduled after a run is not yet due when the queue is
			// evaluated again.
			return System.currentTimeMillis() + 60000;
		}

		public void execute()
		{
			sRuns.add(mSchedulerItem.getParameterAsInteger("n"));
		}
	}

	@Test
	public void anItemOutlivesItsScheduler()
	{
		HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(CountingTask.TYPE, 5);
		item.addParameter("n", 7);
		new HotspotScheduler().addScheduleItem(item);

		// A separate instance finds the item, so the item was persisted rather than held only by
		// the scheduler that added it.
		HotspotScheduler restored = new HotspotScheduler();
		assertTrue(restored.scheduleItemExists(CountingTask.TYPE));
		restored.cancelScheduleItem(CountingTask.TYPE);
		assertFalse(new HotspotScheduler().scheduleItemExists(CountingTask.TYPE));
	}

	@Test
	public void aDueTaskRunsOnceAndIsScheduledAgain()
	{
		CountingTask.sRuns.clear();
		HotspotScheduler scheduler = new HotspotScheduler();
		HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(CountingTask.TYPE, 0);
		item.addParameter("n", 3);
		// A time one millisecond in the past makes the item due at once.
		scheduler.rescheduleItem(item, System.currentTimeMillis() - 1);

		// rebuilt from the persisted item by a scheduler that did not queue it
		new HotspotScheduler().evaluateTaskQueue();
		assertEquals(1, CountingTask.sRuns.size());
		assertEquals(3, (int) CountingTask.sRuns.get(0));

		HotspotScheduler next = new HotspotScheduler();
		assertTrue(next.scheduleItemExists(CountingTask.TYPE));
		// The rescheduled item is a minute away, so evaluating again adds no run and the count
		// stays at one.
		next.evaluateTaskQueue();
		assertEquals(1, CountingTask.sRuns.size());
	}
}
