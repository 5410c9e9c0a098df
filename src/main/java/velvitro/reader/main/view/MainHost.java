package velvitro.reader.main.view;

/**
 * The main activity as its pages see it: its toolbar, and starting it again (after a language
 * change).
 */
public interface MainHost {

    /** Shows the title in the toolbar, with the back arrow when showBack is true. */
    void setToolbarTitle(String title, boolean showBack);

    /** Builds the activity again, with the current configuration. */
    void recreate();
}
