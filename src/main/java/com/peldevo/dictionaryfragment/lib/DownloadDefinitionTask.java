/*
 * Looks up a word on a background thread through the given Glossary and hands the resulting Terms
 * to onPostExecute, which subclasses override to use them.
 */
package com.peldevo.dictionaryfragment.lib;

import android.os.AsyncTask;

import java.util.List;

/**
 * This class provides a AsyncTask for downloading the definition of a word. It can be set up to notify user interface of an
 * in-progress task by way of a message dialog in the user interface.
 *
 * @see android.os.AsyncTask
 */
public class DownloadDefinitionTask extends AsyncTask<String, Integer, List<Term>> {
        private final Glossary glossary;

        public DownloadDefinitionTask(Glossary glossary) {
                this.glossary = glossary;
        }

        @Override
        protected List<Term> doInBackground(String... strings) {
                List<Term> terms = null;
                // Only the first argument is looked up. With no arguments the task returns null
                // without touching the glossary.
                if (strings != null && strings.length>0) {
                        terms = glossary.define(strings[0]);
                }
                return terms;
        }
}
