/*
 * Fetches one book file over HTTP and writes it to the storage folder under a random UUID name
 * with an .acsm extension. Errors are logged rather than thrown, so callers cannot tell whether a
 * download succeeded.
 */
package es.velvitro.odiloapp.syncbook;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class BookDownloader {

    private final static String TAG = BookDownloader.class.getName();

    private String bookStorageFolder;

    public BookDownloader(String bookStorageFolder) {
        this.bookStorageFolder = bookStorageFolder;
    }

    public void download(String bookUrl) {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        String fileNewName = null;
        try {
            URL url = new URL(bookUrl);
            connection = (HttpURLConnection) url.openConnection();
            input = connection.getInputStream();

            // A new random name is used on every call, so downloading the same URL twice produces
            // two separate files.
            fileNewName = bookStorageFolder + "/" + UUID.randomUUID().toString() + ".acsm";
            output = new FileOutputStream(fileNewName);

            byte buffer[] = new byte[1024];
            // The loop starts with read set to 0, so the first write is empty and the -1 returned
            // at end of stream is never written. For 1500 bytes it writes 0, 1024 and then 476
            // bytes, and stops on -1.
            for (int read = 0; read != -1; ) {
                output.write(buffer, 0, read);
                read = input.read(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            // Removes the partly written file on any failure, so no incomplete book is left in the
            // folder.
            if (fileNewName != null) {
                new File(fileNewName).delete();
            }
        } finally {

            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
