/*
 * Pages the patron's checkout history into HistoryAdapter. loadNextPage asks the library's history
 * service for PAGE_SIZE entries, starting at the adapter's current row count, on an IO thread.
 * onPageLoaded then maps them to LibraryItem rows on the main thread. The loading subscription and
 * the loaded and lastPage flags are the shared state: one request at a time, a first page fetched
 * on becoming visible until one succeeds, and no requests after a short page. reloadHistory resets
 * all three and the adapter before fetching again.
 */
package velvitro.reader.history.presenter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferences;
import es.velvitro.odiloapp.R;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Subscription;
import rx.schedulers.Schedulers;
import velvitro.reader.base.view.App;
import velvitro.reader.history.model.network.HistoryServices;
import velvitro.reader.history.model.network.response.HistoryItem;
import velvitro.reader.history.presenter.adapter.HistoryAdapter;
import velvitro.reader.history.view.HistoryView;
import velvitro.reader.library.model.dao.enums.BookInfoFormat;
import velvitro.reader.library.model.entity.item.LibraryItem;
import velvitro.reader.main.view.MainHost;

/**
 * Loads the patron's checkout history from the library a page at a time into the list's adapter,
 * and follows the rows selected (their count in the host's toolbar).
 */
public class HistoryPresenter {

    /**
     * This is both the request's limit and the end test: 45 entries come as 20, 20 and 5, and the
     * page of 5 sets lastPage.
     */
    private static final int PAGE_SIZE = 20;

    private final MainHost host;
    private final HistoryView view;
    private final HistoryAdapter adapter;
    /**
     * Results are delivered through this handler, so the adapter and the view are touched on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HistoryServices services;
    /**
     * Non-null while a request is running; loadNextPage returns early then, so scrolling cannot
     * start a second request for the same offset.
     */
    private Subscription loading;
    /**
     * Set only by a successful page, so after a failed first load, showing the page again retries.
     */
    private boolean loaded;
    private boolean lastPage;

    public HistoryPresenter(MainHost host, HistoryView view) {
        this.host = host;
        this.view = view;
        this.adapter = new HistoryAdapter(this);
    }

    public HistoryAdapter getAdapter() {
        return adapter;
    }

    /** Coming into view loads the first page, once. */
    public void onVisibilityChanged(boolean visible) {
        if (visible && !loaded) loadNextPage();
    }

    public void reloadHistory() {
        // Dropping the running request first keeps its late result from being appended to the
        // emptied list.
        if (loading != null) loading.unsubscribe();
        loading = null;
        loaded = false;
        lastPage = false;
        adapter.clear();
        loadNextPage();
    }

    public void loadNextPage() {
        if (loading != null || lastPage) return;
        view.showLoadingIndicator();
        AppPreferences preferences = AppPreferences.getInstance();
        // The offset is the number of rows already shown: with 40 rows the call asks for 20
        // entries from 40. The limit and the offset go as strings.
        loading = services().getHistoryList(preferences.getUserId(), String.valueOf(PAGE_SIZE), String.valueOf(adapter.getItemCount()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(mainHandler::post))
                .subscribe(this::onPageLoaded, error -> {
                    // Clearing the request lets a later call retry. The view is told whether the
                    // list is still empty, so the loading view goes away.
                    loading = null;
                    view.postUpdateVisibility(adapter.getItemCount() == 0);
                    view.showError(error.getMessage());
                });
    }

    private void onPageLoaded(List<HistoryItem> page) {
        loading = null;
        loaded = true;
        // A full page leaves room for more: 20 entries keep loading on, while 19 or 0 stop it.
        lastPage = page.size() < PAGE_SIZE;
        List<LibraryItem> items = new ArrayList<>();
        for (HistoryItem entry : page) {
            // Ids, texts and dates pass through unchanged; the format string becomes a
            // BookInfoFormat for the row's icon and label.
            items.add(new LibraryItem(entry.getId(), entry.getRecordId(), entry.getTitle(), entry.getAuthor(),
                    entry.getCoverUrl(), entry.getStartDate(), entry.getEndDate(), new BookInfoFormat(entry.getFormat())));
        }
        adapter.addItems(items);
        view.postUpdateVisibility(adapter.getItemCount() == 0);
    }

    /** The rows selected changed: their count (by the plural) in the toolbar, or the title again. */
    public void onSelectionChanged(int count, int pluralRes) {
        // Without a MainHost there is no toolbar to update.
        if (host == null) return;
        // With 3 rows selected, the plural is filled with 3 and the back arrow shows; with 0, the
        // HISTORY title comes back without it.
        host.setToolbarTitle(count > 0
                ? App.getContext().getResources().getQuantityString(pluralRes, count, count)
                : App.getStringResource(R.string.HISTORY), count > 0);
    }

    /** The entries are offered for export. */
    public void export(List<String> historyIds) {
        view.showExportDialog(historyIds);
    }

    private HistoryServices services() {
        // Built on first use from the library address stored at that moment. Retrofit needs a base
        // address ending in "/", so "…/api" becomes "…/api/". Later changes to the stored address
        // do not reach this instance.
        if (services == null) {
            String url = AppPreferences.getInstance().getLibraryUrl();
            services = new Retrofit.Builder()
                    .baseUrl(url.endsWith("/") ? url : url + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(HistoryServices.class);
        }
        return services;
    }
}
