/*
 * Shows a yes/no dialog that compares the page the user is reading now with a saved reading
 * location from another device. newInstance copies the needed values into the fragment's argument
 * Bundle. onCreateDialog reads them back under the same keys, so the fragment must be created
 * through newInstance. Choosing Yes passes the saved bookmark to the hosting ReadActivity.
 */
package com.peldevo.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.peldevo.cloud.ReadingLocation;

import java.util.Date;

/**
 * Ask the user if they'd like to change to the most recent reading location.
 * 
 */
public class ReadingLocationFragment extends DialogFragment {

    /**
     * The keys written here must match the keys read in onCreateDialog, and storing the values as
     * arguments lets Android rebuild the dialog after the fragment is recreated.
     */
    public static ReadingLocationFragment newInstance(ReadingLocation location, double currentPageNumber) {
        ReadingLocationFragment result = new ReadingLocationFragment();
        Bundle args = new Bundle();
        args.putDouble("currentPageNumber", currentPageNumber);
        args.putDouble("mostRecentPageNumber", location.getPageNumber());
        args.putString("deviceName", location.getDeviceName());
        args.putLong("lastReadTime", location.getLastReadTime());
        args.putString("bookmark", location.getBookmark());
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        double currentPageNumber = getArguments().getDouble("currentPageNumber");
        double mostRecentPageNumber = getArguments().getDouble("mostRecentPageNumber");
        String deviceName = getArguments().getString("deviceName");
        long lastReadTimeMillis = getArguments().getLong("lastReadTime");
        // This is final so the anonymous Yes listener can capture it.
        final String bookmark = getArguments().getString("bookmark");

        Date lastReadTime = new Date();
        // The stored value is treated as epoch milliseconds and formatted with the device's locale
        // time and date formats.
        lastReadTime.setTime(lastReadTimeMillis);
        String time = DateFormat.getTimeFormat(getActivity()).format(lastReadTime);
        String date = DateFormat.getDateFormat(getActivity()).format(lastReadTime);

        // Page numbers are zero-based doubles; the cast truncates them before adding one, so 4.7
        // is shown as page 5.
        String message1 = String.format(getString(R.string.you_are_on_page), (int)currentPageNumber + 1);
        String message2 = String.format(getString(R.string.most_recent_page_2), (int)mostRecentPageNumber + 1, deviceName, time, date);
        String message3 = getString(R.string.go_to_that_page);
        String messageFull = String.format("%s\n\n%s\n\n%s", message1, message2, message3);
        
        // The Yes handler casts the host activity to ReadActivity, so the dialog must be shown
        // from a ReadActivity; No has no listener and only closes the dialog.
        return new AlertDialog.Builder(getActivity())
        .setMessage(messageFull)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((ReadActivity) getActivity()).setCurrentLocation(bookmark);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }

} // ReadingLocationFragment
