/*
 * Gives the activity a lazily resolved Analytics instance from Koin, with no qualifier and no
 * parameters.
 */
package velvitro.reader_kotlin.ui.main

import analytics.Analytics
import org.koin.android.ext.android.inject

fun MainActivity.analyticsLazy(): Lazy<Analytics> =
    inject(qualifier = null, parameters = null)
