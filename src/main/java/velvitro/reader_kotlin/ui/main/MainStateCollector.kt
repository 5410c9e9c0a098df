/*
 * Turns each main UI state into activity actions in three passes that run on every emission:
 * dialogs and onboarding screens, then deep-link navigation, then the loading indicator. Each pass
 * is a when, so inside one pass only the first matching flag acts. After a logout dialog is
 * accepted or a deep link is opened, the collector reports back through the view model's done
 * callbacks.
 */
package velvitro.reader_kotlin.ui.main

import android.os.Bundle
import dialogs.showAlertDialog
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber
import links.ExternalLinkHandler

class MainStateCollector(private val activity: MainActivity): FlowCollector<MainViewModel.UiState> {
    
    override suspend fun emit(value: MainViewModel.UiState) = handleMainState(value)
    
    private suspend fun handleMainState(state: MainViewModel.UiState) {
        Timber.d("mainstate ${state.showIntroduction} ${state.showContentPreferences}")
        // Branch order sets priority: a logout message beats a login redirect, which beats the
        // unlinked-device dialog, and so on. For example, a state with both showWhatsNew and
        // showIntroduction set shows only What's New.
        when {
            // A non-empty message string triggers the dialog. It is rendered as HTML with an empty
            // title.
            state.showLogoutDialog.isNotEmpty() -> {
                showAlertDialog(
                    activity,
                    isHtml = true,
                    title = "",
                    message = state.showLogoutDialog,
                    onAcceptClick = {
                        activity.navigateToSplash()
                        activity.mainViewModel.logoutDialogShown()
                    }
                )
            }
            
            state.navigateToLogin -> {
                activity.navigateToSplashWithAction()
            }
            
            // The unlinked-device dialog appears only when there is no pending logout message and
            // no login redirect.
            !state.activeDevice -> {
                activity.showUnlinkedDeviceDialog()
            }
            
            // A malfunction reuses the introduction screen with the flag true. A plain
            // introduction passes false.
            state.showMalfunction -> {
                activity.showIntroduction(true)
            }
            
            state.showWhatsNew -> {
                activity.showWhatsNew()
            }
            
            state.showContentPreferences -> {
                activity.showOnboarding()
            }

            state.showIntroduction -> activity.showIntroduction(false)
        }
        
        when {
            // Deep links are checked in this order: record id, search params, list id, then
            // experience URL. Only the first present destination is handled on each emission.
            state.recordIdDestination.isNotEmpty() -> {
                val bundle = Bundle().apply {
                    putString("bundle_record_id", state.recordIdDestination)
                }
                activity.navController.navigate(R.id.action_global_record_nav_graph, bundle)
                activity.mainViewModel.onDeepLinkNavigationDone()
            }
            
            state.searchParams != null -> {
                // The search tab is marked selected in the bottom navigation before the search
                // graph opens.
                activity.binding.bottomNavigation?.selectedItemId = R.id.searchLandingFragment
                val bundle = Bundle().apply {
                    putString("search_params", state.searchParams)
                }
                activity.navController.navigate(R.id.new_action_global_search_nav_graph, bundle)
                activity.mainViewModel.onDeepLinkNavigationDone()
            }
            
            state.listIdDestination.isNotEmpty() -> {
                val bundle = Bundle().apply {
                    // toInt requires a numeric id. "12" becomes 12, but a non-numeric value throws
                    // before navigation and before the done callback.
                    putInt("key_arg_list_id", state.listIdDestination.toInt())
                }
                activity.navController.navigate(R.id.action_global_userList, bundle)
                Timber.d("list destination ${state.listIdDestination}")
                activity.mainViewModel.onDeepLinkNavigationDone()
            }

            state.experienceDestinationUrl.isNotEmpty() -> {
                Timber.e("MainVM open link ${state.experienceDestinationUrl}")
                val urlLink =  state.experienceDestinationUrl

                // The URL opens as a deep link, with the experience name and id passed as the
                // record name and loan id.
                ExternalLinkHandler(activity = activity,urlLink = urlLink,
                    recordName = state.experienceName, idLoan = state.experienceId, isDeepLink = true).open()
                activity.mainViewModel.onDeepLinkNavigationDone()
            }
        }
        when {
            // The loading indicator is shown or hidden on every emission, whatever the passes
            // above did. It uses an empty title and message.
            state.showLoading -> {
                activity.showLoading("", "")
            }

            else -> {
                activity.hideLoading()
            }
        }
    }
}
