/*
 * Resolves a chapter URI to a decrypting input stream over that chapter's file in the app's audio
 * storage, and reports the chapter's length. Both methods parse the URI's last path segment as
 * contentId-part-chapter, look the chapter up synchronously through the injected
 * PersistenceEngine, and use its stored size and key. The constructor completes component
 * injection, which both methods need before use.
 */
package com.quanerel.audioengine.mobile;

import android.content.Context;

import com.quanerel.audioengine.crypt.MrCrypto;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.exceptions.MrCryptoException;
import com.quanerel.audioengine.io.CryptoGrowingFileInputStream;
import com.quanerel.audioengine.io.FileResolver;
import com.quanerel.audioengine.io.SeekableInputStream;
import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.Chapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.inject.Inject;

import timber.log.Timber;

public class QuanerelFileResolver implements FileResolver {
    private static final String TAG = "QuanerelFileResolver";
    private String mSession;
    @Inject PersistenceEngine mPersistenceEngine;
    protected Context mContext;
    private StorageUtils storageUtils;
    /**
     * Both methods replace this with a fresh MrCrypto built with the same 10 * 2048 = 20480
     * argument before using it.
     */
    private MrCrypto mrc = new MrCrypto(10* 2048);
    public QuanerelFileResolver(Context context, String session) throws AudioEngineException {
        mContext = context;
        mSession = session;
        storageUtils = new StorageUtils();
        MobileEngineComponent mobileEngineComponent = AudioEngine.getMobileEngineComponent();
        mobileEngineComponent.inject(this);
    }

    @Override
    public SeekableInputStream getSeekableInputStream(String uri) throws FileNotFoundException, IOException, AudioEngineException {
        Timber.tag(TAG).i("Need file for " + uri);
        // Takes the text between the last slash and the first dot, e.g. /books/abc-1-3.mp3 gives
        // abc-1-3, split into abc, 1 and 3; a URI with fewer than three dash parts or a first dot
        // before the last slash throws, and a contentId must not contain a dash.
        final String rightPart = uri.substring(uri.lastIndexOf("/") + 1, uri.indexOf("."));
        String[] parts = rightPart.split("-");
        Timber.tag(TAG).d("URI parsing result is Content " + parts[0] + ", Part " + parts[1] + ", Chapter " + parts[2]);
        Chapter chapter = mPersistenceEngine.getChapter(parts[0], Integer.valueOf(parts[1]), Integer.valueOf(parts[2]))
                .toBlocking().first();
        // The whole URI, not just its last segment, is appended to the audio directory string, so
        // the URI must be a path relative to that directory.
        final File chapterFile = new File(storageUtils.getAudioDir(mContext) + uri);
        Timber.tag(TAG).i("Trying to get file: " + chapterFile.getAbsolutePath());
        Timber.tag(TAG).d("File size on disk: " + chapterFile.length());
        long size = Long.valueOf(chapter.size.intValue());
        Timber.tag(TAG).i("File Size: " + size);
        // When no chapter row matches, getChapter emits null and the chapter.size read above
        // already throws a NullPointerException.
        String mrv = chapter.key;

        try {
            mrc = new MrCrypto(10* 2048);
            // The stream gets the file, its stored size, the cipher, the chapter key and a 1024 *
            // 1024 = 1048576 argument; a MrCryptoException becomes a plain IOException whose
            // message appears only in the log.
            return new CryptoGrowingFileInputStream(chapterFile, size, mrc,
                    mrv, 1024 * 1024);
        } catch (MrCryptoException e) {
            Timber.tag(TAG).e("Exception getting crypto file stream: " + e.getMessage());
            throw new IOException();
        }
    }

    @Override
    public long getLength(String uri) {
        // Returns what MrCrypto.originalSize derives from the stored chapter size, not the length
        // of the file on disk.
        mrc = new MrCrypto(10* 2048);
        final String rightPart = uri.substring(uri.lastIndexOf("/") + 1, uri.indexOf("."));
        String[] parts = rightPart.split("-");
        Chapter chapter =  mPersistenceEngine.getChapter(parts[0], Integer.valueOf(parts[1]), Integer.valueOf(parts[2]))
                .toBlocking().first();
        return mrc.originalSize(chapter.size.intValue());
    }
}
