/*
 * Checks library login with the login service against StubServer, where user ana is registered
 * before each test. A correct password must mark the service as logged in and store a session
 * cookie in CookieManager for the library URL. A wrong password must leave it logged out with no
 * cookie.
 */
package es.velvitro.odiloapp.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Library login against the stand-in library platform. */
@RunWith(RobolectricTestRunner.class)
public class VelvitroLoginServiceTest {

    @Before
    public void startServer() {
        StubServer.start().addUser("local", "ana", "s3cret");
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Sets user, password and library URL, and only then logs in; isLoged reports the result.
     */
    private VelvitroLoginService logIn(String password) {
        VelvitroLoginService login = new VelvitroLoginService();
        login.setUser("ana");
        login.setPassword(password);
        login.setLibraryUrl(StubServer.url());
        login.loginAndSaveCookie();
        return login;
    }

    @Test
    public void rightPasswordGivesTheSessionCookieToTheWebView() {
        assertTrue(logIn("s3cret").isLoged());
        // The cookie is stored for the server URL and starts with JSESSIONID=.
        assertTrue(CookieManager.getInstance().getCookie(StubServer.url()).startsWith("JSESSIONID="));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertFalse(logIn("wrong").isLoged());
        // After a refused login, CookieManager holds no cookie for that URL.
        assertNull(CookieManager.getInstance().getCookie(StubServer.url()));
    }
}
