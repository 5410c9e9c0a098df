/*
 * Shows a filterable list of either library names or login option names, picked by a serialized
 * argument. A tap reports its position to the activity-scoped view model, then pops this fragment
 * off the back stack. The list is read once from the current state when the view is built, so
 * later state changes do not show. The companion builds the argument bundle that onCreate reads
 * back.
 */
package velvitro.reader_kotlin.ui.authentication.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.SelectLibraryBinding
import velvitro.reader.domain.ClientLibrary
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import pk.ClientLoginOption

class SelectLibraryFragment : Fragment() {

    private lateinit var binding: SelectLibraryBinding
    private lateinit var adapter: LibraryAdapter
    private val viewModel: LoginViewModel by activityViewModel()
    /**
     * Defaults to LIBRARY and is replaced in onCreate when arguments are present.
     */
    private var type = Type.LIBRARY
    /**
     * Maps the state snapshot at call time to display names, in list order, so each position lines
     * up with an entry in libraries or loginOptions.
     */
    private fun Type.getItemsByType(vm: LoginViewModel) = when (type) {
        Type.LIBRARY -> vm.state.value.libraries.map { library: ClientLibrary -> library.name }
        Type.LOGIN_OPTIONS -> vm.state.value.loginOptions.map { loginOption: ClientLoginOption -> loginOption.name }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With arguments present, the "type" key must hold a Type or the cast throws.
        arguments?.apply { type = getSerializable("type") as Type }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SelectLibraryBinding.inflate(layoutInflater)
        val libraries = viewModel.run { type.getItemsByType(this) }
        // Selection goes to the view model before the pop, so the choice is recorded before the
        // fragment leaves.
        adapter = LibraryAdapter(libraries) { position ->
            when (type) {
                Type.LIBRARY -> viewModel.selectLibrary(position)
                Type.LOGIN_OPTIONS -> viewModel.selectLoginOption(position)
            }
            activity?.supportFragmentManager?.popBackStack()
        }
        binding.recyclerView.adapter = adapter
        binding.idEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Each text change refilters the adapter with the whole current text.
                adapter.filter.filter(sequence)
            }

            override fun afterTextChanged(editable: Editable?) {}

        })
        binding.toolbar.setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        // Custom labels replace the toolbar title and search hint only when state asks for them;
        // otherwise the layout's own text stays.
        if (viewModel.state.value.showCustomLibraryLabels) {
            binding.toolbar.title = getString(R.string.LOGIN_SELECT_LIBRARY)
            binding.idEditText.hint = getString(R.string.LOGIN_SELECT_LIBRARY)
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        /**
         * Writes the type under the same key that onCreate reads; enums are serializable.
         */
        fun createInstance(type: Type) = SelectLibraryFragment().apply {
            arguments = Bundle().apply {
                putSerializable("type", type)
            }
        }

        enum class Type {
            LIBRARY,
            LOGIN_OPTIONS
        }
    }
}
