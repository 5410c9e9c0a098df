/*
 * Checks the audiobook session key and loan return against StubServer, for user cai. The library
 * user, password and URL are stored in the viewerPreferences shared preferences, which the API
 * client and AuthenticationEngine rely on for the login. Tests change only the stored password to
 * tell a logged-in user from a refused one.
 */
package es.velvitro.odiloapp.quanerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Response;
import stubs.server.StubServer;

/** Audiobook session key and loan return at the stand-in library platform, for the stored library user. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationEngineTest {

    private StubServer server;
    private SharedPreferences preferences;

    @Before
    public void startServer() {
        server = StubServer.start();
        server.addUser("local", "cai", "pw");
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        // commit() writes the preferences synchronously, so the values are in place before any
        // client reads them.
        preferences.edit().putString("user", "cai").putString("password", "pw").putString("libraryUrl", StubServer.url()).commit();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void sessionKeyIsGivenOnlyToALoggedInUser() {
        preferences.edit().putString("password", "wrong").commit();
        // With the wrong stored password the session is an empty string; after the right password
        // is restored, it is not empty.
        assertEquals("", new QuanerelApiClient().getSession());

        preferences.edit().putString("password", "pw").commit();
        assertFalse(new QuanerelApiClient().getSession().isEmpty());
    }

    @Test
    public void checkInReturnsTheLoan() {
        // addLoan returns the new loan's id, which checkIn sends back; afterwards the user has no
        // loans left.
        String loanId = server.addLoan("local", "cai", "sample.epub");
        Response<ResponseBody> response = new AuthenticationEngine("cai", StubServer.url()).checkIn(loanId).toBlocking().first();
        assertTrue(response.isSuccess());
        assertTrue(server.loans("local", "cai").isEmpty());
    }

    @Test
    public void audiobookSessionWithoutALoginIsRefusedByTheServer() {
        preferences.edit().putString("password", "wrong").commit();
        // AuthenticationEngine is given only the user and URL, and only the stored password was
        // changed. The 401 therefore shows the request depends on that stored login.
        Response<QuanerelSession> response = new AuthenticationEngine("cai", StubServer.url()).authenticateOTK().toBlocking().first();
        assertEquals(401, response.code());
    }
}
