/*
 * Runs the definition lookup of DownloadDefinitionTask while showing a progress dialog. The dialog
 * is built from the given context when the task is constructed, shown in onPreExecute before the
 * background lookup starts, and dismissed in onPostExecute once the lookup ends.
 */
package com.peldevo.dictionaryfragment;

import android.app.ProgressDialog;
import android.content.Context;

import com.peldevo.dictionaryfragment.lib.DownloadDefinitionTask;
import com.peldevo.dictionaryfragment.lib.Glossary;
import com.peldevo.dictionaryfragment.lib.Term;
import com.peldevo.reader.jni.RMLog;

import java.util.List;

/**
 *
 * This subclass of {@link com.peldevo.dictionaryfragment.lib.DownloadDefinitionTask} manages a dialog
 * showing that an activity is in progress.
 *
 *
 * @see com.peldevo.dictionaryfragment.lib.DownloadDefinitionTask
 */
public class DownloadDefinitionTaskWithActivityIndicator extends DownloadDefinitionTask{

        Context        context = null;
        ProgressDialog dialog = null;

        public DownloadDefinitionTaskWithActivityIndicator(Context context, Glossary myGlossary){
                super(myGlossary);
                this.context = context;
                // One dialog per task; an AsyncTask instance can be executed only once, so this
                // dialog is shown and dismissed at most once.
                dialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute(){
                RMLog.d(DownloadDefinitionTaskWithActivityIndicator.class.getName(), "Entered DownloadDefinitionTask.onPreExecute()");
                // The isShowing checks leave the dialog alone if it is already in the wanted
                // state.
                if(dialog!=null&&!dialog.isShowing()){
                        dialog.show();
                }
        }

        @Override
        protected void onPostExecute(List<Term> terms){
                RMLog.d(DownloadDefinitionTaskWithActivityIndicator.class.getName(), "Entered DownloadDefinitionTask.onPostExecute()");
                // The terms are not used here; the dialog is dismissed whether the lookup returned
                // a list or null.
                if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                }
        }
}
