/*
 * Watches the missing-data flow and opens the missing-data dialog once per activity when a
 * password, an email or terms acceptance is missing.
 */
package velvitro.reader_kotlin.ui.main

import velvitro.reader_kotlin.ui.missingData.MissingDataDialog

suspend fun MainActivity.observeMissingData() {
    mainViewModel.missingDataFlow.collect { missingData ->
        val needsOnboarding = missingData?.let { data ->
            data.password || data.email || data.termsAndConditions
        } ?: false
        
        // Null data counts as nothing missing. The flag is set before the dialog appears, so later
        // emissions never open a second one.
        if (needsOnboarding && !onboardingShown) {
            onboardingShown = true
            
            MissingDataDialog().also { dialog ->
                dialog.j3(supportFragmentManager, dialog.P0())
            }
        }
    }
}
