/*
 * Connects SettingsFragment to its inflated layout. The constructor looks up each row by id and
 * stores the three rows the fragment keeps as fields, plus the about text view. It gives eight
 * rows a debouncing click listener that calls the fragment's onClick, then loads the fragment's
 * resource strings. Every clicked row is also kept in a field here so that unbind can remove its
 * listener. unbind clears the fragment's view fields and listeners and may run only once, a second
 * call throws, and the resource strings stay set on the fragment.
 */
package velvitro.reader.settings.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.velvitro.odiloapp.R;

import velvitro.reader.utils.widgets.ItemRowWithIcon;

public class SettingsFragment_ViewBinding implements Unbinder {
    /**
     * Fragment being bound. It becomes null after unbind, which is how a repeated unbind is
     * detected.
     */
    private SettingsFragment target;

    /**
     * Clicked rows held only so that unbind can detach their listeners and drop the references.
     */
    private View viewItemRowRecommend;
    private View viewItemRowBookshelves;
    private View viewItemRowScreen;
    private View viewItemRecommendation;
    private View viewItemRowLanguage;
    private View viewItemRowHold;
    private View viewItemRowInfo;
    private View viewItemReminder;

    @UiThread
    public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with the field and method names in the message when the id is
        // absent, so a layout without this row breaks at bind time rather than later.
        view = Utils.findRequiredView(source, R.id.item_row_recommend, "field 'recommendApp' and method 'onClick'");
        // castView checks that the row is an ItemRowWithIcon before assigning it to the fragment.
        target.recommendApp = Utils.castView(view, R.id.item_row_recommend, "field 'recommendApp'", ItemRowWithIcon.class);
        viewItemRowRecommend = view;
        // The debouncing listener ignores further clicks until the current one has been handled,
        // so a quick double tap opens a section once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.item_row_bookshelves, "field 'itemRowBookshelves' and method 'onClick'");
        target.itemRowBookshelves = Utils.castView(view, R.id.item_row_bookshelves, "field 'itemRowBookshelves'", ItemRowWithIcon.class);
        viewItemRowBookshelves = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.item_recommendation, "field 'recommendations' and method 'onClick'");
        target.recommendations = Utils.castView(view, R.id.item_recommendation, "field 'recommendations'", ItemRowWithIcon.class);
        viewItemRecommendation = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        // The about text is bound as a field only and gets no click listener.
        target.textInfoAbout = Utils.findRequiredViewAsType(source, R.id.info_about, "field 'textInfoAbout'", AppCompatTextView.class);
        // These rows have no field in the fragment, so only the click listener is attached.
        view = Utils.findRequiredView(source, R.id.item_row_screen, "method 'onClick'");
        viewItemRowScreen = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.item_row_hold, "method 'onClick'");
        viewItemRowHold = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.item_row_language, "method 'onClick'");
        viewItemRowLanguage = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.item_row_info, "method 'onClick'");
        viewItemRowInfo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.item_reminder, "method 'onClick'");
        viewItemReminder = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });

        // Strings come from the source view's context, so they follow that context's
        // configuration, such as its locale.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.limitSizeLabel = res.getString(R.string.STRING_SETTINGS_SELECT_SIZE_DOWNLOAD_LABEL);
        target.mTitleApp = res.getString(R.string.SETTINGS);
        target.strVelvitroVersionYear = res.getString(R.string.STRING_ABOUT_LABEL_VELVITRO_VERSION_YEAR);
        target.strVelvitroVersion = res.getString(R.string.STRING_ABOUT_LABEL_VELVITRO_VERSION);
        target.strYear = res.getString(R.string.YEAR);
        target.strVelvitroRights = res.getString(R.string.STRING_ABOUT_LABEL_VELVITRO_ALL_RIGHTS);
        target.strVelvitroTechnology = res.getString(R.string.STRING_ABOUT_LABEL_VELVITRO_TECHNOLOGY);
    }

    @Override
    public void unbind() {
        SettingsFragment target = this.target;
        // Throws when called twice, since the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recommendApp = null;
        target.itemRowBookshelves = null;
        target.recommendations = null;
        target.textInfoAbout = null;

        // Listeners are removed before the references are dropped, so the rows no longer call into
        // the unbound fragment.
        viewItemRowRecommend.setOnClickListener(null);
        viewItemRowRecommend = null;
        viewItemRowBookshelves.setOnClickListener(null);
        viewItemRowBookshelves = null;
        viewItemRowScreen.setOnClickListener(null);
        viewItemRowScreen = null;
        viewItemRecommendation.setOnClickListener(null);
        viewItemRecommendation = null;
        viewItemRowLanguage.setOnClickListener(null);
        viewItemRowLanguage = null;
        viewItemRowHold.setOnClickListener(null);
        viewItemRowHold = null;
        viewItemRowInfo.setOnClickListener(null);
        viewItemRowInfo = null;
        viewItemReminder.setOnClickListener(null);
        viewItemReminder = null;
    }
}
