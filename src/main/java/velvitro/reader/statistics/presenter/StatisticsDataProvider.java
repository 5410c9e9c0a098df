/*
 * Fetches the reading statistics with OkHttp from the stats path under the stored library URL,
 * passing the user id as the user query parameter. The constructor starts one load, and each load
 * posts exactly one onStatisticsLoaded to the main looper, whether it succeeds, fails or gets a
 * bad answer. A successful parse replaces the held statistics only on the main thread, so
 * getStatistics called there sees either the old object or the new one.
 */
package velvitro.reader.statistics.presenter;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import app.prefs.AppPreferences;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import velvitro.reader.statistics.model.entity.ReadingStatistics;
import velvitro.reader.statistics.view.StatisticsView;

/**
 * Loads the user's reading statistics from the library's statistics API and keeps the last ones
 * for the statistics pages; each load ends in the view's onStatisticsLoaded, on the UI thread.
 */
public class StatisticsDataProvider {

    private static final String READING_STATS_PATH = "Admin/rest/v1/StatisticsExternal/readings/stats";

    private final StatisticsView view;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReadingStatistics statistics;

    public StatisticsDataProvider(StatisticsView view) {
        this.view = view;
        loadStatistics();
    }

    /** The statistics of the last load, or null before one succeeded. */
    public ReadingStatistics getStatistics() {
        return statistics;
    }

    public void loadStatistics() {
        AppPreferences preferences = AppPreferences.getInstance();
        HttpUrl base = HttpUrl.parse(preferences.getLibraryUrl());
        // A library URL that doesn't parse as an HTTP URL skips the request but still notifies the
        // view, so the screen stops waiting.
        if (base == null) {
            mainHandler.post(view::onStatisticsLoaded);
            return;
        }
        HttpUrl url = base.newBuilder().addPathSegments(READING_STATS_PATH)
                .addQueryParameter("user", preferences.getUserId()).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(view::onStatisticsLoaded);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The try-with-resources closes the response on every path out, including the
                // early return.
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        ReadingStatistics loaded = new Gson().fromJson(r.body().charStream(), ReadingStatistics.class);
                        mainHandler.post(() -> {
                            // An empty body parses to null, which keeps the previous statistics;
                            // the view is told either way.
                            if (loaded != null) statistics = loaded;
                            view.onStatisticsLoaded();
                        });
                        return;
                    }
                } catch (JsonParseException e) {
                    // An answer that is no statistics keeps the last ones.
                }
                // Reached on an error status, a missing body or a JSON error; the held statistics
                // stay as they were.
                mainHandler.post(view::onStatisticsLoaded);
            }
        });
    }
}
