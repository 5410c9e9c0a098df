/*
 * Copies the books listed in the app's content provider from one directory to another on a
 * background AsyncTask while a non-cancelable horizontal progress dialog is shown. Because the
 * fragment retains itself, the Task keeps running while the Activity is recreated. Each AsyncTask
 * callback is forwarded at once to the host through TaskCallbacks; if the fragment is attached but
 * not resumed, it is instead packed into a Bundle and queued until onResume replays it. execute
 * must supply the application before the Task can query and copy. The dialog's bar changes only
 * through setProgress, which onResume also calls to redraw after recreation.
 */
package com.peldevo.reader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fragment for implementing the copying of books from one directory to another. A modal dialog
 * with a progress bar is displayed to indicate progress.
 *
 * The fragment instance is retained across Activity configuration changes, so the AsyncTask it
 * encapsulates keeps performing the actual work while the Activity is recreated.
 *
 * TaskCallbacks
 * ----------------------------------------------------------------------------------------------
 * When this fragment's activity is available this fragment is able to send messages to the
 * activity via a set of callbacks that are represented by the TaskCallbacks interface. These
 * callbacks correspond to the various AsyncTask methods that get called while the task is
 * working. Messages produced while the fragment is not resumed are queued and delivered from
 * onResume().
 *
 * Dialog
 * ----------------------------------------------------------------------------------------------
 * This fragment uses a modal dialog to display the book copying progress and prevent the user
 * from interacting with the parent Activity. The progress state is saved and restored by this
 * fragment so that the dialog can be redrawn after a configuration change.
 */
public class CopyBooksFragment extends DialogFragment {

    /**
     * The tag for logging messages.
     */
    private static final String TAG = "DL Reader [CopyBooksFragment]";

    /**
     * Reference to the DLReaderApplication instance.
     */
    private DLReaderApplication dlreader = null;

    /**
     * Reference to the AsyncTask that runs in the background.
     */
    private Task task = null;

    /**
     * Reference to the callbacks interface implementor.
     */
    private TaskCallbacks callbacks = null;

    /**
     * The source directory where books are copied from.
     */
    private File sourceDir;

    /**
     * The destination directory where books copied to.
     */
    private File destinationDir;

    /**
     * Use a defined value of -1 to represent an uninitialized state for the progress indicators.
     */
    private int nBooksCopied = -1;

    /**
     * Use a defined value of -1 to represent an uninitialized state for the progress indicators.
     */
    private int nBooksToCopy = -1;

    // The following constants are used to build Bundle instances that represent messages and
    // data to send to the TaskCallbacks interface.

    private static final String BOOKS_COPIED = "booksCopied";
    /**
     * This key and BOOKS_COPIED name the two progress counts written in onSaveInstanceState and
     * read back in onCreateDialog.
     */
    private static final String BOOKS_TO_COPY = "booksToCopy";

    /**
     * Every queued Bundle carries one of the MSG_* values under this key, and onResume picks the
     * callback to fire by comparing against them.
     */
    private static final String EXTRA_MESSAGE_TYPE = "messageType";

    private static final String EXTRA_PROGRESS_COMPLETED = "progressCompleted";
    private static final String EXTRA_PROGRESS_TOTAL = "progressTotal";

    /**
     * Stores TaskResult.id() rather than the enum itself, so the result round-trips through
     * Bundle.putInt and TaskResult.fromId.
     */
    private static final String EXTRA_RESULT = "result";

    private static final String MSG_PRE_EXECUTE = "preExecute";
    private static final String MSG_PROGRESS_UPDATE = "progressUpdate";
    private static final String MSG_POST_EXECUTE = "postExecute";
    private static final String MSG_CANCELLED = "cancelled";

    /**
     * Whenever a TaskCallbacks method cannot be called because this Fragment is not resumed,
     * the message or data is stored in this queue. The queue is worked through and cleared in
     * onResume() if the callbacks instance is non-null.
     */
    private ArrayList<Bundle> queuedMessages = new ArrayList<Bundle>();

    /**
     * This enum represents a set of statuses that indicate how the Task finished.
     *
     * The getter method id() and the static method fromId() are intended to provide proxy access
     * to this enum.
     */
    public enum TaskResult {

        /**
         * No books present to copy.
         */
        SuccessNoBooks(1),

