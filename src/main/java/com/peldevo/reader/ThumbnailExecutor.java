/*
 * To callers this looks like a pausable thread pool, but every task passed to execute is forwarded
 * to the executor supplied at construction.
 */
package com.peldevo.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailExecutor extends PausableExecutor {
    private ThreadPoolExecutor rmsdkExecutor;

    public ThumbnailExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadPoolExecutor actualExecutor) {
        // keepAliveTime is always read as nanoseconds here, whatever unit the caller passes.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.NANOSECONDS, workQueue);
        
        rmsdkExecutor = actualExecutor;

    }    

    // Tasks run on the RMSDK executor rather than this pool.
    @Override
    public void execute(Runnable r) {
        rmsdkExecutor.execute(r);       
    }
}
