package es.velvitro.odiloapp.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldevo.reader.AboutActivity;
import com.peldevo.reader.AccountActivity;
import com.peldevo.reader.LibraryActivity;
import com.peldevo.reader.WebStoreActivity;

import es.velvitro.odiloapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Activity activity;
    private DrawerLayout drawerLayout;
    private ListView list;
    private ImageView logo;
    private Drawer drawer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
                .putString("libraryUrl", "http://localhost:8765").commit();
        drawerLayout = new DrawerLayout(activity);
        list = new ListView(activity);
        drawerLayout.addView(list, new DrawerLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        logo = new ImageView(activity);
        drawer = new Drawer(activity, drawerLayout, list, logo);
        drawer.create();
    }

    private Intent click(int position) {
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuEntriesOpenTheirPageOrScreen() {
        String[] titles = activity.getResources().getStringArray(R.array.main_menu_options);
        String[] urls = {"http://localhost:8765/opac/?client=app#1", "http://localhost:8765/opac/?client=app#2",
                "http://localhost:8765/opac/?client=app#3"};
        for (int i = 0; i < 3; i++) {
            Intent intent = click(i);
            assertEquals(WebStoreActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra(WebStoreActivity.STORE_URL));
            assertEquals(titles[i], intent.getStringExtra(WebStoreActivity.TITLE));
            assertFalse(intent.getBooleanExtra(WebStoreActivity.IS_EXTERNAL, true));
        }
        assertEquals(LibraryActivity.class.getName(), click(3).getComponent().getClassName());
        assertEquals(AccountActivity.class.getName(), click(4).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click(5).getComponent().getClassName());
    }

    @Test
    public void logoTogglesTheDrawerOnlyWhileItIsNotHidden() {
        logo.performClick();
        assertTrue(drawerLayout.isDrawerOpen(list));
        logo.performClick();
        assertFalse(drawerLayout.isDrawerOpen(list));

        drawer.hideDrawer();
        logo.performClick();
        assertFalse(drawerLayout.isDrawerOpen(list));

        drawer.showDrawer();
        logo.performClick();
        assertTrue(drawerLayout.isDrawerOpen(list));
    }
}
