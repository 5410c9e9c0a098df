/*
 * Drives AccountActivity through Robolectric against the stub server: the partner libraries and
 * their credential fields, the local checks on the login form, login followed by a refused
 * activation, deactivation of an activation file written beforehand, and the links to help,
 * registration, terms and about. AsyncTasks run on a single background executor, and work for the
 * reading engine goes through submitRMSDKOperation. For this reason finishWork has to run after
 * each click that starts a login or deactivation, and only then are the dialog, the cookie and the
 * preferences checked.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The account screen against the stand-in library platform; the licence stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private DLReaderApplication app;
    /**
     * The single thread runs AsyncTask work in order, in place of Robolectric's paused scheduler,
     * and tearDown shuts it down.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        StubServer.start();
        // External storage is marked as mounted, so storage paths such as the XML file folder can
        // be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Static fields outlive the application that Robolectric creates for each test, so m_jni
        // is set back to null before each test.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        // From here on, AsyncTasks run on the background executor rather than waiting for the
        // paused looper.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        StubServer.stop();
        background.shutdownNow();
    }

    /** Lets the engine thread finish, then runs what it posted to the main thread; twice, as a login tries twice. */
    private void finishWork() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Waiting on the future of this empty operation blocks until the engine thread reaches
            // it. Idling the main looper afterwards delivers what was posted in the meantime.
            DLReaderApplication.submitRMSDKOperation(new Runnable() {
                public void run() {
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The result is null when no dialog exists or the latest one has been dismissed, so a
        // stale dialog never matches an expected message.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private AccountActivity loginScreen(String user, String password, boolean terms) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Idling lets the partner library list load and fill the credential layout before its
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the username field and child 1 is the password field, in the order the server
        // lists them (hints card and pin).
        ViewGroup fields = (ViewGroup) account.findViewById(R.id.login_credentials_layout);
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        ((CheckBox) account.findViewById(R.id.termsCheckBox)).setChecked(terms);
        return account;
    }

    /** Clicks the screen's button (or link) with this text, as the user does. */
    private static void click(AccountActivity account, int text) {
        ArrayList<View> views = new ArrayList<View>();
        // findViewsWithText matches case-insensitively on contained text, so the first match is
        // clicked. If nothing matches, get(0) throws IndexOutOfBoundsException.
        account.getWindow().getDecorView().findViewsWithText(views, account.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test
    public void partnerLibrariesAndTheirCredentialFieldsComeFromTheServer() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Spinner partners = (Spinner) account.findViewById(R.id.account_spinner_partnerlibrary);
        assertEquals(View.VISIBLE, partners.getVisibility());
        // The first partner library the server sends is the one selected.
        assertEquals("County Library", partners.getSelectedItem().toString());
        ViewGroup fields = (ViewGroup) account.findViewById(R.id.login_credentials_layout);
        // The server defines two credential fields for this library, and their hints come from it.
        assertEquals(2, fields.getChildCount());
        assertEquals("card", ((EditText) fields.getChildAt(0)).getHint().toString());
        assertEquals("pin", ((EditText) fields.getChildAt(1)).getHint().toString());
    }

    @Test
    public void emptyFieldAndUntickedTermsAreRefusedWithTheirMessages() {
        // An empty password with the terms ticked stops the login before any network call.
        AccountActivity account = loginScreen("demo", "", true);
        click(account, R.string.login);
        assertEquals(app.getString(R.string.blank_username_or_pw), latestDialogMessage());

        // A fresh screen is used, so the second check does not see the first one's dialog.
        account = loginScreen("demo", "demo", false);
        click(account, R.string.login);
        assertEquals(app.getString(R.string.terms_no_accept), latestDialogMessage());
    }

    @Test
    public void logInRunsTheLibraryLoginAndTheRefusedActivationShowsItsError() throws Exception {
        AccountActivity wrong = loginScreen("demo", "wrong", true);
        click(wrong, R.string.login);
        finishWork();
        // With a wrong password, the refused activation message still shows, and no session cookie
        // is set for the server.
        assertEquals(app.getString(R.string.ADEPT_ACTIVATION_REFUSED), latestDialogMessage());
        assertNull(CookieManager.getInstance().getCookie(StubServer.url()));

        AccountActivity account = loginScreen("demo", "demo", true);
        click(account, R.string.login);
        finishWork();
        // The right password also ends in a refused activation, but the library login has
        // succeeded, as the session cookie shows.
        assertEquals(app.getString(R.string.ADEPT_ACTIVATION_REFUSED), latestDialogMessage());
        assertTrue(CookieManager.getInstance().getCookie(StubServer.url()).startsWith("JSESSIONID="));
        // After the refused activation, the credentials are not saved to viewerPreferences and the
        // screen stays open.
        assertFalse(app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).contains("user"));
        assertFalse(account.isFinishing());
    }

    @Test
    public void deactivationOfAnEarlierActivationIsRefusedAndShowsItsError() throws Exception {
        // The engine is initialised before activation.xml is written into its XML storage path.
        app.initializeRMSDK();
        File activation = new File(new StorageUtil(app).getXMLFileStoragePath(), "activation.xml");
        try (FileWriter w = new FileWriter(activation)) {
            w.write("<activationInfo><activation user=\"urn:uuid:5e3c0a6e-0d7e-4f3b-9a53-1f0c2a9b7d11\""
                    + " username=\"DEMO\" authProvider=\"Velvitro\" userCertificate=\"AQI=\""
                    + " authenticationCertificate=\"AwQ=\"/></activationInfo>");
        }
        // The saved login and library details make the screen open in its logged-in state for the
        // local library.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putString("user", "demo")
                .putString("password", "demo").putString("libraryId", "local").putString("libraryName", "Local Library")
                .putString("libraryUrl", StubServer.url()).commit();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The displayed user name is the username attribute of the activation file.
        assertEquals("DEMO", ((TextView) account.findViewById(R.id.username_display_field)).getText().toString());

        click(account, R.string.deactivate);
        // The positive button confirms the deactivation dialog, and finishWork then lets the
        // engine call finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishWork();

        assertEquals(app.getString(R.string.ADEPT_DEACTIVATION_REFUSED), latestDialogMessage());
        // After the refused deactivation, the saved user stays in preferences.
        assertTrue(app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).contains("user"));
    }

    @Test
    public void linksOpenTheWebPageScreenWhichLoadsItAndAboutShowsTheVersion() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, R.string.help);
        Intent page = shadowOf(account).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The web view is the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(StubServer.url() + "/help.html", shadowOf(webView).getLastLoadedUrl());

        // Register opens the platform's registration section.
        click(account, R.string.register);
        String register = shadowOf(account).getNextStartedActivity().getStringExtra("url");
        // The registration link carries the fragment #4 for the page section.
        assertEquals(StubServer.url() + "/opac/?client=app#4", register);
        // Fetching the page from the server proves it has a section with id 4 headed Register; the
        // fragment is not part of the request.
        assertTrue(new String(new URL(register).openStream().readAllBytes(), "UTF-8").contains("<section id=\"4\"><h2>Register"));

        account.findViewById(R.id.termsTextView).performClick();
        // The terms text opens the terms address from resources rather than one built from the
        // server address.
        assertEquals(app.getString(R.string.termsUrl), shadowOf(account).getNextStartedActivity().getStringExtra("url"));

        click(account, R.string.about);
        Intent aboutIntent = shadowOf(account).getNextStartedActivity();
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        // The About screen shows the version label followed by a space and the version name.
        assertEquals(app.getString(R.string.version) + " 1.9.3",
                ((TextView) aboutScreen.findViewById(R.id.version_name)).getText().toString());
    }
}
