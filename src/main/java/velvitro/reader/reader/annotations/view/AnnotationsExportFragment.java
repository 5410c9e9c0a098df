/*
 * setExportData gives the dialog its ids and listener before it is shown. onCreateDialog builds a
 * confirmation with a plural count, and the positive button runs export, which sends the ids as
 * plain text through a chooser. When the dialog is rebuilt, the ids come back from the saved
 * state, while the listener is found again on the parent fragment or the activity.
 */
package velvitro.reader.reader.annotations.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import es.velvitro.odiloapp.R;

/**
 * Asks to export the chosen history entries and, when confirmed, hands them as text to the app the
 * user picks (mail, files ...); a failure goes to the listener.
 */
public class AnnotationsExportFragment extends DialogFragment {

    /** Where a failed export is told. */
    public interface OnExportListener {
        void showErrorDialog(String title, String error);
    }

    private static final String KEY_IDS = "export_ids";

    /**
     * Starts empty, so a dialog shown without setExportData asks about 0 entries and exports empty
     * text.
     */
    private List<String> ids = new ArrayList<>();
    /**
     * Not saved with the state; onCreateDialog looks it up again when it is null.
     */
    private OnExportListener listener;

    public static AnnotationsExportFragment newInstance() {
        return new AnnotationsExportFragment();
    }

    public void setExportData(List<String> patronHistoryIds, OnExportListener listener) {
        // A copy, so later changes to the caller's list do not reach the dialog.
        this.ids = new ArrayList<>(patronHistoryIds);
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, setExportData has not run, so the saved ids replace the empty list.
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(KEY_IDS);
            if (saved != null) ids = saved;
        }
        // The parent fragment is preferred; the activity is asked only when the parent is not a
        // listener.
        if (listener == null && getParentFragment() instanceof OnExportListener) {
            listener = (OnExportListener) getParentFragment();
        } else if (listener == null && getActivity() instanceof OnExportListener) {
            listener = (OnExportListener) getActivity();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.EXPORT_HISTORY)
                .setMessage(getResources().getQuantityString(R.plurals.STRING_PLURAL_TITLE, ids.size(), ids.size()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.REUSABLE_KEY_EXPORT, (dialog, which) -> export())
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the Bundle stores only that list type.
        outState.putStringArrayList(KEY_IDS, new ArrayList<>(ids));
    }

    private void export() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EXPORT_HISTORY))
                .putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", ids));
        try {
            startActivity(Intent.createChooser(send, getString(R.string.EXPORT_HISTORY)));
        } catch (ActivityNotFoundException e) {
            if (listener != null) listener.showErrorDialog(getString(R.string.EXPORT_HISTORY), getString(R.string.EXPORT_HISTORY_NO_APP));
        }
    }
}
