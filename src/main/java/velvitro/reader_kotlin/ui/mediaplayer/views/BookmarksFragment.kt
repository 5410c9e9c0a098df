/*
 * Shows the bookmarks of the shared media player view model: the adapter starts empty, is refilled
 * from each bookmarks state emission while the view is started, and passes delete and select taps
 * back to the model.
 */
package velvitro.reader_kotlin.ui.mediaplayer.views

import adapters.BookmarksAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import es.velvitro.odiloapp.databinding.BookmarksBinding
import decorations.SpacingItemDecoration
import extensions.dpToPx
import velvitro.reader_kotlin.ui.mediaplayer.viewmodels.MediaPlayerViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Fragment para mostrar el listado de marcadores
 */
class BookmarksFragment : Fragment() {

    private lateinit var binding: BookmarksBinding

    /**
     * The view model is scoped to the activity, so this fragment shares one instance with the host
     * activity and its other fragments.
     */
    private val model: MediaPlayerViewModel
            by activityViewModel()

    private lateinit var adapter: BookmarksAdapter

    companion object {

        /**
         * Create a new instance of BookmarksFragment
         */
        fun newInstance(): BookmarksFragment {
            return BookmarksFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BookmarksBinding.inflate(inflater, container, false)

        // A delete tap reports the row position, while a select tap reports the Bookmark itself.
        adapter = BookmarksAdapter(
                mutableListOf(),
                { position -> model.onBookmarkDeleted(position) },
                { bookmark -> model.onBookmarkSelected(bookmark) }
        )

        val margin = 16
        // 16 dp is converted to pixels for the screen density before it spaces the rows.
        binding.recyclerView.addItemDecoration(SpacingItemDecoration(margin.dpToPx()))

        binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)
        binding.recyclerView.adapter = adapter

        // Collection is tied to the view lifecycle. It suspends while the view is below started
        // and is cancelled when the view is destroyed, so it never writes to a destroyed view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            model.bookmarksState.collect {
                adapter.submitItems(it.bookmarks)
            }
        }

        return binding.root
    }
}
