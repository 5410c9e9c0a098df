/*
 * Lists sent invitations first, then email fields, in one RecyclerView, with the view type chosen
 * by position. Typed text lives in emails, each field's tag holding its index there, and each real
 * edit reports newEmails to onEmailsChanged. setInvitations replaces the sent list and clears
 * every field.
 */
package adapters

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import invitations.Invitation

/**
 * The invitations already sent (email and status; a tap sends one again), then one field for each
 * new guest's email.
 */
class InvitationsAdapter(
    private val onResend: (Invitation) -> Unit,
    private val onEmailsChanged: (List<String>) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class SentHolder(val text: TextView) : RecyclerView.ViewHolder(text)
    private class EmailHolder(val field: EditText) : RecyclerView.ViewHolder(field)

    private var sent: List<Invitation> = emptyList()
    private val emails = mutableListOf<String>()

    val newEmails: List<String> get() = emails.map { it.trim() }.filter { it.isNotEmpty() }
    val totalCount: Int get() = sent.size + emails.size

    fun setInvitations(invitations: List<Invitation>) {
        sent = invitations
        emails.clear()
        notifyDataSetChanged()
        // Reports an empty list so the caller forgets emails from the cleared fields.
        onEmailsChanged(newEmails)
    }

    fun addEmailField() {
        emails.add("")
        // The new field is the last row: with 2 sent and 1 field, position 2.
        notifyItemInserted(totalCount - 1)
    }

    override fun getItemCount() = totalCount

    override fun getItemViewType(position: Int) = if (position < sent.size) SENT else EMAIL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SENT) SentHolder(TextView(parent.context))
        else EmailHolder(EditText(parent.context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null tag means setText from binding is running, so the change is not the
                    // user's and is ignored.
                    val index = (tag as? Int) ?: return
                    // Skips unchanged text and stale indices past the list, e.g. after
                    // setInvitations cleared it.
                    if (index < emails.size && emails[index] != s.toString()) {
                        emails[index] = s.toString()
                        onEmailsChanged(newEmails)
                    }
                }
            })
        })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SentHolder -> {
                val invitation = sent[position]
                holder.text.text = "${invitation.email} (${invitation.status})"
                holder.text.setOnClickListener { onResend(invitation) }
            }
            is EmailHolder -> {
                // With 2 sent rows, position 3 is emails[1].
                val index = position - sent.size
                // Nulling the tag around setText keeps the watcher from recording the bound text
                // as an edit.
                holder.field.tag = null
                holder.field.setText(emails[index])
                holder.field.tag = index
            }
        }
    }

    private companion object {
        const val SENT = 0
        const val EMAIL = 1
    }
}
