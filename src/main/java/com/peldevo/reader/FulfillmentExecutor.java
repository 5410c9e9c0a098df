package com.peldevo.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper class around a RMSDK ThreadPoolExecutor; all execution is
 * delegated to that executor.
 * 
 */
public class FulfillmentExecutor extends PausableExecutor {

	private ThreadPoolExecutor rmsdkExecutor;

	public FulfillmentExecutor(int ci, int cm, long ka, TimeUnit tu,
			BlockingQueue<Runnable> bq, ThreadPoolExecutor actualExecutor) {
		super(ci, cm, ka, TimeUnit.NANOSECONDS, bq);
		rmsdkExecutor = actualExecutor;
	}

	@Override
	public void execute(Runnable runnable) {
		// Every task goes to the wrapped executor, so pausing and queueing in the base class do
		// not apply to tasks submitted here.
		rmsdkExecutor.execute(runnable);
	}
}
