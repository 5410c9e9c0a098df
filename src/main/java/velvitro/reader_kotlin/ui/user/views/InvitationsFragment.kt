/*
 * Runs the invitations screen: it builds the view binding, fills the header from the ViewModel's
 * maximum invitation count, and ties the add, save and cancel controls to ViewModel actions and
 * bound values. Once the view exists, it collects the ViewModel's viewState flow and maps each
 * UiState onto the visibility of the form container and the empty view. It also observes one-shot
 * LiveData events to show toasts, error messages or go back. onCreateView must run first, because
 * every other method reads the lateinit binding.
 */
package velvitro.reader_kotlin.ui.user.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseFragment

import es.velvitro.odiloapp.databinding.FragmentInvitationsBinding

import es.velvitro.odiloapp.R

import helpers.EventBusHelper

import velvitro.reader_kotlin.ui.user.viewmodels.InvitationsViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

import utils.bindEnabled
import utils.bindVisibility
import java.util.Locale

class InvitationsFragment : BaseFragment() {

    private lateinit var binding: FragmentInvitationsBinding
    private val viewModel: InvitationsViewModel by viewModel()

    /**
     * Set to true when a Form state arrives; nothing in this class resets it.
     */
    private var hasShownForm = false
    /**
     * The last state passed to updateUi, written before the views are changed.
     */
    private var uiState: InvitationsViewModel.UiState = InvitationsViewModel.UiState.Idle

    /**
     * Nested scrolling is switched off on the list, and a vertical LinearLayoutManager is attached
     * before data is loaded.
     */
    private fun setupRecyclerView() {
        binding.rvInvitations.isNestedScrollingEnabled = false
        binding.rvInvitations.layoutManager = LinearLayoutManager(requireContext())
    }

    /**
     * Picks the school or general title and description; the description format receives the
     * maximum invitation count, formatted with the device's default locale, so a limit of 5 fills
     * the placeholder as "5" in that locale's digits.
     */
    private fun setupHeader() {
        if (viewModel.isSchool()) {
            setupToolbar(getString(R.string.GUESTS_SECTION_TITLE_SCHOOL), true)
            binding.tvDescription.text = String.format(
                Locale.getDefault(),
                getString(R.string.GUESTS_DESCRIPTION_SCHOOL),
                viewModel.getMaxNumberInvitations()
            )
        } else {
            setupToolbar(getString(R.string.GUESTS_SECTION_TITLE), true)
            binding.tvDescription.text = String.format(
                Locale.getDefault(),
                getString(R.string.GUESTS_DESCRIPTION),
                viewModel.getMaxNumberInvitations()
            )
        }
    }

    /**
     * Only visibility is toggled here; list contents come from the ViewModel's adapter.
     */
    private fun updateUi(state: InvitationsViewModel.UiState) {
        uiState = state

        when (state) {
            // Idle changes only the empty view, so the form container keeps whatever visibility it
            // last had.
            InvitationsViewModel.UiState.Idle -> {
                binding.emptyView.root.visibility = View.GONE
            }

            InvitationsViewModel.UiState.Form -> {
                // Form marks the form as shown, then shows the form container and hides the empty
                // view.
                hasShownForm = true
                if (hasShownForm) {
                    binding.formContainer.visibility = View.VISIBLE
                    binding.emptyView.root.visibility = View.GONE
                }
            }

            InvitationsViewModel.UiState.Empty -> {
                binding.formContainer.visibility = View.GONE
                binding.emptyView.root.visibility = View.VISIBLE
            }

            InvitationsViewModel.UiState.Loading -> {
                binding.formContainer.visibility = View.GONE
                binding.emptyView.root.visibility = View.GONE
            }

            // Error hides both containers and reports through the generic error string via
            // displayError.
            InvitationsViewModel.UiState.Error -> {
                binding.formContainer.visibility = View.GONE
                binding.emptyView.root.visibility = View.GONE
                displayError(R.string.REUSABLE_KEY_GENERIC_ERROR)
            }
        }
    }

    /**
     * Configura observadores de los eventos del ViewModel.
     */
    private fun observeViewModel() {
        // Each event is read with getContentIfNotHandled, so it is acted on at most once; takeIf
        // keeps only true, so a false or already-handled event shows nothing.
        viewModel.showForwardInvitationOk.observe(viewLifecycleOwner) { eventBool ->
            eventBool.getContentIfNotHandled()?.takeIf { it }?.let {
                Toast.makeText(
                    requireContext(),
                    R.string.GUEST_INVITATION_RESENT_CONFIRMATION,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        viewModel.showForwardInvitationError.observe(viewLifecycleOwner) { eventBool ->
            eventBool.getContentIfNotHandled()?.takeIf { it }?.let {
                Toast.makeText(
                    requireContext(),
                    R.string.REUSABLE_KEY_GENERIC_ERROR,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        viewModel.showInvitationSentOk.observe(viewLifecycleOwner) { eventBool ->
            eventBool.getContentIfNotHandled()?.takeIf { it }?.let {
                Toast.makeText(
                    requireContext(),
                    R.string.GUEST_INVITATION_SENT_CONFIRMATION,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // A failed send goes through displayErrorMessage with its own message instead of a short
        // toast.
        viewModel.showInvitationSentError.observe(viewLifecycleOwner) { eventBool ->
            eventBool.getContentIfNotHandled()?.takeIf { it }?.let {
                displayErrorMessage(getString(R.string.GUESTS_ERROR_INVITATION_FAILURE))
            }
        }
        // The back event carries no useful value; any unhandled content hands control to the
        // activity's back handling.
        viewModel.onClickBack.observe(viewLifecycleOwner) { eventVoid ->
            eventVoid.getContentIfNotHandled()?.let {
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment is unregistered from EventBusHelper once its view is torn down.
        EventBusHelper.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // launchWhenStarted suspends collection while the view lifecycle is below STARTED, and
        // each emitted state is rendered by updateUi.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect { state ->
                updateUi(state)
            }
        }

        setupRecyclerView()
        viewModel.loadData()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the returned root is attached to the container by the
        // fragment machinery.
        binding = FragmentInvitationsBinding.inflate(inflater, container, false)
        // Colocar el toolbar personalizado como Action Bar
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarLayout.toolbar)
        setupHeader()
        // Configurar el límite de invitaciones
        viewModel.setMaxInvitations(viewModel.getMaxNumberInvitations())
        // The adapter is read from the ViewModel; the fragment only attaches it to the list.
        binding.rvInvitations.adapter = viewModel.adapter
        // Configurar listeners de botones
        binding.tvPromptAdd.setOnClickListener(::onAddEmailClick)
        // The add prompt's visibility and the save button's enabled state follow ViewModel values
        // through the utils binding extensions rather than being set here.
        binding.tvPromptAdd.bindVisibility(viewModel.visibilityAddEmail)
        binding.btnSave.setOnClickListener(::onConfirmClick)
        binding.btnSave.bindEnabled(viewModel.confirmButtonEnabled)
        binding.btnCancel.setOnClickListener(::onCancelClick)

        // Event observers are registered with viewLifecycleOwner, so they stop when the view is
        // destroyed.
        observeViewModel()

        return binding.root
    }

    /**
     * The click handlers ignore the clicked View and only forward the action to the ViewModel.
     */
    private fun onAddEmailClick(v: View) {
        viewModel.addEmail()
    }

    private fun onConfirmClick(v: View) {
        viewModel.onClickConfirm()
    }

    private fun onCancelClick(v: View) {
        viewModel.onClickCancel()
    }

    companion object
}
