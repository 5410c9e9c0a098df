/*
 * Shows a bottom sheet header with a title, a close button and a divider. The title can come from
 * a styled attribute, and the close button is shown only when the injected IsAccessibilityActive
 * reports active. The divider follows isDividerHidden, and once the view is attached the title
 * takes focus after a delay.
 */
package velvitro.reader_kotlin.utils.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.constraintlayout.widget.ConstraintLayout
import es.velvitro.odiloapp.databinding.ViewHeaderBottomSheetBinding
import es.velvitro.odiloapp.R
import mp.isDividerHidden
import yo.IsAccessibilityActive
import org.koin.java.KoinJavaComponent

@SuppressLint("CustomViewStyleable")
class HeaderBottomSheet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding =
        ViewHeaderBottomSheetBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Resolved through Koin on first access, which happens in init.
     */
    private val constantsProvider: Lazy<IsAccessibilityActive> =
        KoinJavaComponent.inject<IsAccessibilityActive>(
            IsAccessibilityActive::class.java
        )

    init {
        attrs?.let {
            val a: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.HeaderBottomSheet, 0, 0)
            setTitleHeader(a.getString(0))
            a.recycle()
        }

        binding.btnClose.visibility =
            if (constantsProvider.value.isActive()) View.VISIBLE else View.GONE
        binding.viewDivider.visibility = if (isDividerHidden()) View.GONE else View.VISIBLE
    }

    /**
     * Each call replaces the previous click listener on the close button.
     */
    fun setOnClickCloseListener(onClickCloseListener: () -> Unit) {
        binding.btnClose.setOnClickListener {
            onClickCloseListener.invoke()
        }
    }

    fun setTitleHeader(title: String?) {
        binding.tvTitle.text = title
    }

    override fun onAttachedToWindow() {
        // Focus and a TYPE_VIEW_FOCUSED event are posted 500 ms after attachment on the current
        // thread's looper, so accessibility services are told the title has focus.
        Handler().postDelayed({
            binding.tvTitle.run {
                requestFocus()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }, 500)
        super.onAttachedToWindow()
    }
}
