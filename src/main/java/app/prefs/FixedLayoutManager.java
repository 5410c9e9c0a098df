package app.prefs;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The library's default item animator, configured once by this constructor: no change animations.
 */
public class FixedLayoutManager extends DefaultItemAnimator {

    public FixedLayoutManager() {
        super();
        setSupportsChangeAnimations(false);
    }

}
