/*
 * Keeps the host Context and activity only between onAttach and onDetach, and every helper checks
 * them so it does nothing once the fragment is detached. Titles go through setTitle, which stores
 * the text and shows it in the support action bar when the host is an AppCompatActivity, or as the
 * activity title otherwise.
 */
package velvitro.reader.base.view;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import es.velvitro.odiloapp.R;

/**
 * The base of the Java screens' fragments: the screen's title in the host's toolbar, with the host
 * activity and Context while attached. It is a plain Fragment, not the Kotlin screens' base
 * (common.BaseFragment), whose public loading and error members would meet the Java screens' own.
 */
public class BaseFragment extends Fragment {

    protected Context mContext;
    protected FragmentActivity activity;
    private String title;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // getActivity() is read after super.onAttach, when the host is already set.
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        activity = null;
    }

    /** The Context of the host while attached, else null. */
    protected Context getHostContext() {
        return mContext;
    }

    /** The title of the screen, as last set. */
    public String getTitle() {
        return title;
    }

    /** Keeps the title and shows it in the host's toolbar. */
    public void setTitle(String title) {
        this.title = title;
        ActionBar bar = actionBar();
        // When the fragment is detached, both branches are skipped and only the stored title
        // changes.
        if (bar != null) bar.setTitle(title);
        else if (activity != null) activity.setTitle(title);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Shows the title in the host's toolbar, with the back arrow when back is true. */
    protected void showTitle(String title, boolean back) {
        setTitle(title);
        ActionBar bar = actionBar();
        // The back arrow is set only when a support action bar exists; other hosts get the title
        // alone.
        if (bar != null) bar.setDisplayHomeAsUpEnabled(back);
    }

    private ActionBar actionBar() {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    protected void showNoConnectionError() {
        // When the fragment is detached, the toast is skipped, since there is no Context to show
        // it with.
        if (mContext != null) Toast.makeText(mContext, R.string.ERROR_NO_CONNECTION, Toast.LENGTH_LONG).show();
    }

    /** Runs the action on the UI thread while attached; after detaching it is dropped. */
    protected void runOnUiThread(Runnable action) {
        if (activity != null) activity.runOnUiThread(action);
    }
}
