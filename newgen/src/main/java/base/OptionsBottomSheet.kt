/*
 * setContent stores the options, the title and the expanded flag on the instance before it is
 * shown. onCreateView then builds a vertical list of text views from them, and onCreateDialog
 * decides the opening state. Every close is forwarded to the onDismiss callback. OptionsDialog
 * replaces the bottom sheet with a plain AppCompatDialog, and OptionsSheet's SMALL size passes
 * expanded = false.
 */
package base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import device.DeviceUtils
import velvitro.reader_kotlin.ui.commons.models.Option

/**
 * A list of options (label and icon, the current choice in bold) under an optional title, as a
 * bottom sheet. A tap hands the option to the listener; the screen closes the sheet when it is
 * done with it. The options and listener belong to this instance, so a sheet that the system
 * recreates closes at once.
 */
open class OptionsBottomSheet : BottomSheetDialogFragment() {

    private var options: List<Option> = emptyList()
    private var header: String? = null
    private var expanded = true
    private var listener: ((Option) -> Unit)? = null

    /**
     * The property setter would compile to setOnOptionSelected(Function1), the same JVM signature
     * as the function below, so the setter gets another JVM name.
     */
    @set:JvmName("assignOnOptionSelected")
    var onOptionSelected: ((Option) -> Unit)?
        get() = listener
        set(value) {
            listener = value
        }

    /** Runs when the sheet closes, with or without a choice. */
    var onDismiss: (() -> Unit)? = null

    fun setOnOptionSelected(listener: (Option) -> Unit) {
        this.listener = listener
    }

    fun setOnOptionClickListener(listener: (Option) -> Unit) = setOnOptionSelected(listener)

    fun setOnOptionSelectedListener(listener: (Option) -> Unit) = setOnOptionSelected(listener)

    protected fun setContent(options: List<Option>, title: String?, expanded: Boolean = true) {
        this.options = options
        this.header = title
        this.expanded = expanded
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null state means the system recreated the sheet. Its options and listener were
        // never saved, so it would come back empty and is closed instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A small sheet opens at its peek height; the others open in full.
        if (dialog is BottomSheetDialog && expanded) dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp is the unit: rows get it at the sides, and the list gets half of it (8 dp) above
        // and below.
        val padding = DeviceUtils.dpToPx(16)
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, padding / 2, 0, padding / 2)
        }
        header?.let { title ->
            list.addView(TextView(context).apply {
                text = title
                setTypeface(typeface, Typeface.BOLD)
                setPadding(padding, padding, padding, padding / 2)
            })
        }
        options.forEach { option ->
            list.addView(TextView(context).apply {
                // A labelRes of 0 leaves the row without text, and an icon of 0 leaves it without
                // a drawable.
                if (option.labelRes != 0) setText(option.labelRes)
                setCompoundDrawablesRelativeWithIntrinsicBounds(option.icon, 0, 0, 0)
                compoundDrawablePadding = padding
                gravity = Gravity.CENTER_VERTICAL
                // 48 dp keeps each row a full touch target even when its label is short.
                minHeight = DeviceUtils.dpToPx(48)
                setPadding(padding, 0, padding, 0)
                isSelected = option.selected
                if (option.selected) setTypeface(typeface, Typeface.BOLD)
                // Reads listener at tap time, so a listener set after the view is built still
                // receives the option.
                setOnClickListener { listener?.invoke(option) }
            })
        }
        return list
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs for a choice, a back press or an outside tap alike, after the fragment's own
        // dismiss handling.
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    companion object {
        /**
         * JvmStatic and JvmOverloads give Java callers both newInstance(options) and
         * newInstance(options, title).
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(options: List<Option>, title: String? = null): OptionsBottomSheet =
            OptionsBottomSheet().apply { setContent(options, title) }
    }
}

/** The same list of options as a floating dialog (the tablet form). */
class OptionsDialog : OptionsBottomSheet() {

    /**
     * Skips the parent's dialog entirely, so the expand step never applies and the list shows in a
     * floating dialog with the fragment's theme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AppCompatDialog(requireContext(), theme)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(options: List<Option>, title: String? = null): OptionsDialog =
            OptionsDialog().apply { setContent(options, title) }
    }
}

/** The bottom sheet in two sizes: a SMALL one opens at its peek height. */
class OptionsSheet : OptionsBottomSheet() {

    enum class Size { SMALL, NORMAL }

    companion object {
        /**
         * NORMAL maps to expanded true and SMALL to false; e.g. newInstance(options, null, SMALL)
         * opens at peek height.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(options: List<Option>, title: String? = null, size: Size = Size.NORMAL): OptionsSheet =
            OptionsSheet().apply { setContent(options, title, size == Size.NORMAL) }
    }
}

typealias OptionsDialogFragment = OptionsDialog