        /**
         * Copied books successfully.
         */
        SuccessBooksCopied(2),

        /**
         * Unexpected problems occurred.
         */
        ErrorUnknown(3),

        /**
         * Invalid argument.
         */
        ErrorInvalidArgs(4),

        /**
         * Destination directory is invalid.
         */
        ErrorInvalidDestination(5),

        /**
         * Task cancelled.
         */
        ErrorTaskCancelled(6),

        /**
         * A copy operation failed due to there being insufficient disk space.
         */
        ErrorInsufficientSpace(7);

        /**
         * Explicit numeric code used when a result is stored in a Bundle; it is fixed per
         * constant, so reordering the constants does not change it.
         */
        private final int id;

        TaskResult(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * Compares the code against each constant's id in turn; any unmatched code falls back to
         * ErrorUnknown, so fromId(7) gives ErrorInsufficientSpace while fromId(0) or fromId(8)
         * gives ErrorUnknown.
         */
        public static TaskResult fromId(int id) {
            TaskResult taskResult = ErrorUnknown;
            if (TaskResult.SuccessNoBooks.id() == id) {
                taskResult = TaskResult.SuccessNoBooks;
            } else if (TaskResult.SuccessBooksCopied.id() == id) {
                taskResult = TaskResult.SuccessBooksCopied;
            } else if (TaskResult.ErrorUnknown.id() == id) {
                taskResult = TaskResult.ErrorUnknown;
            } else if (TaskResult.ErrorInvalidArgs.id() == id) {
                taskResult = TaskResult.ErrorInvalidArgs;
            } else if (TaskResult.ErrorInvalidDestination.id() == id) {
                taskResult = TaskResult.ErrorInvalidDestination;
            } else if (TaskResult.ErrorTaskCancelled.id() == id) {
                taskResult = TaskResult.ErrorTaskCancelled;
            } else if (TaskResult.ErrorInsufficientSpace.id() == id) {
                taskResult = TaskResult.ErrorInsufficientSpace;
            }

            return taskResult;
        }
    }

    /**
     * A stub interface for callbacks that should be implemented by this Fragment's parent
     * Activity.
     */
    public interface TaskCallbacks {

        /**
         * Called by this Fragment whenever its AsyncTask is about to begin its copying. This
         * method is called from the UI thread.
         */
        public void onPreExecute();

        /**
         * Called by this Fragment whenever its AsyncTask needs to make a progress update.
         * This method is called from the UI thread.
         */
        public void onProgressUpdate(int nBooksCopied, int nBooksToCopy);

        /**
         * Called by this Fragment whenever its AsyncTask is finished with its copying.
         * This method is called from the UI thread.
         *
         * sourceDir and destinationDir are what the AsyncTask used as the source and
         * destination directories. Do not assume that they are the same as what was passed
         * to execute() since that method doesn't necessarily check validity.
         */
        public void onPostExecute(TaskResult taskResult, File sourceDir, File destinationDir);

        /**
         * Called by this Fragment whenever its AsyncTask was cancelled.
         */
        public void onCancelled(File sourceDir, File destinationDir);
    }

    /**
     * The AsyncTask that copies the books on a background thread.
     */
    private class Task extends AsyncTask<File, Integer, TaskResult> {

        /**
         * Runs on the UI thread before doInBackground. With callbacks null (fragment detached) the
         * message is dropped, not queued; it is queued only while attached but not resumed. All
         * four callbacks below follow this same rule.
         */
        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                if (isResumed()) {
                    callbacks.onPreExecute();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString(EXTRA_MESSAGE_TYPE, MSG_PRE_EXECUTE);
                    queuedMessages.add(extras);
                }
            }
        }

