/*
 * Copies the pager and tab layout from the inflated view into the fragment's fields, failing if
 * either is missing or of the wrong type, and resolves the title from resources. unbind clears the
 * two view fields and the target reference, so it can succeed only once.
 */
package velvitro.reader.statistics.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import es.velvitro.odiloapp.R;

public class StatisticsViewFragment_ViewBinding implements Unbinder {
  private StatisticsViewFragment target;

  public StatisticsViewFragment_ViewBinding(StatisticsViewFragment target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.statistics_pager, "field 'mViewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    // The title is a plain string, so unbind leaves it in place.
    target.mTitle = source.getContext().getResources().getString(R.string.STATISTICS);
  }

  @CallSuper
  @Override
  public void unbind() {
    StatisticsViewFragment target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.tabLayout = null;
  }
}
