/*
 * Builds an image-capture intent that asks the camera app to write into a new temporary file, then
 * starts it through the host with request code 1.
 */
package velvitro.reader.picture.view.intents;

import android.content.Intent;
import android.provider.MediaStore;

import e.PictureHost;

import mp.ImageFiles;

public class TakePictureIntent extends Intent {

    private final PictureHost host;

    public TakePictureIntent(PictureHost host) {
        super(MediaStore.ACTION_IMAGE_CAPTURE);
        this.host = host;
        // If the file or its URI cannot be made, the intent goes out without EXTRA_OUTPUT.
        try {
            putExtra(MediaStore.EXTRA_OUTPUT, ImageFiles.getUriForFile(ImageFiles.createTempFile()));
        } catch (IllegalStateException ise) {
            //ignore
        }
    }

    public void launch() {
        host.startActivityForResult(this, 1);
    }

}
