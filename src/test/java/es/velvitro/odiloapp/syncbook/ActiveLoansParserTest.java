package es.velvitro.odiloapp.syncbook;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveLoansParserTest {

    @Test
    public void readsTheDownloadUrlOfEachLoanAndSkipsLoansWithoutOne() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<loans>\n"
                + "  <url>http://localhost:8765/not-a-loan?resid=0</url>\n"
                + "  <loan><title>Book</title><url> http://localhost:8765/fulfillment?resid=urn%3Auuid%3A1 </url></loan>\n"
                + "  <loan><url></url></loan>\n"
                + "  <loan><url>http://localhost:8765/loan?action=download&amp;TIPO_AUDIO&amp;contentid=7</url></loan>\n"
                + "</loans>";

        List<BookUrl> urls = new ActiveLoansParser(xml).getLentBooksUrl();

        assertEquals(2, urls.size());
        assertEquals("http://localhost:8765/fulfillment?resid=urn%3Auuid%3A1", urls.get(0).getUrl());
        assertEquals("urn:uuid:1", urls.get(0).getResourceId());
        assertEquals("http://localhost:8765/loan?action=download&TIPO_AUDIO&contentid=7", urls.get(1).getUrl());
        assertEquals("7", urls.get(1).getResourceId());
    }
}
