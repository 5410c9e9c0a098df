/*
 * Shows an empty view and, each time it resumes, navigates to the search destination, passing null
 * for all four of its arguments.
 */
package velvitro.reader_kotlin.ui.search.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import es.velvitro.odiloapp.SearchDirections

class SearchLandingFragment : Fragment() {

    // Placeholder screen that forwards to the search screen whenever it is shown.
    override fun onResume() {
        super.onResume()
        // Because this runs in onResume, coming back to this screen triggers the navigation again.
        findNavController().navigate(
            SearchDirections.actionToSearch(null, null, null, null)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // An empty FrameLayout, with no layout inflated, is all this screen draws.
        return FrameLayout(requireContext())
    }
}
