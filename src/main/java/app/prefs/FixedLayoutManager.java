package app.prefs;

import androidx.recyclerview.widget.g_2;

/**
 * A layout manager from the library base class that this constructor configures once.
 */
public class FixedLayoutManager extends g_2 {

    public FixedLayoutManager() {
        super();
        U(false);
    }

}
