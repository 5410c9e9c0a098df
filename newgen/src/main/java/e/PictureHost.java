/*
 * Activity and Fragment already declare this exact method, so either type meets the interface just
 * by declaring that it implements it.
 */
package e;

import android.content.Intent;

/**
 * A screen that starts the camera and takes back its result (an Activity or a Fragment).
 */
public interface PictureHost {

    void startActivityForResult(Intent intent, int requestCode);
}
