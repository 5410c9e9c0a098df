/*
 * Runs one DownloadIntegrityCheck per content item that is downloading or downloaded, then waits
 * for all of them. doInBackground creates each check and adds it to the static
 * mDownloadIntegrityChecks list. It then posts a runnable to a main-thread Handler, which starts
 * the check on the AsyncTask thread pool. Each check removes itself from the list in its
 * onPostExecute. This background thread polls the list once a second until it is empty, after
 * which onPostExecute clears AudioEngine.integrityCheckRunning.
 */
package com.quanerel.audioengine.mobile;

import android.os.AsyncTask;
import android.os.Handler;

import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.model.Content;

import java.util.ArrayList;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Intended to verify the integrity of Downloads. Starts
 * {@link DownloadIntegrityCheck}s asynchronously and waits
 * for all to finish before releasing the running check.
 *
 * @hide
 */
public class DownloadIntegrityChecker extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DownloadIntegrityChecker";

    /**
     * A list of running integrity checks in progress.
     */
    static ArrayList<DownloadIntegrityCheck> mDownloadIntegrityChecks;

    @Inject
    PersistenceEngine mPersistenceEngine;

    /**
     * Bound to the main looper, so every check is started from the main thread.
     */
    private final Handler mHandler = new Handler(AudioEngine.getContext().getMainLooper());

    private DownloadIntegrityCheck integrityCheckTask;

    /**
     * Constructor.
     */
    public DownloadIntegrityChecker() {
        AudioEngine.getMobileEngineComponent().inject(this);
        mDownloadIntegrityChecks = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Timber.tag(TAG).d("Starting download integrity check.");

        try {
            // If this throws AudioEngineException, the stack trace is printed and no checks are
            // added, so the wait loop below ends at once.
            ArrayList<Content> downloadedContent = (ArrayList<Content>) mPersistenceEngine.getDownloadingAndDownloadedContent();
            Timber.tag(TAG).d("Checking " + downloadedContent.size() + " pieces of content.");

            for (Content curContent : downloadedContent) {
                synchronized (this) {
                    Timber.tag(TAG).d("adding task for " + curContent.contentId);

                    integrityCheckTask = new DownloadIntegrityCheck(curContent);
                    mDownloadIntegrityChecks.add(integrityCheckTask);
                    IntegrityRunnable checkerRunnable = new IntegrityRunnable(integrityCheckTask);
                    // Example: three content items give three list entries and three posts, and
                    // the loop below waits until all three checks have run onPostExecute.
                    mHandler.post(checkerRunnable);
                }
            }
        } catch (AudioEngineException audioEngineException) {
            audioEngineException.printStackTrace();
        }

        Timber.tag(TAG).i("Checking for integrity checks to see if I have to wait. Size is " + mDownloadIntegrityChecks.size());

        // Polls every second instead of blocking on the checks; an interrupt is printed and
        // polling continues.
        while (mDownloadIntegrityChecks.size() > 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        AudioEngine.integrityCheckRunning = false;
    }

    private class IntegrityRunnable implements Runnable {

        private final DownloadIntegrityCheck mDownloadIntegrityCheck;

        IntegrityRunnable(DownloadIntegrityCheck downloadIntegrityCheck) {
            mDownloadIntegrityCheck = downloadIntegrityCheck;
        }

        @Override
        public void run() {
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the checks run side by side rather
            // than one after another.
            mDownloadIntegrityCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
