/*
 * Shows one dictionary Term in a dialog sized to part of the screen. newInstance passes the Term
 * through the argument Bundle, onCreate restores it, onCreateView builds the content, and onStart
 * resizes the dialog window once it exists. Unlike DisplayTerm, it hides the alternate spelling
 * when that is empty, numbers each definition, strips line breaks and asks nothing of the host
 * activity.
 */
package com.peldevo.dictionaryfragment.lib.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldevo.dictionaryfragment.lib.Definition;
import com.peldevo.dictionaryfragment.lib.Term;

import es.velvitro.odiloapp.R;

import java.util.List;

public class ReaderDisplayTerm extends DialogFragment {

    private static final String TERM = "TERM";

    /**
     * Null when no arguments were supplied; in that case only the inflated layout is shown.
     */
    private Term term = null;

    public static ReaderDisplayTerm newInstance(Term term) {

        ReaderDisplayTerm fragment = new ReaderDisplayTerm();
        Bundle args = new Bundle();
        args.putParcelable(TERM, term);
        fragment.setArguments(args);
        return fragment;
    }

    public ReaderDisplayTerm() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            term = args.getParcelable(TERM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features have to be requested before content is added to the window, so the
        // no-title request comes first. getDialog() is dereferenced here, so this method expects
        // the fragment to be shown as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The root of this layout is cast to ScrollView.
        ScrollView fragment = (ScrollView) inflater.inflate(R.layout.fragment_display_term, container, false);

        if (term != null) {
            TextView headword = (TextView) fragment.findViewById(R.id.headword);
            headword.setText(term.getEntry());

            String alternateSpellStr = term.getAlternateHeadword();
            // A null alternate headword and an empty one are both treated as missing.
            if (alternateSpellStr != null && alternateSpellStr.length() != 0) {
                TextView alternateSpelling = (TextView) fragment.findViewById(R.id.alternate_spelling);
                alternateSpelling.setText(term.getAlternateHeadword());
            } else {
                // The label and the value are removed from their parents rather than left blank,
                // so no empty alternate-spelling line appears in the dialog.
                TextView alternateSpellingLabel = (TextView) fragment.findViewById(R.id.alternate_spelling_label);
                TextView alternateSpelling = (TextView) fragment.findViewById(R.id.alternate_spelling);
                ((ViewGroup) alternateSpellingLabel.getParent()).removeView(alternateSpellingLabel);
                ((ViewGroup) alternateSpelling.getParent()).removeView(alternateSpelling);
            }

            TextView partOfSpeech = (TextView) fragment.findViewById(R.id.part_of_speech);
            partOfSpeech.setText(term.getPartOfSpeech());

            TextView pronunciation = (TextView) fragment.findViewById(R.id.pronunciation);
            List<String> pronunciationList = term.getPronunciation();
            if (pronunciationList != null) {
                for (String p : pronunciationList) {
                    pronunciation.append(p);
                    pronunciation.append(" ");
                }
            }

            TableLayout definitionTable = (TableLayout) fragment.findViewById(R.id.definition_table);
            Definition def = term.getDefinition();
            if (def != null) {
                // Display numbering starts at 1 and goes up by one for each definition.
                int i = 1;
                for (String d : def.getDefinitions()) {
                    // Create the table row
                    TableRow row = new TableRow(getActivity());

                    // 5dp is the amount of padding we want to add to the numeral and text
                    int desiredPaddingInDp = 5;
                    final float scale = getResources().getDisplayMetrics().density;
                    // Converts 5dp to pixels with rounding. At density 2.0 this is 5 × 2.0 + 0.5 =
                    // 10.5, truncated to 10. At density 1.5 it is 5 × 1.5 + 0.5 = 8.0, giving 8.
                    int desiredPaddingInPixels = (int) (desiredPaddingInDp * scale + 0.5f);

                    // Textview that holds the numeric index value
                    TextView counterTextView = new TextView(getActivity());
                    counterTextView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    // The bold serif number is right-aligned, so numbers of different widths line
                    // up against the definition column.
                    counterTextView.setGravity(Gravity.RIGHT);
                    counterTextView.setPadding(desiredPaddingInPixels, desiredPaddingInPixels, desiredPaddingInPixels, desiredPaddingInPixels);
                    counterTextView.setText(String.valueOf(i));

                    // Textview that holds the definition
                    TextView textView = new TextView(getActivity());
                    textView.setTypeface(Typeface.SERIF);
                    textView.setPadding(desiredPaddingInPixels, desiredPaddingInPixels, desiredPaddingInPixels, desiredPaddingInPixels);
                    // Weight 1.0 lets the definition column take the row's remaining width beside
                    // the number.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    textView.setLayoutParams(params);

                    // Strip newlines from the definition
                    d = d.replace("\n", "").replace("\r", "");
                    textView.setText(d);

                    // add view
                    row.addView(counterTextView);
                    row.addView(textView);
                    definitionTable.addView(row);
                    i++;
                }
            }
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Only calls super; unlike DisplayTerm, no listener is taken from the host activity.
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and then no sizing is
        // done.
        if (getDialog() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The window takes 80% of the screen width and 50% of its height. On a 1080×1920
            // screen that is 864×960 pixels; the int casts drop any fraction.
            int width = (int) (metrics.widthPixels * 0.8);
            int height = (int) (metrics.heightPixels * 0.5);
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
