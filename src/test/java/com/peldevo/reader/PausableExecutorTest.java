/*
 * Pauses a single-worker PausableExecutor before submitting two tasks, shows that neither runs
 * while it is paused, and then shows that both run once it is resumed.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PausableExecutorTest {

	@Test
	public void pausedExecutorHoldsBackWorkUntilResumed() throws Exception {
		// The pool has one core thread and a maximum of one, with an unbounded queue, so both
		// tasks wait in the queue behind a single worker.
		PausableExecutor executor = new PausableExecutor(1, 1, 0, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		final CountDownLatch ran = new CountDownLatch(2);
		Runnable task = new Runnable() {
			public void run() {
				ran.countDown();
			}
		};

		executor.pause();
		executor.submit(task);
		executor.submit(task);
		// The 300 ms wait must time out with the count still at 2, which proves that neither task
		// started, not merely one of them.
		assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
		assertEquals(2, ran.getCount());

		executor.resume();
		// After resume, both tasks must finish within five seconds and bring the latch to zero.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		executor.shutdown();
	}
}
