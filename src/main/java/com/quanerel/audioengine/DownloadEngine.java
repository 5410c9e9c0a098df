package com.quanerel.audioengine;

import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
import com.quanerel.audioengine.exceptions.ContentNotFoundException;
import com.quanerel.audioengine.exceptions.DownloadNotFoundException;
import com.quanerel.audioengine.model.DownloadStatus;

/**
 * Download methods for content items.
 *
 */
public interface DownloadEngine
{
    /**
     * Delete download.
     *
     * @param contentId
     *            the content id
     */
    void delete(String contentId);

    /**
     * Delete individual chapter download
     *
     * @param contentId
     *            the content id
     * @param part
     *            the part number
     * @param chapter
     *            the chapter number
     */
    void delete(String contentId, Integer part, Integer chapter);

    /**
     * Delete all downloads.
     */
    void deleteAll();

    /**
     * Cancel content download.
     *
     * @param contentId
     *            the content id
     * @throws DownloadNotFoundException
     */
    void cancel(String contentId) throws DownloadNotFoundException;

    /**
     * Cancel chapter download.
     *
     * @param contentId
     *            the content id
     * @param part
     *            the part number
     * @param chapter
     *            the chapter number
     * @throws DownloadNotFoundException
     */
    void cancel(String contentId, Integer part, Integer chapter) throws DownloadNotFoundException;

    /**
     * Cancel all downloads.
     */
    void cancelAll();

    /**
     * Pause content download.
     *
     * @param contentId
     *            the content id
     * @throws DownloadNotFoundException
     */
    void pause(String contentId) throws DownloadNotFoundException;

    /**
     * Pause chapter download.
     *
     * @param contentId
     *            the content id
     * @param part
     *            the part number
     * @param chapter
     *            the chapter number
     * @throws DownloadNotFoundException
     */
    void pause(String contentId, Integer part, Integer chapter) throws DownloadNotFoundException;

    /**
     * Pause all downloads.
     */
    void pauseAll();

    /**
     * Download chapter file.
     *
     * @param contentId
     *            the content id
     * @param part
     *            the part number
     * @param chapter
     *            the chapter number
     * @param uri
     *            the download chapter uri
     * @param cookie
     *            the cookie
     * @throws AudioEngineException
     */
    void download(String contentId, Integer part, Integer chapter, String uri, String cookie, Boolean replace, Boolean override)
        throws AudioEngineException;

    /**
     * Get download status of chapter.
     *
     * @see com.quanerel.audioengine.model.DownloadStatus
     * @param contentId
     *            the content id
     * @param part
     *            the part number
     * @param chapter
     *            the chapter number
     * @return status the {@link com.quanerel.audioengine.model.DownloadStatus}
     * @throws ChapterNotFoundException
     */
    DownloadStatus getStatus(String contentId, Integer part, Integer chapter) throws ChapterNotFoundException;

    /**
     * Get download status of content.
     *
     * @see com.quanerel.audioengine.model.DownloadStatus
     * @param contentId
     *            the content id
     * @return status the {@link com.quanerel.audioengine.model.DownloadStatus}
     * @throws ContentNotFoundException
     */
    DownloadStatus getStatus(String contentId) throws ContentNotFoundException;

    /**
     * Get download progress of chapter.
     *
     * @see com.quanerel.audioengine.model.DownloadProgressEvent
     * @param contentId
     *            the content id
     * @param part
     *            the part number
     * @param chapter
     *            the chapter number
     * @return the current download progress for the chapter
     * @throws AudioEngineException
     */
    Integer getProgress(String contentId, Integer part, Integer chapter) throws AudioEngineException;

    /**
     * Get download progress of content.
     *
     * @see com.quanerel.audioengine.model.DownloadProgressEvent
     * @param contentId
     *            the content id
     * @return the current download progress for the content
     * @throws AudioEngineException
     */
    Integer getProgress(String contentId) throws AudioEngineException;
}
