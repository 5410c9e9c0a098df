/*
 * Shows one notification's subject, HTML body and creation date, and lets the user delete it after
 * confirming. newInstance packs the notification into the arguments, onAttach reads it back,
 * onCreateView inflates the binding and toolbar, and onViewCreated fills the views. Links in the
 * body are replaced with spans that open an external viewer. A confirmed delete goes to the view
 * model, and the UiState flow collected here either dismisses the screen or shows an error.
 */
package velvitro.reader_kotlin.ui.notification.views

import analytics.Analytics
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import es.velvitro.odiloapp.databinding.NotificationContentBinding
import es.velvitro.odiloapp.R
import extensions.hideKeyboard
import extensions.isTablet
import velvitro.reader_kotlin.ui.notification.domain.UiNotification
import velvitro.reader_kotlin.ui.notification.viewmodels.NotificationContentViewModel
import velvitro.reader_kotlin.ui.notification.viewmodels.NotificationContentViewModel.UiState
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import utils.dateFormat
import utils.isTabletLayout

class NotificationContentFragment : BaseFragment() {

	companion object {
		private const val NOTIFICATION_ARG = "bundler_notification"

		/**
		 * Creates the fragment with its argument Bundle. onAttach calls requireArguments, so
		 * creating the fragment any other way without arguments would fail there.
		 */
		fun newInstance(notification: UiNotification): NotificationContentFragment {
			val args = Bundle().apply {
				putParcelable(NOTIFICATION_ARG, notification)
			}

			return NotificationContentFragment().apply {
				arguments = args
			}
		}
	}

	private val viewModel: NotificationContentViewModel by viewModel()
	val tracker: Analytics by inject()
	/**
	 * Set by the host through setOnDismissCallback. It is invoked only after a successful delete,
	 * before the screen is hidden or popped.
	 */
	private var onDismissCallback: (() -> Unit)? = null
	private lateinit var binding: NotificationContentBinding

	private var notification: UiNotification? = null

	// Opens links of the notification content in an external app
	private class LinkClickSpan(
		private val span: URLSpan,
		private val fragment: NotificationContentFragment
	) : ClickableSpan() {
		/**
		 * A null or empty URL is ignored. If no app can handle ACTION_VIEW, the exception is
		 * reported to the tracker instead of escaping the click.
		 */
		override fun onClick(widget: View) {
			val url = span.url
			if (!url.isNullOrEmpty()) {
				val uri = Uri.parse(span.url)
				val intent = Intent(Intent.ACTION_VIEW, uri)
				try {
					fragment.startActivity(intent)
				} catch (exception: ActivityNotFoundException) {
					fragment.tracker.trackError(Throwable("Notification Link ${exception.message}"))
				}
			}
		}
	}

	/**
	 * Copies the span's start, end and flags so the new span covers exactly the same text. The
	 * original is then removed so that only LinkClickSpan reacts to the tap.
	 */
	private fun replaceUrlSpan(spanned: SpannableStringBuilder, span: URLSpan) {
		val spanStart = spanned.getSpanStart(span)
		val spanEnd = spanned.getSpanEnd(span)
		val spanFlags = spanned.getSpanFlags(span)

		spanned.setSpan(LinkClickSpan(span, this), spanStart, spanEnd, spanFlags)
		spanned.removeSpan(span)
	}

	private fun setHtmlContent(textView: TextView, html: String) {

		val spannedContent = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
		// The Spanned from fromHtml is copied into a mutable builder so its spans can be swapped.
		// getSpans returns an array, so removing spans inside forEach does not disturb the loop.
		val spannableStringBuilder = SpannableStringBuilder(spannedContent)
		spannableStringBuilder.getSpans(
			0, spannedContent.length, URLSpan::class.java
		).forEach {
			replaceUrlSpan(spannableStringBuilder, it)
		}

		textView.text = spannableStringBuilder
		// Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
		textView.movementMethod = LinkMovementMethod.getInstance()
	}