        @Override
        protected TaskResult doInBackground(File... dirArgs) {

            // Save some defaults so that our callbacks have a data point to work with if we
            // exit early in the following logic.
            TaskResult taskResult;
            // Reset before validation so that an early return leaves onPostExecute and onCancelled
            // reporting null directories, which is why TaskCallbacks warns not to assume they
            // equal the execute arguments.
            sourceDir = null;
            destinationDir = null;

            // Verify that the input parameters are valid.

            if (null != dirArgs && dirArgs.length >= 2) {
                // execute always passes exactly two files, source first and destination second;
                // any extra elements would be ignored.
                sourceDir = dirArgs[0];
                destinationDir = dirArgs[1];
            } else {
                Log.e(TAG, "Could not copy books. Source and destination paths are invalid.");
                taskResult = TaskResult.ErrorInvalidArgs;
                return taskResult;
            }

            // The source must be both readable and a directory; a path that does not exist fails
            // these checks and yields ErrorInvalidArgs.
            if (!(sourceDir.canRead() && sourceDir.isDirectory())) {
                Log.e(TAG, "Could not copy books. Source path is not a readable directory.");
                taskResult = TaskResult.ErrorInvalidArgs;
                return taskResult;
            }

            // A bad destination gets its own result, ErrorInvalidDestination, so the host can tell
            // it apart from a bad source.
            if (!(destinationDir.canWrite() && destinationDir.isDirectory())) {
                Log.e(TAG, "Could not copy books. Destination path is not a writable directory.");
                taskResult = TaskResult.ErrorInvalidDestination;
                return taskResult;
            }

            // Get a list of the file names of the books in the database.

            HashSet<String> bookNamesToCopy = new HashSet<String>();
            // Only file_name is read; names go into a HashSet, so a name on several rows counts
            // once and the filter below can test membership directly.
            String[] projection = {
                    "file_name"
            };

            // Produces "(cloud_status=?) OR (cloud_status=?)", whose two placeholders take the
            // selection arguments below in order.
            String selection = String.format("(%s=?) OR (%s=?)",
                    "cloud_status",
                    "cloud_status");

            // Rows qualify when cloud_status is 0 or 2; rows with any other value are never
            // copied.
            String[] selectionArgs = {
                    Integer.toString(0),
                    Integer.toString(2)
            };

            // dlreader is set by execute before the task starts; without it this call would throw.
            Cursor cursor = dlreader.getContentResolver().query(
                    DLReaderDataCommon.Books.getContentURI(dlreader),
                    projection,
                    selection,
                    selectionArgs,
                    null);

            // A null cursor is treated like an empty result and leads to SuccessNoBooks below.
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String bookName =
                            cursor.getString(cursor.getColumnIndex("file_name"));
                    // Null or empty names are skipped so they can never match a file.
                    if (false == TextUtils.isEmpty(bookName)) {
                        bookNamesToCopy.add(bookName);
                    }
                }
                cursor.close();
            }

            // Now get a list of the files in the source directory that match those names.
            int nBooksToCopy = bookNamesToCopy.size();
            // These locals shadow the fragment fields of the same names; the fields change only
            // through setProgress on the UI thread, never from this background thread.
            int nBooksCopied = 0;
            // No names means no work: SuccessNoBooks is returned without publishing any progress.
            if (bookNamesToCopy.isEmpty()) {
                taskResult = TaskResult.SuccessNoBooks;
                return taskResult;
            }

            // Publishing 0 of N first lets the dialog show its full range before the first copy
            // finishes.
            publishProgress(nBooksCopied, nBooksToCopy);

            // Cancellation is polled only here and after each completed copy, so a copy already
            // running finishes first. Once cancelled, AsyncTask hands the result to onCancelled
            // instead of onPostExecute.
            if (isCancelled()) {
                taskResult = TaskResult.ErrorTaskCancelled;
                return taskResult;
            }

            // Keeps only directory entries whose exact name is in the set; matching is by name
            // alone.
            File[] booksToCopy = sourceDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return bookNamesToCopy.contains(filename);
                }
            });

            // Fewer matches than names only logs a warning, and the total stays at the database
            // count; with 3 names and 2 files the bar ends at 2 of 3.
            if (nBooksToCopy != booksToCopy.length) {
                String msg = "Database inconsistency. Some books were missing from the source directory.";
                RMLog.w(TAG, msg);
            }

            // Copy each book found in the source directory to the destination directory.
            String destinationPath = destinationDir.getAbsolutePath();
            for (File book : booksToCopy) {
                String bookName = book.getName();
                try {
                    // The target path is destinationPath + "/" + bookName, so each book keeps its
                    // file name in the destination directory.
                    dlreader.copyFile(book.getAbsolutePath(), String.format("%s/%s", destinationPath, bookName));
                } catch (IOException e) {
                    String errorMessage = e.getMessage();
                    // Disk-full is recognised only by the IOException message containing "No space
                    // left on device"; any other failure, including a null message, maps to
                    // ErrorUnknown. The first failure ends the task, and files already copied stay
                    // in place.
                    if ((null != errorMessage) && (errorMessage.contains("No space left on device"))) {
                        Log.e(TAG, String.format("Not enough space to copy %s to %s",
                                bookName, destinationPath), e);
                        taskResult = TaskResult.ErrorInsufficientSpace;
                    } else {
                        Log.e(TAG, String.format("Error copying %s to %s", bookName, destinationPath), e);
                        taskResult = TaskResult.ErrorUnknown;
                    }
                    return taskResult;
                }

                // Counted after a successful copy, so with 3 books the updates are 0/3, 1/3, 2/3
                // and 3/3.
                ++nBooksCopied;
                publishProgress(nBooksCopied, nBooksToCopy);

                if (isCancelled()) {
                    taskResult = TaskResult.ErrorTaskCancelled;
                    return taskResult;
                }
            }

            // This count can be lower than the database total when files were missing from the
            // source.
            RMLog.i(TAG, String.format("Copied %d books to %s.", nBooksCopied, destinationPath));
            taskResult = TaskResult.SuccessBooksCopied;
            return taskResult;
        }

        /**
         * progress[0] is the copied count and progress[1] the total, matching the order of the
         * publishProgress arguments above.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (null != callbacks) {
                int nBooksCopied = progress[0];
                int nBooksTotal = progress[1];
                // While the fragment is paused, every intermediate update is queued, so all of
                // them replay in order on resume rather than only the latest.
                if (isResumed()) {
                    callbacks.onProgressUpdate(nBooksCopied, nBooksTotal);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString(EXTRA_MESSAGE_TYPE, MSG_PROGRESS_UPDATE);
                    extras.putInt(EXTRA_PROGRESS_COMPLETED, nBooksCopied);
                    extras.putInt(EXTRA_PROGRESS_TOTAL, nBooksTotal);
                    queuedMessages.add(extras);
                }
            }
        }

        /**
         * Notifies the UI thread that the copy task has finished and passes the operation's
         * result.
         *
         * @param taskResult The result of the operation computed by doInBackground().
         */
        @Override
        protected void onPostExecute(TaskResult taskResult) {
            // The directories passed are the fields set by doInBackground and may be null after
            // invalid arguments. A queued result keeps only the numeric id, and the directories
            // are read again from the fields when it replays.
            if (null != callbacks) {
                if (isResumed()) {
                    callbacks.onPostExecute(taskResult, sourceDir, destinationDir);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString(EXTRA_MESSAGE_TYPE, MSG_POST_EXECUTE);
                    extras.putInt(EXTRA_RESULT, taskResult.id());
                    queuedMessages.add(extras);
                }
            }
        }

        /**
         * Reached instead of onPostExecute once the task is cancelled; only the directories are
         * passed on, not the TaskResult that doInBackground returned.
         */
        @Override
        protected void onCancelled() {
            if (null != callbacks) {
                if (isResumed()) {
                    callbacks.onCancelled(sourceDir, destinationDir);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString(EXTRA_MESSAGE_TYPE, MSG_CANCELLED);
                    queuedMessages.add(extras);
                }
            }
        }
    }

    /**
     * Called when the Fragment is attached to the parent Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the Activity does not implement TaskCallbacks, so
        // every host Activity must implement it.
        super.onAttach(activity);
        callbacks = (TaskCallbacks) activity;
    }

    /**
     * Called by the system to perform one-time initialization of the Fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the task, the queue and the directories across Activity recreation, and
        // onAttach then rebinds callbacks to the new Activity. setCancelable(false) stops the
        // fragment's dialog from being dismissed by the back key.
        setRetainInstance(true);
        setCancelable(false);
    }

    /**
     * Called to create the Dialog that is shown by this Fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A progress dialog with a known, determinate progress from zero to a max value. The max
        // value is set by calls to setProgress().
        ProgressDialog pdLoading = new ProgressDialog(getActivity());
        // The bar is determinate; setProgress supplies its maximum and current value, and the
        // dialog also ignores cancel and outside touches.
        pdLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdLoading.setMessage(getString(R.string.copy_books_in_progress));
        pdLoading.setCancelable(false);
        pdLoading.setCanceledOnTouchOutside(false);

        // Restores the counts written by onSaveInstanceState; a missing key gives -1, the
        // uninitialised marker, and onResume then pushes the values into the new dialog.
        if (null != savedInstanceState) {
            nBooksCopied = savedInstanceState.getInt(BOOKS_COPIED, -1);
            nBooksToCopy = savedInstanceState.getInt(BOOKS_TO_COPY, -1);
        }

        return pdLoading;
    }

    /**
     * Called when the Fragment and its parent Activity are resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Fire queued messages.
        if (null != callbacks && null != queuedMessages) {
            // Messages replay in the order they were queued, so the pre-execute notice comes
            // before progress and the final result. The queue is cleared only when callbacks is
            // non-null; otherwise the messages wait for a later resume.
            for (Bundle extras : queuedMessages) {
                String messageType = extras.getString(EXTRA_MESSAGE_TYPE);
                if (MSG_PRE_EXECUTE.equals(messageType)) {
                    callbacks.onPreExecute();
                } else if (MSG_PROGRESS_UPDATE.equals(messageType)) {
                    int nBooksCopied = extras.getInt(EXTRA_PROGRESS_COMPLETED);
                    int nTotalBooks = extras.getInt(EXTRA_PROGRESS_TOTAL);
                    callbacks.onProgressUpdate(nBooksCopied, nTotalBooks);
                } else if (MSG_POST_EXECUTE.equals(messageType)) {
                    int nResult = extras.getInt(EXTRA_RESULT);
                    // An id that matches no constant becomes ErrorUnknown.
                    TaskResult taskResult = TaskResult.fromId(nResult);
                    callbacks.onPostExecute(taskResult, sourceDir, destinationDir);
                } else if (MSG_CANCELLED.equals(messageType)) {
                    callbacks.onCancelled(sourceDir, destinationDir);
                }
            }
            queuedMessages.clear();
        }

        // Restore state of the progress indicators.
        setProgress(nBooksCopied, nBooksToCopy);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the two counts are saved; the queue and the directories survive in the retained
        // instance instead.
        savedInstanceState.putInt(BOOKS_COPIED, nBooksCopied);
        savedInstanceState.putInt(BOOKS_TO_COPY, nBooksToCopy);
    }

    /**
     * Called when the Fragment's view is being destroyed.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (null != dialog) {
            // On a retained fragment, clearing the dismiss message stops the dialog's teardown
            // during a configuration change from dismissing this fragment.
            if (getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Until onAttach sets a new Activity, the task's callbacks find callbacks null and drop
        // their messages.
        callbacks = null;
    }

    /**
     * Executes a new AsyncTask operation, using the UI thread to post update messages.
     *
     * @param dlreader The application instance.
     * @param sourceDir The directory to copy books from.
     * @param destinationDir The directory to copy books to.
     */
    public void execute(DLReaderApplication dlreader, File sourceDir, File destinationDir) {
        // Only the first call starts a task; task is never reset in this class, so later calls on
        // the same instance only log. dlreader is assigned before task.execute because
        // doInBackground reads it.
        if (null == task) {
            this.dlreader = dlreader;
            task = new Task();
            task.execute(sourceDir, destinationDir);
        } else {
            RMLog.w(TAG, "Ignoring request to start a CopyBooksTask, one is already in progress.");
        }
    }

    /**
     * Make a progress update. Even if this fragment's AsyncTask has finished its work this
     * method can still be used to redraw a copy progress dialog's progress bar after a
     * configuration change occurs. If no such dialog exists then the progress state is saved
     * for later use.
     *
     * @param nBooksCopied The number of books that have been copied.
     * @param nBooksToCopy The total number of books the AsyncTask intends to copy.
     */
    public void setProgress(int nBooksCopied, int nBooksToCopy) {
        // The counts are stored even when there is no dialog, so onSaveInstanceState and the next
        // onResume can redraw them. For example, setProgress(2, 5) sets the maximum to 5 and the
        // bar to 2.
        this.nBooksCopied = nBooksCopied;
        this.nBooksToCopy = nBooksToCopy;

        ProgressDialog progressDialog = (ProgressDialog)getDialog();
        if (null != progressDialog) {
            progressDialog.setMax(nBooksToCopy);
            progressDialog.setProgress(nBooksCopied);
        }
    }
}
