package velvitro.reader.statistics.view;

/**
 * The statistics screen as its data provider sees it.
 */
public interface StatisticsView {

    /** The provider has new statistics (or found none). */
    void onStatisticsLoaded();
}
