/*
 * Lists language codes as single-choice rows; the check follows whatever selectLanguage last set,
 * and a tap only reports a different code.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/** The app's languages by code, each shown in its own language; the selected one is checked. */
class LanguageAdapter(
    private val languages: List<String>,
    private val onItemLanguageSelected: (String) -> Unit,
) : RecyclerView.Adapter<LanguageAdapter.Holder>() {

    class Holder(val text: CheckedTextView) : RecyclerView.ViewHolder(text)

    /**
     * Empty until selectLanguage, so no row starts checked.
     */
    private var selected = ""

    fun selectLanguage(code: String) {
        selected = code
        notifyDataSetChanged()
    }

    override fun getItemCount() = languages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val code = languages[position]
        val locale = Locale(code)
        // Names each language in itself with a capital first letter: "es" shows Español, "de"
        // Deutsch.
        holder.text.text = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
        holder.text.isChecked = code == selected
        // Tapping the checked row does nothing, and the check moves only when the caller calls
        // selectLanguage.
        holder.text.setOnClickListener { if (code != selected) onItemLanguageSelected(code) }
    }
}
