/*
 * Gives the main screen's pages a common life cycle. onCreateView inflates the layout a subclass
 * names, and onViewCreated hands the saved state to restoreSelection. Both onResume and
 * onHiddenChanged go through onVisibilityChanged and onPageVisibilityChanged into onStartLoading
 * or onStopLoading, which subclasses override. The attached MainHost, when there is one, receives
 * the title, and openFragment swaps another fragment into the page's container on the back stack.
 */
package velvitro.reader.main.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import velvitro.reader.base.view.BaseFragment;

/**
 * The base of the main screen's pages: inflates the page's layout, follows its visibility (shown
 * or hidden by the host, resumed), which starts and stops its loading, and opens sections over it.
 */
public class BaseMainFragment extends BaseFragment {

    /** The main activity, when the host is one. */
    protected MainHost toolbarHost;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves this null, and setScreenTitle then falls back to the fragment's
        // own setToolbarTitle.
        if (context instanceof MainHost) toolbarHost = (MainHost) context;
    }

    /** The page's layout; none (0) gives no view. */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * Subclasses may override either method; onCreateView asks this one.
     */
    protected int getLayoutResId() {
        return getLayoutId();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layout = getLayoutResId();
        // Returning null means the fragment has no view. Android then skips onViewCreated, so
        // restoreSelection does not run either.
        return layout == 0 ? null : inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreSelection(savedInstanceState);
    }

    /** Restores what the page had selected before it was built again; none here. */
    public void restoreSelection(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page resumed while hidden stays stopped; it starts when onHiddenChanged shows it.
        if (!isHidden()) onVisibilityChanged(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Together with onResume, this can start loading more than once, so onStartLoading
        // overrides must tolerate repeated calls.
        onVisibilityChanged(!hidden);
    }

    /** The host showed (or hid) the page. */
    protected void onVisibilityChanged(boolean visible) {
        // Overrides must call super, or the page no longer starts and stops its loading.
        onPageVisibilityChanged(visible);
    }

    /** The page came into (or went out of) view: it starts (or stops) loading its content. */
    protected void onPageVisibilityChanged(boolean visible) {
        if (visible) onStartLoading();
        else onStopLoading();
    }

    protected void onStartLoading() {
    }

    protected void onStopLoading() {
    }

    /** Shows the page's item that stands first when the page is on top (top) or behind others. */
    public void showDefaultItem(boolean top) {
    }

    /** The page's title, in the host's toolbar. */
    protected void setScreenTitle(String title) {
        // The title goes up without a back arrow.
        if (toolbarHost != null) toolbarHost.setToolbarTitle(title, false);
        else setToolbarTitle(title);
    }

    /** Opens the fragment over this page, in the page's place; back returns to the page. */
    protected void openFragment(Fragment fragment, String tag) {
        View view = getView();
        // Before the view exists, after it is gone, or with no ViewGroup parent, the call does
        // nothing.
        if (view == null || !(view.getParent() instanceof ViewGroup)) return;
        // The container is found through the view's parent id, and the same tag names both the
        // fragment and its back stack entry.
        getParentFragmentManager().beginTransaction()
                .replace(((ViewGroup) view.getParent()).getId(), fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
