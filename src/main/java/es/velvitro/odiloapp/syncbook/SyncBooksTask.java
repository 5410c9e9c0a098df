/*
 * Runs the cloud sync of a user's active loans as an AsyncTask. onPreExecute shows a progress
 * dialog that cannot be cancelled. doInBackground fetches the loans XML and parses it into
 * BookUrls. It then keeps only the books whose resource id has no row in the Books table,
 * downloads the non-audio ones and collects the audio URLs in audioBooks. onPostExecute runs on
 * the UI thread, reads that list, refreshes the library and closes the dialog.
 */
package es.velvitro.odiloapp.syncbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.peldevo.reader.DLReaderApplication;
import com.peldevo.reader.LibraryActivity;

import es.velvitro.odiloapp.R;
import es.velvitro.odiloapp.apiclient.GetActiveLoans;
import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.util.ArrayList;
import java.util.List;

public class SyncBooksTask extends AsyncTask<String, Void, Void> {

    private final static String TAG = SyncBooksTask.class.getName();

    private ProgressDialog progress;
    private LibraryActivity libraryActivity;
    /**
     * Filled only during doInBackground and read in onPostExecute, so it holds the audio URLs from
     * this run alone.
     */
    private List<String> audioBooks;
    private String library;
    private String user;
    private String password;
    private String sortOrder;
    private String bookStorageFolder;
    private SharedPreferences viewerPreferences;

    public SyncBooksTask(LibraryActivity libraryActivity, String library, String user, String password,
                         String sortOrder, String bookStorageFolder) {
        this.libraryActivity = libraryActivity;
        this.audioBooks = new ArrayList<>();
        this.library = library;
        this.user = user;
        this.password = password;
        this.sortOrder = sortOrder;
        this.bookStorageFolder = bookStorageFolder;
        this.viewerPreferences = DLReaderApplication.getAppContext().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(libraryActivity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progress.setCancelable(false);
        progress.setMessage(libraryActivity.getString(R.string.cloud_syncing));
        progress.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            GetActiveLoans getActiveLoans = new GetActiveLoans(libraryActivity, library, user, password);
            String xml = getActiveLoans.execute();

            ActiveLoansParser activeLoansParser = new ActiveLoansParser(xml);
            List<BookUrl> lentBooksUrl = activeLoansParser.getLentBooksUrl();
            List<String> booksNotDownloadedUrl = getBooksNotDownloadedUrl(lentBooksUrl);

            BookDownloader bookDownloader = new BookDownloader(bookStorageFolder);
            for (String bookNotDownloadedUrl : booksNotDownloadedUrl) {
                // URLs containing TIPO_AUDIO are not downloaded here. They are passed to the
                // activity once the task finishes.
                if(bookNotDownloadedUrl.contains("TIPO_AUDIO")) {
                    audioBooks.add(bookNotDownloadedUrl);
                } else {
                    bookDownloader.download(bookNotDownloadedUrl);
                }
            }

        } catch (Exception e) {
            // Any failure stops the remaining downloads. onPostExecute still runs afterwards with
            // whatever audio URLs had already been collected.
            Log.e(TAG, "Error", e);
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // Rescans the folder first so newly written files are picked up before the list is
        // refreshed with the stored sort order.
        libraryActivity.scanDocumentDirectory();
        libraryActivity.downloadAudiobooks(audioBooks);
        libraryActivity.updateViewCursor(sortOrder);
        // The dialog is dismissed last, keeping the UI blocked until every refresh step has been
        // issued.
        progress.dismiss();
    }

    /**
     * Keeps the order of the parsed loans. A URL is kept only when its resource id has no match
     * among the stored books.
     */
    private List<String> getBooksNotDownloadedUrl(List<BookUrl> lentBooksUrl) throws Exception {
        List<String> result = new ArrayList<>();

        for(BookUrl bookUrl : lentBooksUrl){
            if(!isBookDownloaded(bookUrl.getResourceId())){
                result.add(bookUrl.getUrl());
            }
        }

        return result;
    }

    private boolean isBookDownloaded(String resourceId) {
        String[] args = new String[1];
        args[0] = resourceId;

        Cursor cursor = libraryActivity.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(libraryActivity),
                null,
                DLReaderDataCommon.Books.RESOURCE_ID + "=?",
                args,
                null);

        // moveToNext returns true when at least one book row has this resource id, which counts as
        // already downloaded.
        boolean downloaded = cursor.moveToNext();
        cursor.close();
        return downloaded;
    }

}
