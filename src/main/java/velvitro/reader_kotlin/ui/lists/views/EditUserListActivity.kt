/*
 * Shows a form filled from the list passed in the intent. Saving checks the name and sends the
 * edited values through the update use case. It then returns a copy of the list with those values
 * as the activity result. The form is filled only on a fresh start, the save button is disabled
 * while a request runs, and a failed request turns it back on and shows the error.
 */
package velvitro.reader_kotlin.ui.lists.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import core.BaseActivity
import es.velvitro.odiloapp.databinding.ActivityEditUserListBinding
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import listusecases.UpdateUserListUseCase
import org.koin.android.ext.android.inject
import velvitro.reader_kotlin.ui.lists.models.UserListsUi

/**
 * Edits a list's name, description and privacy. Saving sends them to the server and closes the
 * screen with the saved list under [KEY_REFRESH_LIST]; without a list the screen closes at once.
 */
class EditUserListActivity : BaseActivity() {

    private lateinit var binding: ActivityEditUserListBinding
    private val updateUserList: UpdateUserListUseCase by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val list = intent.getParcelableExtra<UserListsUi>(KEY_USER_LIST)
        if (list == null) {
            finish()
            return
        }
        binding = ActivityEditUserListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Only on a fresh start: after recreation the inputs restore their own text, and the
        // list's old values must not overwrite it.
        if (savedInstanceState == null) {
            binding.nameInput.setText(list.name)
            binding.descriptionInput.setText(list.description)
            binding.privateCheck.isChecked = list.isPrivate
        }
        binding.saveButton.setOnClickListener { save(list) }
    }

    private fun save(list: UserListsUi) {
        val name = binding.nameInput.text.toString().trim()
        // A name that is blank after trimming makes the tap do nothing, with no message.
        if (name.isEmpty()) return
        val description = binding.descriptionInput.text.toString().trim()
        val private = binding.privateCheck.isChecked
        // Disabled so a second tap can't start a second update while this one runs; only the error
        // path turns it back on.
        binding.saveButton.isEnabled = false
        lifecycleScope.launch {
            // The cover index is sent unchanged, since this screen edits only the name,
            // description and privacy.
            updateUserList(list.id, name, description, list.selectedCoverIndex, private)
                .catch {
                    binding.saveButton.isEnabled = true
                    showErrorMessage(it.message)
                }
                .collect {
                    // The first value the update emits closes the screen; the result is built from
                    // the local inputs, not from anything the server returned.
                    val saved = list.copy(name = name, description = description, isPrivate = private)
                    setResult(RESULT_OK, Intent().putExtra(KEY_REFRESH_LIST, saved))
                    finish()
                }
        }
    }

    companion object {
        private const val KEY_USER_LIST = "key_arg_user_list"
        const val KEY_REFRESH_LIST = "key_arg_refresh_list"

        fun createIntent(context: Context, userList: UserListsUi?): Intent =
            Intent(context, EditUserListActivity::class.java).putExtra(KEY_USER_LIST, userList)
    }
}
