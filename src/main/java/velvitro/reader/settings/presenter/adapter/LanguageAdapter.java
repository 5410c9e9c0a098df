/*
 * Lists the app's languages from two string arrays paired by index (codes and display names) and
 * checks the row whose code matches the stored language code. A tap on a row goes to choose.
 * choose stores the new code, redraws the checks and recreates the host, or the fragment's
 * activity, so the screens load again in that language. The stored code in AppPreferences is the
 * only state, and the adapter reads it again on each bind.
 */
package velvitro.reader.settings.presenter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPreferences;
import es.velvitro.odiloapp.R;
import velvitro.reader.main.view.MainHost;

/**
 * The app's languages, the one in use checked. Choosing another stores it and builds the host
 * again, so the screens take it up.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {

    private final Fragment fragment;
    private final MainHost host;
    private final String[] codes;
    private final String[] names;

    public LanguageAdapter(Fragment fragment, MainHost host) {
        this.fragment = fragment;
        this.host = host;
        codes = fragment.getResources().getStringArray(R.array.language_codes);
        names = fragment.getResources().getStringArray(R.array.language_names);
    }

    @NonNull
    @Override
    public LanguageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LanguageHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageHolder holder, int position) {
        holder.text.setText(names[position]);
        holder.text.setChecked(codes[position].equals(AppPreferences.getInstance().getLanguageCode()));
        // The position is read when the row is clicked, not when it was bound, so the chosen code
        // matches the row as it stands at that moment.
        holder.itemView.setOnClickListener(v -> choose(codes[holder.getBindingAdapterPosition()]));
    }

    @Override
    public int getItemCount() {
        // Only indexes present in both arrays become rows: with 5 codes and 4 names, 4 rows show
        // and the fifth code is never offered.
        return Math.min(codes.length, names.length);
    }

    private void choose(String code) {
        AppPreferences preferences = AppPreferences.getInstance();
        // Choosing the language already in use stores nothing and recreates nothing.
        if (code.equals(preferences.getLanguageCode())) return;
        preferences.setLanguageCode(code);
        notifyDataSetChanged();
        if (host != null) host.recreate();
        else if (fragment.getActivity() != null) fragment.getActivity().recreate();
    }

    static class LanguageHolder extends RecyclerView.ViewHolder {

        final CheckedTextView text;

        LanguageHolder(View itemView) {
            super(itemView);
            // The root of the single-choice list item layout is a CheckedTextView, so the whole
            // row serves as the text.
            text = (CheckedTextView) itemView;
        }
    }
}
