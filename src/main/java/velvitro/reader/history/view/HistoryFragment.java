/*
 * Hosts the checkout-history list screen. onCreateView binds the views, builds a HistoryPresenter
 * from the host and this view, and attaches the presenter's adapter to a paging RecyclerView with
 * a line divider. The presenter then drives the screen through the HistoryView callbacks: loading
 * indicator, errors, the export dialog, and the choice between list and empty state. Page
 * visibility flows through setUserVisibleHint to presenter.onVisibilityChanged. onAttach must run
 * before onCreateView, because the presenter is built with the host captured there.
 */
package velvitro.reader.history.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import es.velvitro.odiloapp.R;

import java.util.List;

import velvitro.reader.history.presenter.HistoryPresenter;
import velvitro.reader.main.view.BaseMainFragment;
import velvitro.reader.main.view.MainHost;
import velvitro.reader.reader.annotations.view.AnnotationsExportFragment;
import velvitro.reader.utils.adapter.CustomLinearLayoutManager;
import velvitro.reader.utils.ScreenUtils;
import velvitro.reader.utils.widgets.recyclerview.ListItemAnimator;
import velvitro.reader.utils.widgets.recyclerview.PaginationRecyclerView;

public class HistoryFragment extends BaseMainFragment implements HistoryView,
        AnnotationsExportFragment.OnExportListener {

  @BindView(R.id.history_recycler_view)
  PaginationRecyclerView mHistoryRecyclerView;
  @BindView(R.id.history_empty)
  View mHistoryEmptyView;
  @BindString(R.string.STRING_HISTORY_LABEL_EMPTY)
  String mEmptyLabel;
  @BindView(R.id.loading_view)
  View mLoadingView;
  @BindView(R.id.text_empty_message)
  AppCompatTextView mAppCompatTextView;
  @BindString(R.string.HISTORY)
  String mTitle;

  private HistoryPresenter presenter;

  /**
   * Reset to true on every attach, so the first hidden result after attaching is ignored once.
   */
  private boolean firstLoad = true;

  private MainHost parentHost;

  public static HistoryFragment newInstance() {
    return new HistoryFragment();
  }

  @Override
  protected void onPageVisibilityChanged(boolean visible) {
    super.onPageVisibilityChanged(visible);
    // Routes page visibility into setUserVisibleHint, which forwards it to the presenter.
    setUserVisibleHint(visible);
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_history;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    ButterKnife.bind(this, view);

    setToolbarTitle(mTitle);

    // A new presenter is created each time the view is created, using the host stored in onAttach.
    presenter = new HistoryPresenter(parentHost, this);
    mHistoryRecyclerView.setLayoutManager(new CustomLinearLayoutManager(activity));
    mHistoryRecyclerView.setAdapter(presenter.getAdapter());
    mHistoryRecyclerView.setItemAnimator(new ListItemAnimator());
    DividerItemDecoration divider =
        new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
    divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.line_divider));
    mHistoryRecyclerView.addItemDecoration(divider);

    mAppCompatTextView.setText(mEmptyLabel);

    return view;
  }

  public void reloadHistory() {
    presenter.reloadHistory();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The hosting context must implement MainHost; otherwise this cast throws ClassCastException.
    parentHost = (MainHost) context;
    firstLoad = true;
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // presenter is assigned in onCreateView, so a call that comes before the view exists
    // dereferences null.
    presenter.onVisibilityChanged(isVisibleToUser);
  }

  @Override public void postUpdateVisibility(boolean isHidden) {
    // Posting to the recycler view runs the change on the UI thread after pending work in its
    // queue.
    mHistoryRecyclerView.post(() -> updateVisibility(isHidden));
  }

  private void updateVisibility(boolean isHidden) {
    // Trace after attach: a first call with isHidden true only clears firstLoad, so the loading
    // view stays up. The next call, hidden or not, switches between list and empty view and hides
    // loading. A first call with isHidden false shows the list straight away and leaves firstLoad
    // true.
    if (firstLoad && isHidden) {
      firstLoad = false;
    } else {
      mHistoryRecyclerView.setVisibility(isHidden ? View.GONE : View.VISIBLE);
      mHistoryEmptyView.setVisibility(isHidden ? View.VISIBLE : View.GONE);
      mLoadingView.setVisibility(View.GONE);
    }
  }

  @Override
  public void showExportDialog(List<String> patronHistoryIds) {
    FragmentManager fm = getChildFragmentManager();
    // Using the child fragment manager ties the dialog to this fragment. The class name tag
    // identifies the dialog instance.
    AnnotationsExportFragment export_fragment = AnnotationsExportFragment.newInstance();
    export_fragment.setExportData(patronHistoryIds, this);
    export_fragment.show(fm, AnnotationsExportFragment.class.getName());
  }

  @Override public void onResume() {
    super.onResume();
    // Any loading indicator still showing is cleared whenever the fragment resumes.
    runOnUiThread(this::hideLoading);
  }

  private void hideLoading() {
    mLoadingView.setVisibility(View.GONE);
  }

  private void showLoading() {
    mLoadingView.setVisibility(View.VISIBLE);
  }

  @Override public void showLoadingIndicator() {
    // Posted to the loading view so it runs on the UI thread even when the presenter calls from
    // elsewhere.
    mLoadingView.post(this::showLoading);
  }

  @Override public void showError(String error) {
    ScreenUtils.showToast(getHostContext(), error);
  }

  @Override
  public void showErrorDialog(String title, String error) {
    ScreenUtils.showAlert(activity, title, error);
  }
}
