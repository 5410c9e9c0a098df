/*
 * Shows the privacy policy as a dialog fragment with the application name and version, and records
 * the user's accept or decline in the private viewerPreferences store. The host activity must
 * implement onPrivacyPolicyFragmentDismissedListener; onAttach casts to it and throws
 * ClassCastException otherwise. Accepting stores true, the EULA version from resources and the
 * acceptance time; declining stores only false. In both cases the answer is then handed to the
 * listener, and no code here dismisses the fragment.
 */
package com.peldevo.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peldevo.reader.jni.RMLog;

public class PrivacyFragment extends DialogFragment {
  public interface onPrivacyPolicyFragmentDismissedListener {
    public void onPrivacyPolicyFragmentDismissed(boolean response);
  }

  private static final String TAG = "[DL Reader Privacy Fragment]";
  private SharedPreferences viewerPreferences;
  private SharedPreferences.Editor viewerPreferencesEditor;
  private onPrivacyPolicyFragmentDismissedListener mListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mListener = (onPrivacyPolicyFragmentDismissedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnArticleSelectedListener");
    }// catch
  }// onAttach

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewerPreferences = getActivity().getSharedPreferences("viewerPreferences",
        Context.MODE_PRIVATE);
    // A single editor, created here, is shared by both button handlers.
    viewerPreferencesEditor = viewerPreferences.edit();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View fragView = inflater.inflate(R.layout.fragment_privacy, container,
        false);

    TextView companyName = (TextView) fragView
        .findViewById(R.id.eula_company_name);
    String company = null;
    company = getString(R.string.company_name);
    if (company != null) {
      companyName.setText(company);
      companyName.setVisibility(View.VISIBLE);
    } else {
      companyName.setVisibility(View.GONE);
    }

    TextView eulaName = (TextView) fragView.findViewById(R.id.eula_name);
    // The title reads as the app name, a space, then the version string.
    StringBuilder appName = new StringBuilder(getString(R.string.app_name));
    appName.append(" ");
    appName.append(getString(R.string.productVersionNum));
    eulaName.setText(appName.toString());

    Button acceptBtn = (Button) fragView.findViewById(R.id.accept_eula);
    acceptBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        RMLog.d(TAG, "User accepted privacy policy");
        Long now = System.currentTimeMillis();
        viewerPreferencesEditor.putBoolean("privacyPolicy", true);
        // The stored version records which resource EULA version was accepted, beside the flag.
        viewerPreferencesEditor.putInt("eulaVersion", getActivity().getResources().getInteger(R.integer.eulaVersion));
        viewerPreferencesEditor.putLong("privacyAcceptDate", now);
        // commit writes synchronously, so the answer is saved before the listener runs.
        viewerPreferencesEditor.commit();
        

        mListener.onPrivacyPolicyFragmentDismissed(true);
      }// onclick
    });

    Button declineBtn = (Button) fragView.findViewById(R.id.decline_eula);
    declineBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        RMLog.d(TAG, "User declined privacy policy");

        // Declining leaves any earlier eulaVersion and acceptance time in place; only the flag
        // becomes false.
        viewerPreferencesEditor.putBoolean("privacyPolicy", false);
        viewerPreferencesEditor.commit();
        mListener.onPrivacyPolicyFragmentDismissed(false);
      }// onclick
    });
    return fragView;
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
