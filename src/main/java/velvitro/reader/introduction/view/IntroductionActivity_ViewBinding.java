/*
 * Binds IntroductionActivity's header, description, image and link button fields, and routes
 * clicks on the link and close buttons to its onClick; unbind clears them. The close button has no
 * field, only a listener, so its view is kept solely for unbind to detach. unbind nulls the target
 * first, so a second call throws IllegalStateException.
 */
package velvitro.reader.introduction.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.velvitro.odiloapp.R;

public class IntroductionActivity_ViewBinding implements Unbinder {
  private IntroductionActivity target;

  private View linkButtonClickView;
  private View closeButtonClickView;

  public IntroductionActivity_ViewBinding(IntroductionActivity target, View source) {
    this.target = target;

    target.txtHeader = Utils.findRequiredViewAsType(source, R.id.header, "field 'txtHeader'", TextView.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txtDescription, "field 'txtDescription'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", AppCompatImageView.class);
    // The link button is both a field and a click source, so it is found once, then cast and given
    // a listener.
    View linkButton = Utils.findRequiredView(source, R.id.link_button, "field 'linkButton' and method 'onClick'");
    target.linkButton = Utils.castView(linkButton, R.id.link_button, "field 'linkButton'", AppCompatButton.class);
    linkButtonClickView = linkButton;
    linkButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The close button is looked up only for its click method, so it is stored in no activity
    // field.
    closeButtonClickView = Utils.findRequiredView(source, R.id.close_button, "method 'onClick'");
    closeButtonClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroductionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtHeader = null;
    target.txtDescription = null;
    target.image = null;
    target.linkButton = null;

    // Both listeners are removed so the button views stop referring to the activity after
    // unbinding.
    linkButtonClickView.setOnClickListener(null);
    linkButtonClickView = null;
    closeButtonClickView.setOnClickListener(null);
    closeButtonClickView = null;
  }
}
