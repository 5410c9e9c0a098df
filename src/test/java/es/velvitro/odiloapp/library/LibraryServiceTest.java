/*
 * Checks the library lists the app loads from StubServer. The app's configured default library
 * must get its partner from the partner list. The libraries list must keep only entries for this
 * app's id. The login credential fields must belong to the library asked for.
 */
package es.velvitro.odiloapp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.velvitro.odiloapp.R;
import es.velvitro.odiloapp.login.LoginCredential;
import es.velvitro.odiloapp.login.LoginCredentialLoader;
import es.velvitro.odiloapp.login.LoginCredentialService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Libraries, partner libraries and credential fields as the stand-in library platform lists them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryServiceTest {

    private Context context;

    @Before
    public void startServer() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void configuredLibraryGetsItsPartnersFromThePartnerList() {
        LibraryService service = new LibraryService(context, new LibrariesLoader(), new PartnerLibraryLoader());
        // load has to run before defaultLibrary and its partners are read.
        service.load();
        List<Library> partners = service.defaultLibrary().getPartners();
        assertEquals("local", service.defaultLibrary().getCode());
        assertEquals(1, partners.size());
        // The partner's URL is the server URL with /lib/county added.
        assertEquals(StubServer.url() + "/lib/county", partners.get(0).getUrl());
    }

    @Test
    public void librariesListKeepsOnlyTheLibrariesOfThisApp() throws Exception {
        List<Library> libraries = new LibrariesLoader()
                .execute(context.getString(R.string.librariesAPI), context.getString(R.string.app_id)).get();
        assertEquals(1, libraries.size());
        assertEquals(StubServer.url(), libraries.get(0).getUrl());
    }

    @Test
    public void credentialFieldsAreTheLibrarysOwn() {
        LoginCredentialService service = new LoginCredentialService(context, new LoginCredentialLoader());
        service.load();
        // Fields are looked up by the library code county.
        List<LoginCredential> fields = service.get("county");
        assertEquals("card", fields.get(0).getLabel());
        // The first field is for the user id, and the second is for the password.
        assertTrue(fields.get(0).isForUserId());
        assertTrue(fields.get(1).isForUserPassword());
    }
}
