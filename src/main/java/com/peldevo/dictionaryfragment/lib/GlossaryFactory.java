/*
 * Single place where a Glossary is built. newGlossary always returns a new
 * MerriamWebsterOnlineGlossary made from the given context, base URL and key, so callers depend
 * only on the Glossary interface.
 */
package com.peldevo.dictionaryfragment.lib;

import android.content.Context;

public class GlossaryFactory {
        /**
         * Creates a new Glossary instance. The Glossary instance may allow for or require
         * a developerKey as a passcode for authenticating usage.
         *
         * @param context
         * @param dictionaryURL
         * @param developerKey
         *
         * @return a newly configured Glossary instance.
         */
        public static Glossary newGlossary(Context context, String dictionaryURL, String developerKey){
                return MerriamWebsterOnlineGlossary.newInstance(context, dictionaryURL, developerKey);
        }
}
