package com.quanerel.audioengine.mobile.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * StorageUtils
 * Utility class for managing storage directories and files
 */

public class StorageUtils {

    private static final String TAG = StorageUtils.class.getSimpleName();

    private static final String DB_DIR = "db/";
    private static final String AUDIO_DIR = "audio";
    private static final String THUMBS_DIR = "thumbnails/";


    /**
     * Low storage threshold in bytes (10 MB).
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024L * 1024L * 10;

    /**
     * Get database directory
     *
     * @param context used to lookup other directories on the file system
     * @return Complete path to database directory
     */
    public String getDBDir(Context context) {
        File defaultDirectory = context.getExternalFilesDir(null);
        // The external directory is used only while its storage state reports mounted; otherwise
        // the path falls back to internal storage. The chosen location can therefore change
        // between calls.
        if (sdCardMounted(defaultDirectory)) {
            return context.getExternalFilesDir(null) + File.separator + DB_DIR;
        } else {
            return context.getFilesDir().getAbsolutePath() + File.separator + DB_DIR;
        }
    }

    public boolean sdCardMounted(File directory) {
        // From Lollipop on the state of the given directory is checked; on older releases only the
        // primary external storage is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Environment.getExternalStorageState(directory).equals(Environment.MEDIA_MOUNTED);
        } else {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
    }

    /**
     * Get cover art thumbnails directory
     *
     * @param context used to lookup other directories on the file system
     * @return Complete path to thumbnails directory
     */
    public String getCoverArtDir(Context context) {
        // getAudioDir has no trailing separator, so this yields ".../audio/thumbnails/".
        return getAudioDir(context) + File.separator + THUMBS_DIR;
    }

    /**
     * Get audio directory, on external storage when mounted, otherwise internal
     *
     * @param context used to lookup other directories on the file system
     * @return Complete path to audio directory
     */
    public String getAudioDir(Context context) {
        File defaultDirectory = context.getExternalFilesDir(null);
        if (sdCardMounted(defaultDirectory)) {
            return context.getExternalFilesDir(null) + File.separator + AUDIO_DIR;
        } else {
            return context.getFilesDir().getAbsolutePath() + File.separator + AUDIO_DIR;
        }
    }

    /**
     * Get audio directory for given
     * content id
     *
     * @param context   used to lookup other directories on the file system
     * @param contentId identifier of the audiobook corresponding to file used for naming convention
     * @return Complete path to audio directory for content id
     */
    public File getAudioDir(Context context, String contentId) {
        return new File(getAudioDir(context) + File.separator + contentId);
    }

    /**
     * Get directory for given content id
     *
     * @param context used to lookup other directories on the file system
     * @param cId     the content identifier of the audiobook
     * @return Complete path to audio content directory
     */
    public File getContentDirectory(Context context, String cId) {
        String contentDirectory = getAudioDir(context) + File.separator + cId;
        return new File(contentDirectory);
    }

    /**
     * Get root directory for cover art thumbnails
     *
     * @param context used to lookup other directories on the file system
     * @return Complete path to thumbnails directory
     */
    public File getThumbnailRootDirectory(Context context) {
        return new File(getCoverArtDir(context));
    }

    /**
     * Get root directory for audio files
     *
     * @param context used to lookup other directories on the file system
     * @return Complete path to audio root directory
     */
    public File getAudioRootDirectory(Context context) {
        return new File(getAudioDir(context));
    }

    /**
     * Check to determine whether audio file exists locally
     *
     * @param context to use
     * @param chapter to check
     * @return True if the audio file for the given audiobook/chapter exists
     */
    public boolean audioFileExists(Context context, Chapter chapter) {

        // This name has no dashes between part and chapter and is never used for the result. Only
        // the dashed name built below decides the return value.
        String acmFile = getAudioDir(context) + File.separator + chapter.contentId + File.separator + chapter.contentId + "-" + chapter.partNumber.toString() + chapter.chapterNumber.toString() + ".mp3";
        File hasAcm = new File(acmFile);

        if (hasAcm.exists()) {
            String mp3File = getAudioDir(context) + File.separator + chapter.contentId + File.separator + chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber + ".mp3";
        }
        String mp3File = getAudioDir(context) + File.separator + chapter.contentId + File.separator + chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber + ".mp3";
        File hasFile = new File(mp3File);

        return hasFile.exists();
    }

