/*
 * Keeps one Glide RequestManager, created from the application Context on the first getInstance
 * call, and loads URLs into ImageViews through it. Because the manager follows the application's
 * lifecycle, its loads are not paused or cleared along with an activity or fragment. loadImage
 * uses the placeholder as both the loading and the error drawable, with an optional circle crop.
 * loadThumbnail adds a quarter-size request of the same URL, shown until the full image arrives.
 */
package velvitro.reader.utils.glide;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import velvitro.reader.base.view.App;

/**
 * Loads remote images (covers, pictures) into views through one Glide request manager of the
 * application Context.
 */
public final class GlideHelper {

    // A thumbnail is loaded at this fraction of the view's full size.
    private static final float THUMBNAIL_SIZE = 0.25f;

    private static GlideHelper instance;

    private final RequestManager requestManager;

    private GlideHelper() {
        requestManager = Glide.with(App.getContext());
    }

    public static synchronized GlideHelper getInstance() {
        // Synchronized, so concurrent first calls build a single manager.
        if (instance == null) instance = new GlideHelper();
        return instance;
    }

    /** The one request manager, for loads into other targets. */
    public RequestManager getRequestManager() {
        return requestManager;
    }

    /**
     * Loads the url into the view, showing the placeholder while it loads and when it fails or the
     * url is null; circle crops the image to a circle.
     */
    public void loadImage(String url, ImageView view, int placeholder, boolean circle) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(placeholder);
        if (circle) options = options.circleCrop();
        requestManager.load(url).apply(options).into(view);
    }

    /** Loads a small version of the url first and then the full image, over the placeholder. */
    public void loadThumbnail(String url, ImageView view, int placeholder) {
        RequestBuilder<android.graphics.drawable.Drawable> request = requestManager.load(url)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder));
        // The thumbnail loads at THUMBNAIL_SIZE of the target size: for a 400×600 px view, 100×150
        // px.
        request.thumbnail(requestManager.load(url).sizeMultiplier(THUMBNAIL_SIZE)).into(view);
    }
}
