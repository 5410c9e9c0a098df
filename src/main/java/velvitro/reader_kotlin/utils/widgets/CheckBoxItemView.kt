/*
 * Shows a vertical stack of checkbox rows whose labels carry clickable links. setUrls builds one
 * acceptance row with privacy and terms links, and setItems builds one row per CheckBoxItem. Both
 * clear the rows, inflate new ones and render label HTML through bindLinks and setHtmlText, which
 * swap each URLSpan for a LinkClickSpan that launches an InformationIntent. areAllChecked and
 * setChecked only see rows from the latest build call.
 */
package velvitro.reader_kotlin.utils.widgets

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.ItemCheckBoxBinding
import jv.CheckBoxItem
import lm.InformationLoadType
import velvitro.reader.information.view.intent.InformationIntent

class CheckBoxItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Kept so that rows inflated by a later setUrls or setItems call get the same listener; null
     * means none.
     */
    private var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    /**
     * Rows from the latest build call, in display order; cleared together with the child views.
     */
    private val checkBoxes = mutableListOf<CheckBox>()

    init {
        orientation = VERTICAL
    }

    /**
     * Wraps text in an anchor whose inline color is app_color written in base 16; a space is
     * placed before the text inside the anchor.
     */
    private fun buildLinkHtml(url: String, text: String): String {
        val color = ContextCompat.getColor(context, R.color.app_color).toString(16)
        return String.format(
            "<a href=\"%s\" style=\"color:#%s;\"> %s</a>",
            url,
            color,
            text
        )
    }

    /**
     * A null text clears the view. Link kinds are chosen by position: a single link is OTHER,
     * otherwise the first is PRIVACY and every later one is TERMS, so three links give PRIVACY,
     * TERMS, TERMS.
     */
    private fun setHtmlText(view: TextView, text: String?, url: String) {
        if (text == null) {
            view.text = ""
            return
        }

        val builder = SpannableStringBuilder(Html.fromHtml(text))
        val urlSpans = builder.getSpans(0, builder.length, URLSpan::class.java)

        var count = 0
        urlSpans.forEach { span ->
            val loadType = when {
                urlSpans.size == 1 -> InformationLoadType.OTHER
                count == 0 -> InformationLoadType.PRIVACY
                else -> InformationLoadType.TERMS
            }
            replaceLinkSpan(builder, span, loadType, url)
            count++
        }

        view.text = builder
        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpans.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Puts a LinkClickSpan on the same range with the same flags, then drops the URLSpan so only
     * the new span handles the tap; the old span is kept inside it for its href.
     */
    private fun replaceLinkSpan(
        builder: SpannableStringBuilder,
        span: URLSpan,
        loadType: InformationLoadType,
        url: String
    ) {
        val start = builder.getSpanStart(span)
        val end = builder.getSpanEnd(span)
        val flags = builder.getSpanFlags(span)
        builder.setSpan(LinkClickSpan(loadType, this, url, span), start, end, flags)
        builder.removeSpan(span)
    }

    /**
     * Renders the HTML, copies the result with its spans, and adds a URLSpan over the first
     * occurrence of each link label; labels not found in the text are skipped. The url argument
     * reaches LinkClickSpan only through setHtmlText.
     */
    private fun bindLinks(
        checkBox: CheckBox,
        textView: TextView,
        text: String,
        links: Map<String, String>,
        url: String = ""
    ) {
        setHtmlText(textView, text, url)
        val newText = SpannableString(textView.text)
        links.forEach { (linkText, linkUrl) ->
            val startIndex = newText.indexOf(linkText)
            if (startIndex >= 0) {
                newText.setSpan(
                    URLSpan(linkUrl),
                    startIndex,
                    startIndex + linkText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        textView.text = newText
        // The delegate reports the unrendered text as the checkbox's content description and the
        // spanned text as its node text.
        checkBox.accessibilityDelegate = LinkAccessibilityDelegate(text, newText)
    }

    private class LinkClickSpan(
        private val loadType: InformationLoadType,
        private val owner: CheckBoxItemView,
        private val url: String,
        private val urlSpan: URLSpan
    ) : ClickableSpan() {
        /**
         * OTHER opens the stored url together with the href of the replaced span; the other kinds
         * open by kind alone.
         */
        override fun onClick(widget: View) {
            if (loadType == InformationLoadType.OTHER) {
                InformationIntent(owner.context, url, urlSpan.url).launch()
            } else {
                InformationIntent(owner.context, loadType).launch()
            }
        }
    }

    private class LinkAccessibilityDelegate(
        private val contentDescription: String,
        private val spanned: SpannableString
    ) : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.contentDescription = contentDescription
            info.text = spanned
        }
    }

    /**
     * True when there are no rows, since all on an empty list is true.
     */
    fun areAllChecked(): Boolean = checkBoxes.all { it.isChecked }

    /**
     * Empty urls fall back to the privacyUrl and termsUrl resources in the rendered anchors, while
     * the links map keeps the urls as passed.
     */
    fun setUrls(urlPrivacy: String, urlTerms: String) {
        removeAllViews()
        checkBoxes.clear()

        val binding = ItemCheckBoxBinding.inflate(LayoutInflater.from(context), this, false)
        checkBoxes.add(binding.checkBox)

        val privacy = context.getString(R.string.PRIVACY_LINK)
        val terms = context.getString(R.string.TERMS_LINK)

        // The placeholders {PRIVACY_LINK} and {TERMS_LINK} in the acceptance string become anchors
        // labelled with the link strings.
        val text = context.getString(R.string.ACCEPTANCE_CHECKBOX)
            .replace(
                "{PRIVACY_LINK}",
                buildLinkHtml(urlPrivacy.ifEmpty { context.getString(R.string.privacyUrl) }, privacy)
            )
            .replace(
                "{TERMS_LINK}",
                buildLinkHtml(urlTerms.ifEmpty { context.getString(R.string.termsUrl) }, terms)
            )

        val links = mapOf(
            privacy to urlPrivacy,
            terms to urlTerms
        )

        bindLinks(binding.checkBox, binding.text, text, links)
        addView(binding.root)
        checkedChangeListener?.let { binding.checkBox.setOnCheckedChangeListener(it) }
    }

    fun setChecked(checked: Boolean) {
        checkBoxes.forEach { it.isChecked = checked }
    }

    fun setItems(items: List<CheckBoxItem>) {
        removeAllViews()
        checkBoxes.clear()

        items.forEach { item ->
            val binding = ItemCheckBoxBinding.inflate(LayoutInflater.from(context), this, false)
            checkBoxes.add(binding.checkBox)
            checkedChangeListener?.let { binding.checkBox.setOnCheckedChangeListener(it) }

            // With a url, every brace placeholder such as {terms} is replaced by the same anchor
            // labelled with linkText, or with an empty label when linkText is null; without a url
            // the text is used as is.
            val text = item.url?.let {
                "\\{([^}]+)\\}".toRegex().replace(
                    item.text,
                    buildLinkHtml(it, item.linkText ?: "")
                )
            } ?: item.text

            val links = if (item.url != null && item.linkText != null) {
                mapOf(item.linkText to item.url)
            } else {
                emptyMap()
            }

            bindLinks(binding.checkBox, binding.text, text, links, item.linkText ?: "")
            addView(binding.root)
        }
    }

    /**
     * Passing null removes the listener from every current row and from rows built later.
     */
    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        checkedChangeListener = listener
        checkBoxes.forEach { it.setOnCheckedChangeListener(listener) }
    }
}
