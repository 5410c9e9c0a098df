/*
 * Checks GetActiveLoans against StubServer, where each test first registers one user with one
 * loan. The loan list response is parsed into book URLs, and the loan's URL is downloaded as an
 * .acsm file that names the same resource. A wrong password gives an empty response rather than an
 * error.
 */
package es.velvitro.odiloapp.apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.velvitro.odiloapp.syncbook.ActiveLoansParser;
import es.velvitro.odiloapp.syncbook.BookDownloader;
import es.velvitro.odiloapp.syncbook.BookUrl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Active loans of the logged-in user, and their ACSM download, from the stand-in library platform. */
@RunWith(RobolectricTestRunner.class)
public class GetActiveLoansTest {

    /**
     * The resource id the loan list must report; the downloaded ACSM must name the same id.
     */
    private static final String PDF_RESOURCE = "urn:uuid:9a7e5d3c-1b2f-4e6a-8c0d-4f3e2d1c0b9a";

    private Context context;

    @Before
    public void startServer() {
        StubServer server = StubServer.start();
        server.addUser("local", "ben", "pw");
        // The server holds one user with a single loan of sample.pdf.
        server.addLoan("local", "ben", "sample.pdf");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void loansOfTheUserDownloadAsTheirAcsm() throws Exception {
        List<BookUrl> loans = new ActiveLoansParser(
                new GetActiveLoans(context, StubServer.url(), "ben", "pw").execute()).getLentBooksUrl();
        assertEquals(1, loans.size());
        assertEquals(PDF_RESOURCE, loans.get(0).getResourceId());

        File folder = context.getFilesDir();
        new BookDownloader(folder.getPath()).download(loans.get(0).getUrl());
        // The download's file name is not known in advance, so the file is found by its .acsm
        // suffix.
        File[] acsm = folder.listFiles((dir, name) -> name.endsWith(".acsm"));
        assertEquals(1, acsm.length);
        // The ACSM is read as UTF-8 and must contain the resource id in a resource element.
        assertTrue(new String(Files.readAllBytes(acsm[0].toPath()), "UTF-8").contains("<resource>" + PDF_RESOURCE + "</resource>"));
    }

    @Test
    public void wrongPasswordGivesNoLoans() {
        // A failed login gives an empty string, not an exception.
        assertEquals("", new GetActiveLoans(context, StubServer.url(), "ben", "bad").execute());
    }
}