	private fun setupToolbarMenu() {
		val menuProvider = object : MenuProvider {
			override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
				menuInflater.inflate(R.menu.toolbar_delete_title_list_cab, menu)
			}

			override fun onPrepareMenu(menu: Menu) {}

			// Returns true for every item, so all menu selections are consumed, but only
			// action_delete does anything.
			override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
				if (menuItem.itemId == R.id.action_delete) {
					confirmDelete()
				}
				return true
			}
		}
		// Tied to the view lifecycle at RESUMED, so the menu shows only while the view is resumed
		// and is removed when the view is destroyed.
		binding.contentLayout.toolbarLayout.toolbar.addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED)
	}

	private fun confirmDelete() {
		// Confirming sends the notification id to the view model, or an empty string when
		// notification is null, and logs the event. Cancelling resets the view model through
		// initUiState.
		showConfirmDialog(
			titleId = R.string.NOTIFICATIONS_DELETE_NOTIFICACION,
			messageId = R.string.NOTIFICATIONS_DELETE_NOTIFICACION_ALERT,
			affirmativeBtnMsg = R.string.REUSABLE_KEY_DELETE,
			onAffirmativePressed = {
				viewModel.notifyDeleteNotification(notification?.notificationId ?: "")
				tracker.track("EVENT_DELETE_NOTIFICATION_WITHIN_SECTION")
			},
			negativeBtnMsg = R.string.REUSABLE_KEY_CANCEL,
			onNegativeButtonCallback = {
				viewModel.initUiState()
			}
		)
	}

	/**
	 * On success, a tablet stays on the same screen and only hides the keyboard, while a phone
	 * navigates back. On failure, an error message is shown.
	 */
	private fun updateUI(uiState: UiState) {
		when (uiState) {
			UiState.Initial -> {}
			is UiState.DeleteResult -> if (uiState.success) {
				onDismissCallback?.invoke()

				if (requireContext().isTablet()) {
					hideKeyboard(binding.root)
				} else {
					(requireActivity() as AppCompatActivity).onBackPressed()
				}
			} else {
				showError(R.string.NOTIFICATION_DELETE_ERROR)
			}
		}
	}

	fun setOnDismissCallback(callback: () -> Unit) {
		this.onDismissCallback = callback
	}

	/**
	 * Runs with binding.contentLayout as the receiver, so subjectText, textDescription and
	 * dateText are resolved on it. This depends on onCreateView having already assigned binding.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?): Unit = with(binding.contentLayout) {
		super.onViewCreated(view, savedInstanceState)

		subjectText.text = HtmlCompat.fromHtml(notification?.subject.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
		setHtmlContent(textDescription, notification?.content.toString())

		dateText.text = dateFormat().format(notification?.dateCreated)

		// Collects only while the view is at least STARTED, and suspends otherwise.
		viewLifecycleOwner.lifecycleScope.launchWhenStarted {
			viewModel.viewState.collect(::updateUI)
		}

		tracker.track("EVENT_OPEN_NOTIFICATION_WITHIN_SECTION")
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)

		// From API 33 the typed getParcelable overload is used. Older versions fall back to the
		// untyped call and a cast.
		notification =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				requireArguments().getParcelable(
					NOTIFICATION_ARG,
					UiNotification::class.java
				)
			} else {
				requireArguments().getParcelable<UiNotification>(NOTIFICATION_ARG) as UiNotification?
			}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = NotificationContentBinding.inflate(inflater, container, false)

		// On the tablet layout the toolbar has no title or back arrow. On phones it shows the
		// detail title and a back arrow that triggers onBackPressed.
		if (isTabletLayout()) {
			binding.contentLayout.toolbarLayout.toolbar.title = ""
		} else {
			binding.contentLayout.toolbarLayout.toolbar.apply {
				title = getString(R.string.NOTIFICATION_DETAIL_TITLE)
				setNavigationIcon(R.drawable.i_arrow_back_header_24)
				setNavigationOnClickListener {
					requireActivity().onBackPressed()
				}
			}
		}

		setupToolbarMenu()

		return binding.root
	}
}
