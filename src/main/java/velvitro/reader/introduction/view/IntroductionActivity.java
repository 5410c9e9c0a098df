/*
 * Shows an introduction screen whose header, description, image, link button and auto-close are
 * set by IntroductionPresenter through the IntroductionView callbacks. The presenter is created in
 * onCreate after the views are bound, and onPostCreate tells it the view is ready, so its setters
 * always find bound views. The close button finishes the activity. The link button opens linkUrl
 * through an external-link intent when it is valid, then finishes either way.
 */
package velvitro.reader.introduction.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import es.velvitro.odiloapp.R;

import velvitro.reader.base.view.BaseActivity;
import velvitro.reader.introduction.presenter.IntroductionPresenter;
import velvitro.reader.main.view.intents.ExternalLinkIntent;
import velvitro.reader.utils.ScreenUtils;

public class IntroductionActivity extends BaseActivity implements IntroductionView {

    @BindView(R.id.header)
    TextView txtHeader;
    @BindView(R.id.txtDescription)
    TextView txtDescription;
    @BindView(R.id.image)
    AppCompatImageView image;
    @BindView(R.id.link_button)
    AppCompatButton linkButton;

    private String linkUrl;

    private IntroductionPresenter presenter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction_layout);

        ButterKnife.bind(this);
        presenter = new IntroductionPresenter(this);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        presenter.onViewCreated();
    }

    @OnClick({R.id.close_button, R.id.link_button})
    public void onClick(View v) {
        // The same handler serves both buttons, so the choice is made by view id.
        switch (v.getId()) {
            case R.id.close_button:
                finish();
                break;
            case R.id.link_button:
                openLink();
                break;
        }
    }

    /**
     * Method that opens the link
     */
    private void openLink() {
        // A null URL is checked first so isValid never receives null. A null or invalid URL just
        // closes the screen.
        if (linkUrl != null && ScreenUtils.isValid(linkUrl)) {
            startActivity(new ExternalLinkIntent(linkUrl));
        }
        finish();
    }

    @Override public void setHeader(String headerText) {
        // A null or empty header hides the view. A null header is written as "" so the text is
        // never set to null.
        txtHeader.setVisibility(headerText != null && !headerText.isEmpty() ? View.VISIBLE : View.GONE);
        txtHeader.setText(headerText != null ? headerText : "");
    }

    @Override public void setDescription(String description) {
        txtDescription.setVisibility(description != null && !description.isEmpty() ? View.VISIBLE : View.GONE);
        txtDescription.setText(description != null ? description : "");
    }

    @Override public void loadImage(String url) {
        // When the URL is invalid nothing is requested, and the image view keeps its layout state.
        if (ScreenUtils.isValid(url)) {
            // The image is loaded with corners rounded to a 20-pixel radius.
            Glide.with(this).load(url)
                    .apply(new RequestOptions().transform(new RoundedCorners(20)))
                    .into(new CustomViewTarget<ImageView, Drawable>(image) {
                        // Left empty, so the drawable stays on screen when Glide clears the
                        // request.
                        @Override protected void onResourceCleared(Drawable placeholder) {
                        }

                        @Override public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Posted to the image view so the drawable is applied on the UI
                            // thread, and the view becomes visible only once the drawable is
                            // there.
                            image.post(() -> showImage(resource));
                        }

                        @Override public void onLoadFailed(Drawable errorDrawable) {
                            // A failed load removes any drawable and collapses the image.
                            image.post(this::clearImage);
                        }

                        private void showImage(Drawable drawable) {
                            image.setImageDrawable(drawable);
                            image.setVisibility(View.VISIBLE);
                        }

                        private void clearImage() {
                            image.setImageDrawable(null);
                            image.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override public void setLinkText(String linkText) {
        linkButton.setVisibility(linkText != null && !linkText.isEmpty() ? View.VISIBLE : View.GONE);
        linkButton.setText(linkText);
    }

    @Override public void setLinkUrl(String url) {
        linkUrl = url;
        // Both this method and setLinkText set the button's visibility, so whichever is called
        // last wins. For example, text "Open" followed by a null URL leaves the button hidden.
        linkButton.setVisibility(url != null && !url.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override public void autoClose(long seconds) {
        if (seconds > 0) {
            // Seconds become milliseconds, so 5 gives 5000 ms. The no-argument Handler posts to
            // the calling thread's looper. Zero or a negative value turns auto-close off.
            new Handler().postDelayed(this::finishActivity, seconds * 1000);
        }
    }

    private void finishActivity() {
        finish();
    }

}
