/*
 * Makes the camera's target file and then a content Uri for it; both read the context from App, so
 * App must be set up first.
 */
package mp;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import velvitro.reader.base.view.App;

/**
 * Files for pictures the camera takes: a fresh file in the app's cache and the content Uri that
 * hands it to the camera app.
 */
public final class ImageFiles {

    private ImageFiles() {
    }

    /** A new empty file in the cache's "pictures" folder; IllegalStateException when none can be made. */
    public static File createTempFile() {
        File folder = new File(App.getContext().getCacheDir(), "pictures");
        try {
            // An existing folder is kept as it is; mkdirs fails only when the folder cannot be
            // created.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
            // Gives a new empty file named picture_, then random digits, then .jpg.
            return File.createTempFile("picture_", ".jpg", folder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content Uri of the app's file provider for the file; IllegalStateException when it cannot give one. */
    public static Uri getUriForFile(File file) {
        Context context = App.getContext();
        try {
            // The authority must match the FileProvider the app declares, and its paths must cover
            // the cache's pictures folder, or an IllegalArgumentException follows.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }
}
