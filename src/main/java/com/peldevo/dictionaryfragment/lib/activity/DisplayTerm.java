/*
 * Shows one dictionary Term as a fragment. newInstance stores the Term as a Parcelable in the
 * argument Bundle, and onCreate reads it back into the term field. onCreateView then fills the
 * inflated layout with the headword, alternate spelling, part of speech, pronunciations and one
 * table row per definition. The host activity must implement OnFragmentInteractionListener;
 * onAttach stores it in mListener and onDetach clears it.
 */
package com.peldevo.dictionaryfragment.lib.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldevo.dictionaryfragment.lib.Definition;
import com.peldevo.dictionaryfragment.lib.R;
import com.peldevo.dictionaryfragment.lib.Term;

import java.util.List;

public class DisplayTerm extends Fragment {

    /**
     * Bundle key shared by newInstance and onCreate. Both must use the same string, or the Term is
     * not found when the fragment is rebuilt from its arguments.
     */
    private static final String TERM = "TERM";

    /**
     * Stays null when no arguments were set, and then onCreateView returns the inflated layout
     * without filling it.
     */
    private Term term = null;

    private OnFragmentInteractionListener mListener;

    public static DisplayTerm newInstance(Term term) {

        DisplayTerm fragment = new DisplayTerm();
        Bundle args = new Bundle();
        args.putParcelable(TERM, term);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system re-creates fragments through this no-argument constructor, so data has to be
     * passed through newInstance's arguments rather than constructor parameters.
     */
    public DisplayTerm() {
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
        // The root of this layout is cast to LinearLayout. attachToRoot is false because the
        // fragment manager adds the returned view to container itself.
        LinearLayout fragment = (LinearLayout) inflater.inflate(R.layout.fragment_display_term, container, false);

        if (term != null) {
            TextView headword = (TextView) fragment.findViewById(R.id.headword);
            headword.setText(term.getEntry());

            TextView alternateSpelling = (TextView) fragment.findViewById(R.id.alternate_spelling);
            alternateSpelling.setText(term.getAlternateHeadword());

            TextView partOfSpeech = (TextView) fragment.findViewById(R.id.part_of_speech);
            partOfSpeech.setText(term.getPartOfSpeech());

            TextView pronunciation = (TextView) fragment.findViewById(R.id.pronunciation);
            List<String> pronunciationList = term.getPronunciation();
            if (pronunciationList != null) {
                // Each pronunciation is followed by a space, so ["a", "b"] yields "a b " with a
                // trailing space.
                for (String p : pronunciationList) {
                    pronunciation.append(p);
                    pronunciation.append(" ");
                }
            }

            TableLayout definitionTable = (TableLayout) fragment.findViewById(R.id.definition_table);
            Definition def = term.getDefinition();
            if (def != null) {
                // Each definition string becomes its own TableRow holding a single TextView, added
                // in list order.
                for (String d : def.getDefinitions()) {
                    TableRow row = new TableRow(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(d);
                    row.addView(textView);
                    definitionTable.addView(row);
                }
            }
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, at attach time, with a
            // ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
