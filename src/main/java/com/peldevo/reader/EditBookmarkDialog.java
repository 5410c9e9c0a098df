/*
 * Lets the user edit the note on one bookmark or highlight row, shown as a dialog fragment. The
 * host activity supplies a loader ID. On attach, the fragment restarts a CursorLoader that queries
 * the bookmarks content provider for the row whose _id was passed in. onLoadFinished copies that
 * row into member fields and fills the views. Save hands the fields back through the host's
 * EditBookmarkDialogListener when the note text differs from the loaded note, or when no note has
 * loaded. A cached waiting flag disables the note field and save button, and the fragment is
 * retained across activity recreation.
 */
package com.peldevo.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldevo.cloud.VectorClock;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import org.json.JSONException;

/**
 * The host activity must be a FragmentActivity that implements EditBookmarkDialogListener, because
 * onAttach and the save handler cast to both types.
 */
public class EditBookmarkDialog extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    public static final String ANNOTATION_ID = "annotationID";
    public static final String BOOKMARK_TYPE = "bookmarkType";

    private static final String TAG = "DL Reader [EditBookmarkDialog]";


    // Member variables
    private TextView m_TextViewHighlightContent;
    private EditText m_EditTextNoteContent;
    /**
     * Row _id of the annotation, bound as the only selection argument of the cursor query.
     */
    private int m_annotationID;
    /**
     * Supplied by the host and compared in every loader callback, so callbacks for any other
     * loader are only logged.
     */
    private int m_cursorLoaderID;
    private String m_bookID;
    private String m_highlightContent;
    /**
     * Note as last read from the provider, or null until a row has loaded. Save compares the
     * edited text against it.
     */
    private String m_noteContent;
    /**
     * The values "bookmark" and "highlight" choose the title and layout in onCreateView. Any other
     * value gets neither.
     */
    private String m_bookmarkType;
    private String m_startLocation;
    private String m_endLocation;
    /**
     * Parsed from the row's vclock JSON and passed back unchanged to the listener on save.
     */
    private VectorClock m_vclock;

    /**
     * Kept so onResume can reapply the state once a view exists.
     */
    private boolean m_waitingModeIsEnabled = false;

    public EditBookmarkDialog() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * Arguments travel in the Bundle rather than the constructor, so the framework can rebuild the
     * fragment with its empty constructor and still find them.
     */
    public static EditBookmarkDialog newInstance(int annotationID, String bookmarkType) {
        Bundle args = new Bundle();
        args.putInt(ANNOTATION_ID, annotationID);
        args.putString(BOOKMARK_TYPE, bookmarkType);

        EditBookmarkDialog frag = new EditBookmarkDialog();
        frag.setArguments(args);
        return frag;
    }

    public interface EditBookmarkDialogListener {
        @SuppressWarnings("UnusedParameters")
        void onFinishedEditBookmarkDialog(
                String bookID,
                String bookmarkType,
                String bookmarkContent,
                String bookmarkNote,
                String startLocation,
                String endLocation,
                VectorClock vclock );

        /**
         * Read once in onAttach to name the loader this dialog owns.
         */
        @SuppressWarnings("UnusedParameters")
        int getEditBookmarkDialogLoaderID();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded row fields and the waiting flag when the
        // activity is recreated. onDestroyView clears the dismiss message for the same reason.
        setRetainInstance(true);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editbookmark, container, false);
        m_TextViewHighlightContent = (TextView) view.findViewById(R.id.lbl_highlighted_text);
        m_EditTextNoteContent = (EditText) view.findViewById(R.id.txt_highlight_note_text);
        // m_bookmarkType is already set here, because onAttach runs before onCreateView.
        if (m_bookmarkType.equals("bookmark")) {
            getDialog().setTitle(getString(R.string.edit_bookmark));
            m_TextViewHighlightContent.setVisibility(View.GONE);

            // set weights for note content control and button container to
            // 0.7 and 0.3 respectively
            View layout_note_content = view.findViewById(R.id.note_container);
            LinearLayout.LayoutParams oldParams;
            LinearLayout.LayoutParams newParams;
            oldParams = (LinearLayout.LayoutParams) layout_note_content.getLayoutParams();
            // A plain bookmark hides the highlighted text, so the note area takes weight 0.7 and
            // the buttons 0.3. Width, height and the four margins are copied from the old params.
            newParams = new LinearLayout.LayoutParams(oldParams.width, oldParams.height, 0.7f);
            newParams.leftMargin = oldParams.leftMargin;
            newParams.rightMargin = oldParams.rightMargin;
            newParams.topMargin = oldParams.topMargin;
            newParams.bottomMargin = oldParams.bottomMargin;
            layout_note_content.setLayoutParams(newParams);

            LinearLayout button_container = (LinearLayout)view.findViewById(R.id.button_container);
            oldParams = (LinearLayout.LayoutParams)button_container.getLayoutParams();
            newParams = new LinearLayout.LayoutParams(oldParams.width, oldParams.height, 0.3f);
            newParams.leftMargin = oldParams.leftMargin;
            newParams.rightMargin = oldParams.rightMargin;
            newParams.topMargin = oldParams.topMargin;
            newParams.bottomMargin = oldParams.bottomMargin;
            button_container.setLayoutParams(newParams);
        }
        else if (m_bookmarkType.equals("highlight")) {
            getDialog().setTitle(getString(R.string.edit_highlight));
            // Lets a long highlight scroll inside its TextView instead of stretching the dialog.
            m_TextViewHighlightContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        m_EditTextNoteContent.setHint(getString(R.string.note));
        m_EditTextNoteContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        m_EditTextNoteContent.requestFocus();
        // STATE_VISIBLE opens the keyboard with the dialog. ADJUST_RESIZE shrinks the window so
        // the note field and buttons are not covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button saveButton = (Button) view.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return input text back to activity through the implemented listener
                EditBookmarkDialogListener listener = (EditBookmarkDialogListener) getActivity();
                // Example: loaded note "abc" and unchanged text "abc" means no callback, and the
                // dialog just closes. If no row has loaded yet, m_noteContent is null, so the
                // callback fires with whatever fields are still null.
                if (m_noteContent == null ||
                    !m_noteContent.equals(m_EditTextNoteContent.getText().toString())) {
                    listener.onFinishedEditBookmarkDialog(
                        m_bookID,
                        m_bookmarkType,
                        m_highlightContent,
                        m_EditTextNoteContent.getText().toString(),
                        m_startLocation,
                        m_endLocation,
                        m_vclock);
                }
                // Close the dialog and return back to the parent activity
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setWaitingModeEnabled may have been called while there was no view; this applies the
        // cached flag now that one exists.
        setWaitingModeEnabled(m_waitingModeIsEnabled);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments are read here rather than in onCreate because onAttach is the earliest
        // callback, and the loader must be registered before the view is built.
        m_annotationID = getArguments().getInt(ANNOTATION_ID);
        m_bookmarkType = getArguments().getString(BOOKMARK_TYPE);
        m_cursorLoaderID = ((EditBookmarkDialogListener)activity).getEditBookmarkDialogLoaderID();
        LoaderManager lm = ((FragmentActivity)activity).getSupportLoaderManager();
        // restartLoader discards any earlier loader with this ID and runs a fresh query, including
        // when a retained instance is attached to a new activity.
        lm.restartLoader(m_cursorLoaderID,null,this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoaderManager lm = getActivity().getSupportLoaderManager();
        // Releases the loader registered in onAttach so no further results reach a destroyed
        // fragment.
        lm.destroyLoader(m_cursorLoaderID);
    }

    // Clear the dismiss message of a retained dialog before its view is destroyed.
    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
        {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Use to disable/enable UI elements while waiting.
     *
     * @param mode True if the fragment should enter a waiting mode,
     *             where the note text edit control and the save button
     *             are disabled. False otherwise.
     */
    @SuppressLint("DefaultLocale")
    public void setWaitingModeEnabled(boolean mode)
    {
        // Example: a call with true before onCreateView only stores the flag. onResume later finds
        // the view, disables the field and button, and shows the progress bar.
        m_waitingModeIsEnabled = mode;  // Cache this locally in case of being called before view is ready.

        final View v = getView();
        if (v != null)
        {
            RMLog.d(TAG, String.format("Updating views for wait mode [%s].",mode ? "enabled" : "disabled"));
            // Each view is null-checked, so a layout lacking the button or progress bar is skipped
            // silently.
            final Button saveButton = (Button) v.findViewById(R.id.save_btn);
            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_highlight_note_text);

            if (mode)
            {
                if (m_EditTextNoteContent != null)
                    m_EditTextNoteContent.setEnabled(false);

                if (saveButton != null)
                    saveButton.setEnabled(false);

                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                if (m_EditTextNoteContent != null)
                    m_EditTextNoteContent.setEnabled(true);

                if (saveButton != null)
                    saveButton.setEnabled(true);

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> l = null;
        final Context context = getActivity();
        // Only the host's ID produces a loader. Any other ID is logged and gets null.
        if (id == m_cursorLoaderID)
        {
            final String[] projection = new String[] {
                    "book_id",
                    "bookmark_type",
                    "content",
                    "note",
                    "start_location",
                    "end_location",
                    "vclock",
                    "cloud_deletion_is_pending"
            };

            // Builds "_id=?" so the annotation ID is bound as an argument rather than pasted into
            // the SQL.
            final String selection = String.format("%s=?", "_id");
            final String[] selectionArgs = new String[] {
                String.valueOf(m_annotationID)
            };

            l = new CursorLoader(
                    context,
                    DLReaderDataCommon.Bookmarks.getContentURI(context),
                    projection,
                    selection,
                    selectionArgs,
                    null
            );
        }
        else
            RMLog.w(TAG, String.format("Unexpected CursorLoader ID: <%d>", id));

        return l;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        final int id = loader.getId();
        if (id == m_cursorLoaderID)
        {
            // An empty cursor means the row no longer exists, so the dialog closes without saving.
            if (data.moveToFirst())
            {
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(data,values);
                // A row already marked for cloud deletion is treated as gone and closes the dialog
                // as well.
                final boolean isDeleted = values.getAsBoolean("cloud_deletion_is_pending");
                if (!isDeleted)
                {
                    m_bookID = values.getAsString("book_id");
                    m_highlightContent = values.getAsString("content");
                    // Example: on first load previousNote is "" and the empty field matches, so
                    // the loaded note "hi" is shown. If the user then types "hi there" and the
                    // loader delivers "hi" again, previousNote "hi" no longer matches the field,
                    // so the typed text is kept.
                    final String previousNote = (m_noteContent == null) ? "" : m_noteContent;
                    m_noteContent = values.getAsString("note");
                    m_startLocation = values.getAsString("start_location");
                    m_endLocation = values.getAsString("end_location");
                    try
                    {
                        final String vclockJSONString = values.getAsString("vclock");
                        m_vclock = VectorClock.fromJSON(vclockJSONString);

                    }
                    catch (JSONException e)
                    {
                        RMLog.w(TAG, String.format("Error getting Vector Clock for Bookmarks row %s.", m_annotationID));
                        // An unparsable clock falls back to a new VectorClock, so save still
                        // passes a non-null clock.
                        m_vclock = new VectorClock();
                    }

                    if (m_bookmarkType.equals("highlight"))
                        m_TextViewHighlightContent.setText(m_highlightContent);
                    // An empty or null note leaves the hint visible. Otherwise the cursor goes to
                    // the end of the text. A note the user has already edited is kept as typed.
                    if (!TextUtils.isEmpty(m_noteContent)
                            && previousNote.equals(m_EditTextNoteContent.getText().toString()))
                    {
                        m_EditTextNoteContent.setText(m_noteContent);
                        m_EditTextNoteContent.setSelection(m_EditTextNoteContent.getText().length());
                    }
                }
                else
                    dismissAllowingStateLoss();
            }
            else
                dismissAllowingStateLoss();
        }
        else
            RMLog.w(TAG, String.format("Unexpected CursorLoader ID: <%d>", id));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No cursor is kept in a field, so a reset only needs the ID check.
        final int id = loader.getId();
        if (id != m_cursorLoaderID)
            RMLog.w(TAG, String.format("Unexpected CursorLoader ID: <%d>", id));
    }

}