    /**
     * Create audio file for the given audiobook chapter
     *
     * @param context to use
     * @param chapter to use
     * @return Audio file for given chapter with naming convention <content-id>-<part-number>-<chapter-number>.mp3
     * @throws IOException
     */
    public File getChapterFile(Context context, Chapter chapter) throws IOException {

        String fileName = getAudioDir(context) + File.separator + chapter.contentId + File.separator + chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber + ".mp3";

        File chapterFile = new File(fileName);
        // Creates the content directory so the caller can write the file straight away. Even a
        // pure existence check like chapterExists creates directories.
        if (!chapterFile.getParentFile().exists())
            chapterFile.getParentFile().mkdirs();

        return chapterFile;
    }

    /**
     * Check to determine whether given chapter exists locally
     *
     * @param context to use
     * @param chapter to evaluate
     * @return True if the chapter exists
     */
    public boolean chapterExists(Context context, Chapter chapter) throws IOException {
        return getChapterFile(context, chapter).exists();
    }

    /**
     * Delete the chapter audio files for the given content and
     * its content directory if that is left empty.
     *
     * @param content       content being deleted
     * @param keepCoverArt  not used
     */
    public void deleteMedia(Context context, Content content, boolean keepCoverArt) throws AudioEngineException {

        File chapterFile = null;
        ArrayList<Chapter> chapters = (ArrayList) content.chapters;
        Timber.tag(TAG).d("Deleting " + chapters.size() + " chapters...");

        /* Delete each chapter for this audiobook */
        for (Chapter c : chapters) {
            try {
                // If the first chapter fails here, chapterFile is still null and delete throws. A
                // later failure deletes the previous chapter's file again.
                chapterFile = this.getChapterFile(context, c);
            } catch (IOException e) {
                Timber.tag(TAG).e("Exception creating local file: " + e.getMessage());
            }
            chapterFile.delete();
        }

        /* Check for content directory and delete if empty */
        File dir = this.getContentDirectory(context, content.contentId);
        if (dir.exists() && dir.isDirectory()) {
            // File.delete removes a directory only when it is empty, so a directory that still
            // holds files stays in place.
            dir.delete();
        }

        dir.delete();

    }

    private void deleteAll(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteAll(child);

        fileOrDirectory.delete();

    }

    /**
     * Calculate the amount of storage available in the directory used for app data.
     *
     * @return Number of bytes available, or 0 if it cannot be determined.
     */
    public long getAvailableStorage(Context context) {

        String storageDirectory;
        File defaultDirectory = context.getExternalFilesDir(null);
        if (sdCardMounted(defaultDirectory)) {
            storageDirectory = context.getExternalFilesDir(null).getAbsolutePath();
        } else {
            storageDirectory =context.getFilesDir().getAbsolutePath();
        }
        try {
            StatFs stat = new StatFs(storageDirectory);
            // The casts to long come before the multiply to avoid int overflow on large volumes.
            // Any StatFs failure is reported as 0 bytes, which makes checkAvailableStorage report
            // low storage.
            return ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        } catch (RuntimeException ex) {
            return 0;
        }
    }


    /**
     * Check the amount of storage available that can be used to store application data.
     *
     * @return True if there is enough storage; false otherwise.
     */
    public boolean checkAvailableStorage(Context context) {
        // Enough storage means at least 10 MB (10,485,760 bytes) free.
        return getAvailableStorage(context) >= LOW_STORAGE_THRESHOLD;
    }

    /**
     * Translates the given size into MB, KB, or B as appropriate
     *
     * @param size to evaluate
     * @return  String containing the value and units
     */
    public String size(long size) {
        String hrSize;
        float k = 1024;
        float m = k * k;
        // MB values keep up to two decimals (1,572,864 becomes "1.5MB"), while KB values are
        // truncated integers (1,500 becomes "1KB").
        if (size / (int) m > 0) {
            DecimalFormat dec = new DecimalFormat("#.##");
            hrSize = dec.format(size / m).concat("MB");
        } else if ((size / (int) k) > 0) {
            hrSize = String.valueOf(size / (int) k).concat("KB");
        } else {
            hrSize = String.valueOf(size).concat("B");
        }
        return hrSize;
    }

    /**
     * Delete the given file or directory
     * This will cause everything in the given directory
     * to get deleted.
     *
     * @param aPath File or directory to delete
     */
    public void delete(File aPath) {
        if (aPath.exists()) {
            if (aPath.isDirectory()) {
                // listFiles returns null when the directory can't be read, and this loop then
                // throws. Children are removed first because a directory must be empty before it
                // can be deleted.
                for (File child : aPath.listFiles()) {
                    delete(child);
                }
                aPath.delete();
            }
            if (aPath.isFile()) {
                aPath.delete();
            }
        }
    }

}
