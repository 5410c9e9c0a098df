/*
 * Wires a DrawerLayout's list to the app's main screens. create() fills the list from the menu
 * strings, and a tap closes the drawer and then routes by position, either to a web store page
 * whose URL comes from Preferences or to a native activity. create() must run before the list can
 * be tapped, because it sets menuOptions, which selectItem uses for page titles. hideDrawer and
 * showDrawer switch the lock mode, and the logo handler respects it.
 */
package es.velvitro.odiloapp.uicomponents;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldevo.reader.AboutActivity;
import com.peldevo.reader.AccountActivity;
import com.peldevo.reader.LibraryActivity;
import com.peldevo.reader.WebStoreActivity;

import es.velvitro.odiloapp.R;
import es.velvitro.odiloapp.preferences.Preferences;

/**
 * The navigation drawer shared by the screens: the entries of R.array.main_menu_options
 * (catalogue, loans, holds, library, account, about). The logo in the title bar opens and closes it.
 */
public class Drawer {

    /**
     * These are positions in R.array.main_menu_options and must follow the order of that array, or
     * a tap opens the wrong screen with the wrong title.
     */
    private static final int CATALOGUE = 0;
    private static final int LOANS = 1;
    private static final int HOLDS = 2;
    private static final int LIBRARY = 3;
    private static final int ACCOUNT = 4;
    private static final int ABOUT = 5;

    private Activity activity;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ImageView logo;
    private String[] menuOptions;

    /**
     * The constructor only stores the views; no listener exists until create() runs.
     */
    public Drawer(Activity activity, DrawerLayout drawerLayout, ListView drawerList, ImageView logo) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerList = drawerList;
        this.logo = logo;
    }

    public void create() {
        menuOptions = activity.getResources().getStringArray(R.array.main_menu_options);
        drawerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, menuOptions));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                selectItem(position);
            }
        });

        // The logo toggles the drawer, unless the screen has locked it (hideDrawer).
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawer(drawerList);
                } else if (drawerLayout.getDrawerLockMode(drawerList) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    drawerLayout.openDrawer(drawerList);
                }
            }
        });
    }

    /** Makes the drawer available again after hideDrawer(). */
    public void showDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** Closes the drawer and keeps it closed until showDrawer(). */
    public void hideDrawer() {
        drawerLayout.closeDrawer(drawerList);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** Shows a page of the library's web store. */
    public void openPage(String url, String title) {
        Intent intent = new Intent(activity, WebStoreActivity.class);
        intent.putExtra(WebStoreActivity.STORE_URL, url);
        intent.putExtra(WebStoreActivity.TITLE, title);
        // IS_EXTERNAL is false for every page opened from here.
        intent.putExtra(WebStoreActivity.IS_EXTERNAL, false);
        // An open web store gets the page through onNewIntent instead of a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With CLEAR_TOP, any screens above an existing web store in the task are finished before
        // it receives the intent.
        activity.startActivity(intent);
    }

    private void selectItem(int position) {
        // A new Preferences is built on each tap, so the URLs are read as they stand at that
        // moment.
        Preferences preferences = new Preferences(activity);
        // Positions past ABOUT match no case and do nothing. For the web pages, the tapped entry's
        // text becomes the page title.
        switch (position) {
            case CATALOGUE:
                openPage(preferences.getCatalogUrl(), menuOptions[position]);
                break;
            case LOANS:
                openPage(preferences.getLoansUrl(), menuOptions[position]);
                break;
            case HOLDS:
                openPage(preferences.getHoldsUrl(), menuOptions[position]);
                break;
            case LIBRARY:
                activity.startActivity(new Intent(activity, LibraryActivity.class));
                break;
            case ACCOUNT:
                activity.startActivity(new Intent(activity, AccountActivity.class));
                break;
            case ABOUT:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
        }
    }
}
