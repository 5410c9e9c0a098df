package velvitro.reader.base.view;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import es.velvitro.odiloapp.R;

/**
 * The base of the Java screens' fragments: the app's screen base (title, toolbar, messages), with the
 * host activity and Context while attached.
 */
public class BaseFragment extends common.BaseFragment {

    protected Context mContext;
    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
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

    /** Shows the title in the host's toolbar, with the back arrow when back is true. */
    protected void showTitle(String title, boolean back) {
        setTitle(title);
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setTitle(title);
                bar.setDisplayHomeAsUpEnabled(back);
                return;
            }
        }
        if (activity != null) activity.setTitle(title);
    }

    protected void showNoConnectionError() {
        if (mContext != null) Toast.makeText(mContext, R.string.ERROR_NO_CONNECTION, Toast.LENGTH_LONG).show();
    }

    /** Runs the action on the UI thread while attached; after detaching it is dropped. */
    protected void runOnUiThread(Runnable action) {
        if (activity != null) activity.runOnUiThread(action);
    }
}
