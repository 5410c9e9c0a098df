/*
 * Shows the About screen with a custom title bar, a navigation drawer and a contributions section
 * that each tap shows or hides. It also shows the app's version name, which it reads from the
 * package manager.
 */
package com.peldevo.reader;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.velvitro.odiloapp.uicomponents.Drawer;

/**
 * Activity that displays the "About" page.
 *
 */
public class AboutActivity extends Activity {

    private Drawer drawer;
    private TextView titlebar;
    private TextView additionalContributions;
    private TextView versionName;
    private LinearLayout additionalContributionsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView. Its layout is set with
        // setFeatureInt only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.library_titlebar);

        // Set up drawer
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_about);
        ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
        ImageView logo_drawer = (ImageView) findViewById(R.id.view_logo_image);

        // The drawer views are looked up after setContentView; before that, findViewById would
        // find nothing.
        drawer = new Drawer(AboutActivity.this,mDrawerLayout, mDrawerList, logo_drawer);
        drawer.create();

        // Set up the title
        titlebar = (TextView) findViewById(R.id.titlebar_text);
        titlebar.setText(getString(R.string.about));
        additionalContributionsLayout = (LinearLayout) findViewById(R.id.about_additional_contributions);
        additionalContributions = (TextView) findViewById(R.id.about_additional_contributions_button);

        additionalContributions.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Only GONE switches to VISIBLE; any other state, INVISIBLE included, switches to
                // GONE.
                if(additionalContributionsLayout.getVisibility() == View.GONE){
                    additionalContributionsLayout.setVisibility(View.VISIBLE);
                }else{
                    additionalContributionsLayout.setVisibility(View.GONE);
                }
            }

        });

        // Set the version name
        versionName = (TextView) findViewById(R.id.version_name);
        // Shows the version string resource, a space and the version name, or "unknow" when the
        // lookup fails.
        versionName.setText(getString(R.string.version) + " " +getAppVersion());


    }

    private String getAppVersion() {
        // Returned unchanged when the package lookup throws NameNotFoundException; the exception
        // is otherwise ignored.
        String appVersion = "unknow";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return appVersion;
    }

}
