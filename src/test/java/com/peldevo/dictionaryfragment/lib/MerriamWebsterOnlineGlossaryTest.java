/*
 * Looks up words through the Glossary that GlossaryFactory builds from the application's string
 * resources, while the stub server runs around each test. It checks the entries returned for a
 * known word and the empty result for an unknown word.
 */
package com.peldevo.dictionaryfragment.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Online look-up of a word at the stand-in dictionary service. */
@RunWith(RobolectricTestRunner.class)
public class MerriamWebsterOnlineGlossaryTest {

    private Glossary glossary;

    @Before
    public void startServer() {
        // The server starts before the glossary is built and stops after each test, so every test
        // gets a fresh server.
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The service address and key are read from string resources, not written into the test.
        glossary = GlossaryFactory.newGlossary(context, context.getString(R.string.online_dictionary_url),
                context.getString(R.string.online_dictionary_key));
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void knownWordGivesEachEntryAndUnknownWordNone() {
        // The word is passed with a capital letter as typed.
        List<Term> terms = glossary.define("Harbour");
        assertEquals(2, terms.size());
        // Index 1 of the two entries is the verb entry.
        assertEquals("verb", terms.get(1).getPartOfSpeech());
        // The definitions of entry 0 come back in order, each one keeping its leading colon.
        assertEquals(Arrays.asList(":sheltered water where ships can lie safely at anchor", ":a place of safety"),
                terms.get(0).getDefinition().getDefinitions());
        // An unknown word gives an empty list, not null.
        assertTrue(glossary.define("zebra").isEmpty());
    }
}
