/*
 * Pairs record info with its configuration unchanged and logs the record id, so both travel as one
 * value.
 */
package velvitro.reader_kotlin.ui.record

import bl.RecordInfo
import pk.Configuration
import timber.log.Timber

/**
 * Zips record info and configuration
 */
class RecordInfoZipper {
    fun zip(info: RecordInfo, configuration: Configuration): Pair<RecordInfo, Configuration> {
        Timber.d("physical info received ${info.recordId}")
        return Pair(info, configuration)
    }
}
