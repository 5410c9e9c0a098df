/*
 * Keeps the application Context and its package name in static fields, so other code can read them
 * after a single initialize call.
 */
package com.adobe.rmsdk.android;

import android.content.Context;
import android.util.Log;

/**
 * RMSDK Java support class.
 */

public class RMSDKJavaBridge {   
    
    // Fields.
    private static final String MODULE_NAME = "RMSDKJavaBridge";    // Used to identify log output.
    /**
     * Keeps its starting value until initialize runs, and is overwritten on every later call.
     */
    private static String _packageName      = "";                   // The app package name.
    /**
     * Stays null until initialize receives a non-null context.
     */
    private static Context _appContext      = null;                 // The Android app context.

    /**
     * Initializes the package name and context.
     * 
     * @param appContext    The app context supplied by the application.
     * @return              True if successful, false otherwise.
     */
    public static boolean initialize(Context appContext) {
        
        // Set return value and get package name.
        boolean retVal = false;
        if (appContext != null) {

            // Save the app context.
            _appContext  = appContext;
            
            // Attempt to get the current package name.
            _packageName = _appContext.getPackageName();
            // The context is kept even when this check fails, but the method still returns false.
            if (_packageName == null || _packageName.isEmpty()) {
                
                // Log error.
                Log.e(MODULE_NAME, "RMSDKJavaBridge.initialize() failed. Invalid package name.");
            }
            else {
                
                // Set successful return value.
                retVal = true;
            }
        }
        
        // Log error if app context is invalid.
        else {
            Log.e(MODULE_NAME, "RMSDKJavaBridge.initialize() failed. Invalid application context.");
        }
        
        // Return the result.
        return retVal;
    }
    
    /**
     * Returns the app package name.
     * 
     * @return String   The app package name.
     */
    public static String getPackageName() {
        // Reports whatever the last initialize call stored, without checking that it succeeded.
        return _packageName;
    }
}
