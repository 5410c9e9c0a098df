/*
 * Uses CloudFixture's application, stub server and cloud helpers to check classroom accounts from
 * end to end. A student or teacher logs in through LoginActivity's form, and the test checks the
 * accounts stored in AccountManager and the access tokens. Logout must first send the reading
 * location and bookmark not yet uploaded, and then clear the account, book rows, bookmarks and
 * book files; when the server is down it is refused. A separate test checks that WebStoreActivity
 * sends the stored classroom account as Basic authentication.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.UploadLocationOperation;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * Classroom mode (job 11): LoginActivity's login and logout against the cloud stand-in, and the web
 * store's classroom login. These run in the classroom build (mvn -Pclassroom test).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest extends CloudFixture {

    /**
     * The user UUID is computed from the classroom id and the student name in lowercase; tokens
     * are stored under it with the URN UUID prefix.
     */
    static final String AMY = CloudService.calculateUserUUIDForClassroom("room7", "amy");

    private AccountManager accounts() {
        return AccountManager.get(app);
    }

    private Account[] classroomAccounts() {
        return accounts().getAccountsByType(app.getClassroomAccountType());
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(LoginActivity screen, String classroom, String student, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.login_classroom_id)).setText(classroom);
        ((EditText) screen.findViewById(R.id.login_student_name)).setText(student);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        ((ViewGroup) screen.findViewById(R.id.login_layout)).getChildAt(4).performClick();
        // Settle lets the login request and its callbacks finish before the caller checks the
        // dialog or the accounts.
        settle();
    }

    /** The text of the alert on show, or "" (none, or only the progress dialog). */
    private String shownMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string, not null, is returned when no alert is showing, so logOut can test for
        // it with isEmpty.
        return alert == null || !alert.isShowing() ? ""
                : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aStudentLogsInAndWrongOrMissingCredentialsAreRefused() throws Exception {
        deviceActivations("urn:uuid:7e2d1f00-0000-4000-8000-000000000007", "demo");
        // Accepting the privacy policy and setting the current EULA version lets the library
        // screen go straight on to the login screen.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putBoolean("privacyPolicy", true)
                .putInt("eulaVersion", app.getResources().getInteger(R.integer.eulaVersion)).commit();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Intent toLogin = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        logIn(screen, "room7", "", "apple");
        // An empty student name is refused with the credential error.
        assertEquals(app.getString(R.string.classroom_login_credential_error), shownMessage());
        // Robolectric prepares a managed dialog only when it creates it, so each try has its own screen.
        logIn(loginScreen(), "room7", "amy", "wrong");
        assertEquals(app.getString(R.string.classroom_login_unauthorized_error), shownMessage());
        screen = loginScreen();
        logIn(screen, "room7", "Amy", "apple");
        // The account name is the classroom id and the student name joined by a tilde, with the
        // name kept as typed. Its token is found under the UUID of the lowercase name.
        assertEquals("room7~Amy", classroomAccounts()[0].name);
        assertNotNull(AccessTokenStore.getToken(app, CloudService.addPrefix(AMY, CloudService.PREFIX_URN_UUID)));
        // A successful login goes on to the library screen.
        assertEquals(LibraryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTeacherLogsInWithoutAStudentName() throws Exception {
        deviceActivations("urn:uuid:7e2d1f00-0000-4000-8000-000000000007", "demo");
        LoginActivity screen = loginScreen();
        ((ViewGroup) screen.findViewById(R.id.login_layout)).getChildAt(1).performClick();

        logIn(screen, "room7", "", "teach3r");

        // A teacher account is named by the classroom id alone.
        assertEquals("room7", classroomAccounts()[0].name);
    }

    /** Amy is logged in (account and token), with a book of the classroom read further since its last upload and a new bookmark. */
    private void loggedInWithUnsentData() throws Exception {
        accounts().addAccountExplicitly(new Account("room7~amy", app.getClassroomAccountType()), "apple", null);
        storeToken(AMY);
        // The first string returned by fulfilledCloudBook is used as the location resource for the
        // upload below.
        String locations = fulfilledCloudBook(AMY)[0];
        ReadingLocation earlier = new ReadingLocation();
        earlier.setBookmark("OEBPS/chapter1.xhtml#point(0)");
        earlier.setPageNumber(0);
        earlier.setLastReadTime(1000);
        // This uploads the older location (page 0, time 1000), so the cloud already has a reading
        // location older than the local one.
        app.submitCloudOperation(new UploadLocationOperation(earlier, locations, bookUUID), AMY);
        cloud.settle();
        ContentValues read = new ContentValues();
        read.put("location_last_read", "OEBPS/chapter3.xhtml#point(0)");
        read.put("page_number_last_read", 2);
        read.put("date_last_read", 2000);
        // The local book row now records a later place (page 2, time 2000) that has not been
        // uploaded.
        app.getContentResolver().update(DLReaderDataCommon.Books.getContentURI(app), read, null, null);
        ContentValues bookmark = new ContentValues();
        // Row id 1 is taken to be the fulfilled book.
        bookmark.put("book_id", 1);
        bookmark.put("bookmark_type", "bookmark");
        bookmark.put("start_location", "OEBPS/chapter2.xhtml#point(0)");
        bookmark.put("page_number", 1);
        bookmark.put("date_last_modified", 2000);
        // The bookmark has a vector clock but was never uploaded, so it counts as unsent data.
        bookmark.put("vclock", "{\"amy-device\":1}");
        app.getContentResolver().insert(DLReaderDataCommon.Bookmarks.getContentURI(app), bookmark);
    }

    private void logOut(LoginActivity screen) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.logout_layout)).getChildAt(2).performClick();
        // The wait ends on either outcome: an alert for a refused logout, or the login form for a
        // finished one.
        cloud.settleUntil(() -> !shownMessage().isEmpty() || screen.findViewById(R.id.login_layout).isShown());
    }

    @Test
    public void logoutSendsTheUnsentDataThenRemovesTheAccountAndTheBooks() throws Exception {
        loggedInWithUnsentData();
        // The token has expired meanwhile: the first upload gets 401 and the program logs in again.
        AccessTokenStore.addToken(app, CloudService.addPrefix(AMY, CloudService.PREFIX_URN_UUID), "expired", "secret");
        LoginActivity screen = loginScreen();

        logOut(screen);

        // Both pieces of unsent data reached the cloud before the account was removed.
        assertTrue(server.cloud().annotations(AMY, bookUUID).toString().contains("chapter2.xhtml#point(0)"));
        assertTrue(server.cloud().readingLocations(AMY, bookUUID).toString().contains("chapter3.xhtml#point(0)"));
        assertEquals(0, classroomAccounts().length);
        assertEquals(0, count(app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app), null, null, null, null)));
        assertEquals(0, count(app.getContentResolver().query(DLReaderDataCommon.Bookmarks.getContentURI(app), null, null, null, null)));
        // The book file is deleted along with the book and bookmark rows, and the screen returns
        // to the login form.
        assertFalse(new File(new StorageUtil(app).getBookPathFromFilename("orchard.epub")).exists());
        assertTrue(screen.findViewById(R.id.login_layout).isShown());
    }

    @Test
    public void logoutIsRefusedWhileTheUnsentDataCannotBeSent() throws Exception {
        loggedInWithUnsentData();
        LoginActivity screen = loginScreen();
        // With the server stopped, the unsent data cannot be uploaded.
        StubServer.stop();

        logOut(screen);

        assertEquals(app.getString(R.string.classroom_logout_unsent_data_error), shownMessage());
        // A refused logout keeps the account and the book row.
        assertEquals(1, classroomAccounts().length);
        assertEquals(1, count(app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app), null, null, null, null)));
    }

    @Test
    public void theWebStoreLoadsItsPagesWithTheClassroomAccountAsBasicAuth() throws Exception {
        // The account an earlier classroom login left on the device.
        accounts().addAccountExplicitly(new Account("class7~ana", app.getClassroomAccountType()), "pw", null);
        // AsyncTasks run at once on the calling thread, so the page load starts during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(app, WebStoreActivity.class).putExtra(WebStoreActivity.STORE_URL, StubServer.url() + "/opac/?client=app#1")
                .putExtra(WebStoreActivity.TITLE, "Catalogue").putExtra(WebStoreActivity.IS_EXTERNAL, false);
        WebView page = (WebView) Robolectric.buildActivity(WebStoreActivity.class, intent).setup().get().findViewById(R.id.webView);
        shadowOf(Looper.getMainLooper()).idle();
        // The header is Base64 of the account name and password joined by a colon. NO_WRAP leaves
        // out the trailing newline that the default flags would add.
        assertEquals("Basic " + Base64.encodeToString("class7~ana:pw".getBytes("UTF-8"), Base64.NO_WRAP),
                shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
