/*
 * Downloads one chapter's audio in the background, records its status through the persistence and
 * download engines, and then picks what to download next. doInBackground waits for the integrity
 * check and confirms the chapter belongs to stored or freshly fetched content. It then marks the
 * chapter DOWNLOADING, fetches a playlist to find the chapter's path and key, builds a signed URL
 * and streams the body to the chapter file in blocks of up to 20480 bytes. Failures are recorded
 * in mError and mDownloadError rather than thrown. onPostExecute reads those fields to reset the
 * status and notify listeners, or on success marks the chapter DOWNLOADED and may queue the next
 * chapter or wrap to the first. A nested polling task reports progress while bytes are written,
 * and onCancelled uses the pause and cancel flags to choose between a PAUSED status and deleting
 * the content directory.
 */
package com.quanerel.audioengine.mobile;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.crypt.MrCrypto;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
import com.quanerel.audioengine.exceptions.ContentNotFoundException;
import com.quanerel.audioengine.exceptions.MrCryptoException;
import com.quanerel.audioengine.mobile.util.AudioUtils;
import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.AudioEngineError;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadProgressEvent;
import com.quanerel.audioengine.model.DownloadStatus;
import com.quanerel.audioengine.model.Playlist;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.inject.Inject;

import retrofit.Response;

import timber.log.Timber;

/**
 * One instance handles one chapter; its fields carry state between doInBackground on a worker
 * thread, onPostExecute or onCancelled on the main thread, and the polling task.
 */
public class DownloadTask extends AsyncTask<Void, Void, Void> {

		private static String TAG = DownloadTask.class.getSimpleName();

		//Dagger
		@Inject MrCrypto mMrCrypto;
		/**
		 * These injected engines are null until the constructor's inject call runs, so that call
		 * must come before any use.
		 */
		@Inject PersistenceEngine mPersistenceEngine;
		@Inject ContentEngine mContentEngine;
		@Inject DownloadEngine mDownloadEngine;

		//Dependencies
		private final StorageUtils mStorageUtils;
		/**
		 * Created directly for each task rather than injected; StorageUtils supplies the chapter
		 * file and content directory, and AudioUtils loads playlists and signs URLs.
		 */
		private final AudioUtils mAudioUtils;

		//DownloadTask args
		private final Chapter mChapter;
		/**
		 * Passed unchanged to the playlist call, the URL signing and any follow-on download
		 * request.
		 */
		private String mAccountId;
		private String mCheckoutId;
		/**
		 * These decide whether a successful download queues the next chapter, and whether reaching
		 * the last chapter wraps to the first.
		 */
		private Boolean mContinueToNext;
		private Boolean mWrap;

		//Current class state
		private Boolean mFinished;
		/**
		 * Set only by cancel() and pause(); onCancelled reads them to choose its cleanup, and the
		 * polling task stops emitting progress while either is set.
		 */
		private Boolean mCancel;
		private Boolean mPause;
		private Content mContent;
		/**
		 * Together with mDownloadError this is how the worker thread reports failure: each failure
		 * path in doInBackground sets both, and onPostExecute branches on mError.
		 */
		private Boolean mError;
		private DownloadEvent mDownloadEvent;
		private DownloadError mDownloadError;
		private DownloadStatus mCurrentStatus;
		/**
		 * Created here but started only once the body and output file are open in saveFile;
		 * onPostExecute and onCancelled stop it.
		 */
		private DownloadProgressTask mDownloadProgressTask;

		public DownloadTask(Chapter chapter, String checkoutId, String accountId, Boolean continueToNext, Boolean wrap) {
			this.mStorageUtils = new StorageUtils();
			this.mAudioUtils = new AudioUtils();
			this.mChapter = chapter;
			this.mCheckoutId = checkoutId;
			this.mAccountId = accountId;
			// A null flag defaults to true, so callers must pass false explicitly to turn off
			// continuation or wrapping.
			this.mContinueToNext = continueToNext != null ? continueToNext : true;
			this.mWrap = wrap != null ? wrap : true;

			//State management
			this.mFinished = false;
			this.mCancel = false;
			this.mPause = false;
			this.mError = false;

			// TAG is static, so this value is shared by every instance and reflects the most
			// recently constructed task.
			TAG = "DownloadTask"+chapter.partNumber+"-"+chapter.chapterNumber;

			// Injection runs before the progress task is built, because its polling reads
			// mDownloadEngine.
			AudioEngine.getMobileEngineComponent().inject(this);
			this.mDownloadProgressTask = new DownloadProgressTask();
		}

	@Override
		protected Void doInBackground(Void... params) {
			//For now, block the download task from doing anything until the DatabaseIntegrity check is done.
			while(AudioEngine.integrityCheckRunning){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			/**
			 * Check our DownloadEngine for status of download. If it doesn't contain the chapter,
			 * verify that what we are downloading is still part of the account now by calling
			 * content(contentId) to the API. If it succeeds, it will put the Content into persistence.
			 */
			try {
				Timber.tag(TAG).i("Getting chapter info...");
				// A chapter already in persistence takes its status from the download engine.
				// Otherwise the content is fetched by id, checked to include the chapter, stored,
				// and treated as NOT_DOWNLOADED.
				if(mPersistenceEngine.contains(mChapter)){
					mCurrentStatus = mDownloadEngine.getStatus(mChapter.contentId, mChapter.partNumber, mChapter.chapterNumber);
					Timber.tag(TAG).i("Current status is "+mCurrentStatus);
				}
				else{
					// Blocks this worker thread until the API call emits its first response.
					Response<Content> apiResponse = mContentEngine.content(mChapter.contentId)
							.toBlocking().first();
					if (!apiResponse.isSuccess()) {
						// processError fills both error fields from the HTTP code, so returning
						// null hands the outcome to onPostExecute.
						processError(apiResponse);
						return null;
					}
					mContent = apiResponse.body();
					if(mContent != null && mContent.contains(mChapter)){
						mPersistenceEngine.put(mContent);
						mCurrentStatus = DownloadStatus.NOT_DOWNLOADED;
					}
					else{
						mDownloadError = new DownloadError(DownloadError.CHAPTER_NOT_FOUND,
								"Requested chapter not found.",
								null, mChapter);
						mError = true;
						return null;
					}
				}
			} catch (ChapterNotFoundException cnfe) {
				Timber.tag(TAG).e("Exception getting chapter status: " + cnfe.getMessage());
				mDownloadError = new DownloadError(DownloadError.CHAPTER_NOT_FOUND, cnfe.getMessage(), null, mChapter);
				mError = true;
				return null;
			}catch (Exception ex){
				Timber.tag(TAG).e("Exception getting content: " + ex.getMessage());
				// UnknownHostException maps to a network error; any other exception becomes an
				// unknown download error.
				if(ex instanceof UnknownHostException){
					mDownloadError = new DownloadError(AudioEngineError.NETWORK_ERROR, ex.getMessage(), null, mChapter);
				}
				else{
					mDownloadError = new DownloadError(DownloadError.UNKNOWN_DOWNLOAD_ERROR,
							ex.getMessage(), null, mChapter);
				}
				mError = true;
				return null;
			}

			try{
				// The status becomes DOWNLOADING before any network work; onPostExecute later
				// moves it to DOWNLOADED or, for most errors, back to NOT_DOWNLOADED.
				mDownloadEngine.setStatus(mChapter, DownloadStatus.DOWNLOADING);
			}catch(ChapterNotFoundException cnfe){
				Timber.tag(TAG).w("ChapterNotFoundException setting status to DOWNLOADING for "+mChapter);
				mDownloadError = new DownloadError(DownloadError.CHAPTER_NOT_FOUND);
				mError = true;
				return null;
			}

			/**
			 * Here we've confirmed that the chapter DOES exist in our PersistenceEngine and that our
			 * PersistenceEngine -does- have details about it.
			 * The chapter STATUS should now be DOWNLOADING.
			 *
			 * Now we will call out to our AudioUtils to get a Playlist for the chapter.
			 */
			Playlist mPlaylist;
			Timber.tag(TAG).i("Getting playlist for " + mChapter.contentId);
			try {
				// A blocking call; an unsuccessful response is mapped to a download error by
				// processError.
				Response apiResponse = mAudioUtils
						.loadPlaylist(mChapter.contentId, mAccountId, mCheckoutId,
								"1",
								20480).toBlocking().first();

					if (!apiResponse.isSuccess()) {
						Timber.tag(TAG).e("Playlist call unsuccessful. " +
								apiResponse.code() +
								": " + apiResponse.message());
						processError(apiResponse);
						mError = true;
						return null;
					}
					mPlaylist = (Playlist) apiResponse.body();
					// A successful response with a null body is treated as a missing playlist.
					if (mPlaylist == null) {
						Timber.tag(TAG).e("Playlist call unsuccessful. Playlist null.");
						mDownloadError = new DownloadError(DownloadError.ERROR_GETTING_AUDIO_FILE,
								"Missing playlist.", null, mChapter);
						mError = true;
						return null;
					}
			} catch (Exception ex) {
				// The same mapping as for the content lookup: an unknown host becomes a network
				// error, and everything else an unknown download error.
				if(ex instanceof UnknownHostException){
					mDownloadError = new DownloadError(AudioEngineError.NETWORK_ERROR,
							ex.getMessage(), null, mChapter);
				}
				else{
					mDownloadError = new DownloadError(DownloadError.UNKNOWN_DOWNLOAD_ERROR,
							ex.getMessage(), null, mChapter);
				}

				mError = true;
				return null;
			}

			/**
			 * Once we have a playlist, we parse it and we find the current chapter in question.
			 */
			Chapter mAudioPath = mPlaylist.getChapter(mChapter.partNumber, mChapter.chapterNumber);
			Timber.tag(TAG).i("Got playlist of "+mPlaylist.getChapters().size()+" for "+mChapter.contentId);
			/* Now we can construct a signed download URL and open a connection to the audio */
			if (mAudioPath != null) {
				// buildURL signs mChapter.path and saveFile writes mChapter to persistence, so
				// both fields must be copied before either runs.
				mChapter.path = mAudioPath.path;//copy the audio path and key into mChapter
				mChapter.key = mAudioPath.key;

				Timber.tag(TAG).i("Getting audio key for " + mChapter);
				URL url;
				try{
					// The signed URL combines the path with the current session id, checkout and
					// account; a failure here stops before any connection is opened.
					url = mAudioUtils.buildURL(mChapter.path, AudioEngine.getInstance().getSessionId(),
							"1", mCheckoutId,
							mAccountId);
					Timber.tag(TAG).i("Signed audio url is "+url);
				}catch(AudioEngineException aee){
					Timber.tag(TAG).e("Exception constructing signed audio URL: "+aee.getMessage());
					mDownloadError = new DownloadError(DownloadError.ERROR_CONSTRUCTING_DOWNLOAD_URL, aee.getMessage(),
							null, mChapter);
					mError = true;
					return null;
				}

				/*
				 *	Once we have the signed URL, we open the connection and save the audio to disk.
				 */
				HttpURLConnection connection;
				try{
					// getConnection throws only on I/O failure; a reply other than 200 instead
					// sets the error fields and still returns the connection.
					connection = getConnection(url);
				}catch(IOException ioe){
					Timber.tag(TAG).e("Exception opening connection for audio: "+ioe.getMessage());
					mDownloadError = new DownloadError(DownloadError.ERROR_CONSTRUCTING_DOWNLOAD_URL);
					mError = true;
					return null;
				}

				try{
					// saveFile reports failures as AudioEngineException, whose code is copied into
					// the error; on a normal return mError stays false unless getConnection set
					// it.
					saveFile(connection);
				}
				catch(AudioEngineException ex){
					Timber.tag(TAG).e("Exception saving audio: "+ex.getMessage());
					mDownloadError = new DownloadError(ex.code, ex.getMessage(), null, mChapter);
					mError = true;
				}
			} else {
				Timber.tag(TAG).e("Did not find chapter in playlist!");
				mError = true;
				// mFinished also silences progress reporting, though the polling task has not been
				// started on this path.
				mFinished = true;
				mDownloadError = new DownloadError(DownloadError.CHAPTER_NOT_FOUND);
			}
			return null;
	}

		/**
		 * Maps the HTTP status to a download error code: 403 FORBIDDEN, 400
		 * CONTENT_NOT_PART_OF_ACCOUNT, 401 UNAUTHORIZED, 404 CONTENT_NOT_FOUND, and anything else
		 * HTTP_ERROR. A non-null body is cast to AudioEngineError for its message, and a null body
		 * leaves the message null. mError is set in every case.
		 */
		private void processError(Response re){
			Timber.tag(TAG).e("HTTP Error getting playlist: "+re.code());
			if(re.code() == 403){
				if(re.body() != null){
					mDownloadError = new DownloadError(DownloadError.FORBIDDEN, ((AudioEngineError)re.body()).message, null, mChapter);
				}else{
					mDownloadError = new DownloadError(DownloadError.FORBIDDEN, null, null, mChapter);
				}
			}
			else if(re.code() == 400){
				if(re.body() != null){
					mDownloadError = new DownloadError(DownloadError.CONTENT_NOT_PART_OF_ACCOUNT, ((AudioEngineError)re.body()).message, null, mChapter);
				}else{
					mDownloadError = new DownloadError(DownloadError.CONTENT_NOT_PART_OF_ACCOUNT, null, null, mChapter);
				}
			}
			else if(re.code() == 401){
				if(re.body() != null){
					mDownloadError = new DownloadError(DownloadError.UNAUTHORIZED, ((AudioEngineError)re.body()).message, null, mChapter);
				}else{
					mDownloadError = new DownloadError(DownloadError.UNAUTHORIZED, null, null, mChapter);
				}
			}
			else if(re.code() == 404){
				if(re.body() != null){
					mDownloadError = new DownloadError(DownloadError.CONTENT_NOT_FOUND, ((AudioEngineError)re.body()).message, null, mChapter);
				}else{
					mDownloadError = new DownloadError(DownloadError.CONTENT_NOT_FOUND, null, null, mChapter);
				}
			}else{
				if(re.body() != null){
                    mDownloadError = new DownloadError(DownloadError.HTTP_ERROR, ((AudioEngineError) re.body()).message, null, mChapter);
                } else {
                    mDownloadError = new DownloadError(DownloadError.HTTP_ERROR, null, null, mChapter);
                }
			}
			mError = true;
		}

		/**
		 * Both timeouts are 30 seconds. getResponseCode sends the request, so the status is known
		 * before saveFile reads the body; any status other than 200 marks the task finished and in
		 * error with the server's message.
		 */
		private HttpURLConnection getConnection(URL url) throws IOException{
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String errorMessage = connection.getResponseMessage();
				Timber.tag(TAG).e("Error response from HTTP server: " + errorMessage);
				mFinished = true;
				mError = true;
				mDownloadError = new DownloadError(DownloadError.HTTP_ERROR, errorMessage);
			}
			return connection;
		}

		/**
		 * Records the chapter size from Content-Length and stores the chapter. It then opens the
		 * body and the chapter file and copies the body in blocks of up to 20480 bytes, checking
		 * for cancellation after each block. Failures are rethrown as AudioEngineException with a
		 * download error code, and the finally block closes both streams and disconnects on every
		 * exit.
		 */
		private void saveFile(HttpURLConnection connection) throws AudioEngineException {
			int total = 0;
			int lengthOfFile = connection.getContentLength();//the total size of this audio file
			Timber.tag(TAG).d("Setting the chapter size to content length of http connection: "+lengthOfFile);
			// getContentLength returns -1 when the length is unknown; that value is replaced by
			// the byte count after the loop.
			mChapter.size = lengthOfFile;
			// put for a chapter not yet stored, update otherwise, so the size and the copied path
			// and key reach persistence before the first byte is read.
			if(!mPersistenceEngine.contains(mChapter)){
				mPersistenceEngine.put(mChapter);
			}else{
				mPersistenceEngine.update(mChapter);
			}
			//Get audio data from connection
			InputStream audio = null;
			FileOutputStream output = null;
			OutputStream writer;
			File chapterFile;
			try {
			try{
				// The read buffer matches the 20480-byte block used by the copy loop.
				audio = new BufferedInputStream(connection.getInputStream(), 20480);
				chapterFile = mStorageUtils.getChapterFile(AudioEngine.getContext(), mChapter);
			}catch(IOException ioe){
				Timber.tag(TAG).e("IOException getting output file for download: "+ioe.getMessage());
				throw new AudioEngineException(DownloadError.ERROR_WRITING_AUDIO, ioe.getMessage());
			}

			Timber.tag(TAG).d("Downloading file to " + chapterFile.getPath());
			try {
				output = new FileOutputStream(chapterFile);
				writer = output;
			} catch (FileNotFoundException e) {
				throw new AudioEngineException(DownloadError.ERROR_WRITING_AUDIO, e.getMessage());
			}
			//Handle encryption key
			try{
				if("1".equals("0")){
					mMrCrypto.encryptTo(output, mChapter.key);
				}
			}catch(MrCryptoException mce){
				throw new AudioEngineException(DownloadError.ERROR_WRITING_AUDIO, mce.getMessage());
			}

			//Save the audio file using the above OutputStream
			byte audioData[] = new byte[20480];
			// DOWNLOAD_STARTED is sent only after both the body and the output file have opened.
			mDownloadEvent = new DownloadEvent(DownloadEvent.DOWNLOAD_STARTED, null,
					null, mChapter);
			mDownloadEngine.notifyDownloadEvent(mDownloadEvent);

			// Runs on the shared thread pool so that progress is polled while this loop is still
			// reading.
			mDownloadProgressTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
			int count;
			int count_output = 0;
			// The loop is bounded by the Content-Length captured above; if the server sends no
			// length, getContentLength returns -1 and the loop reads until the stream ends.
			while (lengthOfFile < 0 || total < lengthOfFile) {
				// Example with a length of 50000: the inner loop fills 20480, then 20480 again,
				// then reads 9040 before the stream ends, so total goes 20480, 40960, 50000 and
				// the outer loop exits.
				try{
					//fill the buffer until it is full or the stream ends
					while( (20480 - count_output) > 0 && (count= audio.read(audioData, count_output, ( 20480 - count_output))) != -1) {
						// read may return fewer bytes than requested, so count_output accumulates
						// until the block is full or read returns -1.
						count_output += count;
						if(count_output == 20480)
							break;
					}
				}catch(IOException ioe){
					Timber.tag(TAG).e("IOException reading audio data: "+ioe.getMessage());
					throw new AudioEngineException(DownloadError.ERROR_READING_AUDIO, ioe.getMessage());
				}

				total += count_output;
				// Checked after each block: a cancelled task leaves saveFile at once, finally
				// closes the streams, and onCancelled runs instead of onPostExecute.
				if (isCancelled())
					return;
				try{
					if ("1".equals("1")){
						writer.write(audioData, 0, count_output);
					}else{
						mMrCrypto.write(audioData, 0, count_output);
					}
				} catch(IOException ioe){
					Timber.tag(TAG).e("IOException writing audio data: "+ioe.getMessage());
					throw new AudioEngineException(DownloadError.ERROR_WRITING_AUDIO, ioe.getMessage());
				}

				// An empty block means the stream has ended. With no known length that is the
				// normal end; with a known length the total is still short, so the download is
				// reported as stopped. For a 50000-byte file that drops after 30000 bytes, the
				// next pass reads 0 and throws.
				if (count_output == 0)
				{
					if (lengthOfFile < 0)
						break;
					throw new AudioEngineException("Download has stopped. Please check connection.");
				}
				// Reset so the next pass fills the buffer from index 0.
				count_output = 0;
			}//end while total < lengthOfFile
			// Without a Content-Length the chapter size is the byte count read.
			if (lengthOfFile < 0) {
				// Without this update the stored size would stay at -1.
				mChapter.size = total;
				mPersistenceEngine.update(mChapter);
			}

			Timber.tag(TAG).d("Done with part " + mChapter.partNumber  + ", mChapter " + mChapter.chapterNumber);
			/* Once audio data is downloaded, we close the streams. */
			try {
				if("1".equals("1")){
					// writer is the same stream as output, so closeQuietly in finally closes it a
					// second time, which FileOutputStream ignores.
					writer.close();
				}else{
					mMrCrypto.close();
				}
			} catch (IOException ioe) {
				Timber.tag(TAG).e("Exception closing audio file: " + ioe.getMessage());
				throw new AudioEngineException(DownloadError.ERROR_CLOSING_AUDIO_FILE, ioe.getMessage());
			} catch(MrCryptoException mce){
				Timber.tag(TAG).e("Exception closing audio file: " + mce.getMessage());
				throw new AudioEngineException(DownloadError.ERROR_CLOSING_AUDIO_FILE, mce.getMessage());
			}
			} finally {
				// Runs on every exit, including the cancellation return and thrown errors; audio
				// is still null if getting the body's input stream failed.
				closeQuietly(audio);
				closeQuietly(output);
				connection.disconnect();
			}
		}

		/**
		 * A close that accepts null and logs instead of throwing, so cleanup in finally cannot
		 * hide the exception that is already propagating.
		 */
		private void closeQuietly(Closeable closeable) {
			if (closeable == null)
				return;
			try {
				closeable.close();
			} catch (IOException ioe) {
				Timber.tag(TAG).e("Exception closing stream: " + ioe.getMessage());
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Void result) {
			// Only clears the polling flag; the polling loop exits after its current sleep.
			mDownloadProgressTask.stop();
			// The task is removed from the engine before any event is sent, on both the error and
			// the success path.
			mDownloadEngine.removeTask(mChapter);

			if(mError) {
				Timber.tag(TAG).w("There was an error during download.");
				// These two codes leave the stored status untouched; any other error moves the
				// chapter from DOWNLOADING back to NOT_DOWNLOADED.
				if(!mDownloadError.code.equals(DownloadError.CHAPTER_ALREADY_DOWNLOADING) &&
						!mDownloadError.code.equals(DownloadError.CHAPTER_ALREADY_DOWNLOADED)){
					//If its not already downloading or downloaded, we need to reset the status
					Timber.tag(TAG).w("Setting status to NOT_DOWNLOADED.");
					ContentValues contentValues = new ContentValues();
					contentValues.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
					mPersistenceEngine.update(mChapter, contentValues);
				}
				Timber.tag(TAG).e("Sending error " + mDownloadError);
				mDownloadEngine.notifyDownloadError(mDownloadError);

			} else {
				ContentValues contentValues = new ContentValues();
				contentValues.put("downloadStatus", DownloadStatus.DOWNLOADED.name());
				try {
					Timber.tag(TAG).i("Completed download of "+mChapter);
					Timber.tag(TAG).i("Updating chapter status in the persistence engine.");
					mPersistenceEngine.update(mChapter, contentValues);

					mDownloadEvent = new DownloadEvent(DownloadEvent.CHAPTER_DOWNLOAD_COMPLETED, "Download Complete.",
							null, mChapter);

					// A final progress event is sent here because the polling task has already
					// been told to stop.
					Integer chapterProgress = mDownloadEngine.getProgress(mChapter.contentId, mChapter.partNumber, mChapter.chapterNumber);
					Integer contentProgress = mDownloadEngine.getProgress(mChapter.contentId);
					mDownloadEngine.notifyDownloadProgress(new DownloadProgressEvent(mChapter, chapterProgress, contentProgress));

					Timber.tag(TAG).i("Notifying chapter complete...");
					mDownloadEngine.notifyDownloadEvent(mDownloadEvent);

					//Check for status of content now
					Timber.tag(TAG).i("Checking content status...");
					// When this chapter completes the whole content, a content-level event is sent
					// and neither continuation nor wrapping is attempted.
					if(mDownloadEngine.getStatus(mChapter.contentId) == DownloadStatus.DOWNLOADED){
						Timber.tag(TAG).i("Downloaded! Content complete as well.");
						mDownloadEvent = new DownloadEvent(DownloadEvent.CONTENT_DOWNLOAD_COMPLETED,
								"Download Complete.", new Content(mChapter.contentId), null);
						mDownloadEngine.notifyDownloadEvent(mDownloadEvent);
						return;
					}
					else{
						Timber.tag(TAG).i("NOT Downloaded!");
					}
				} catch (ContentNotFoundException e) {
					Timber.tag(TAG).e("Exception updating download status. " + e.getMessage());
					mDownloadEngine.notifyDownloadError(new DownloadError(DownloadError.ERROR_READING_STATUS,
							e.getMessage(), null, mChapter));
					return;
				} catch(AudioEngineException ae){
					Timber.tag(TAG).e("Exception updating download progress. " + ae.getMessage());
					//no rethrow: we still want to continue processing
				}

				/** If the following conditions are met:
				 * - continueToNext IS true
				 * - there are chapters left to download after the current
				 *
				 * THEN:
				 * - Call download for the next chapter with the same args
				 */

				boolean noNextChapter = false;
				if(mContinueToNext){
					Timber.tag(TAG).i("Continuing for next chapter if possible.");
					try {
						// Fetches the content from the API only if persistence lacks it, then
						// rebuilds mContent from the stored content and chapters so that
						// getNextChapter sees the full chapter list.
						if(!mPersistenceEngine.contains(new Content(mChapter.contentId))){
							Response<Content> apiResponse = mContentEngine.content(mChapter.contentId)
									.toBlocking().first();
							if(!apiResponse.isSuccess()){
								processError(apiResponse);
								return;
							}
							Content c = apiResponse.body();
							mPersistenceEngine.put(c);
						}
						mContent = mPersistenceEngine.getContent(mChapter.contentId).toBlocking().first();
						mContent.chapters = mPersistenceEngine.getChapters(mChapter.contentId).toBlocking().first();
						Chapter nextChapter = mContent.getNextChapter(
								mChapter.partNumber, mChapter.chapterNumber);
						Timber.tag(TAG).i("Next chapter is "+nextChapter+". Making download request.");
						// The next request reuses the same checkout, account and flags, so a chain
						// of tasks walks forward one chapter at a time.
						mDownloadEngine.download(nextChapter.contentId, nextChapter.partNumber,
								nextChapter.chapterNumber, mCheckoutId, mAccountId, mContinueToNext, mWrap);
						return;
					} catch (ChapterNotFoundException cnfe) {
						// Only this exception sets noNextChapter, which is what allows wrapping
						// below.
						Timber.tag(TAG).i("No next chapter found for " +mChapter);
						noNextChapter = true;
					} catch (AudioEngineException e) {
						Timber.tag(TAG).e("Exception calling download for next chapter. "+e.getMessage());
						//no rethrow: we still want to continue processing
					} catch (Exception ex){
						Timber.tag(TAG).e("Exception getting content: " + ex.getMessage());
						if(ex instanceof UnknownHostException){
							mDownloadError = new DownloadError(AudioEngineError.NETWORK_ERROR, ex.getMessage(), null, mChapter);
						}
						else{
							mDownloadError = new DownloadError(DownloadError.UNKNOWN_DOWNLOAD_ERROR,
									ex.getMessage(), null, mChapter);
						}
						mError = true;
					}
				}

				// Wrapping happens only when mWrap is set and the chapter had no successor;
				// noNextChapter is set only inside the continuation block, so wrapping also needs
				// mContinueToNext.
				if(!mWrap || !noNextChapter){
					return;
				}

				try{
					// Example: with chapters 1 to 5, finishing chapter 5 while chapter 2 is still
					// missing leaves the content not DOWNLOADED, so a request restarts at the
					// first chapter with the same flags; mContent was loaded in the continuation
					// block above.
					if(mDownloadEngine.getStatus(mChapter.contentId) != DownloadStatus.DOWNLOADED){
						Timber.tag(TAG).i("Wrapping download request!");
						mDownloadEngine.download(mContent.contentId, mContent.getFirstChapter().partNumber, mContent.getFirstChapter().chapterNumber,
								mCheckoutId, mAccountId, mContinueToNext, mWrap);
					}
				}catch(ContentNotFoundException cnfe){
					Timber.tag(TAG).e("Content found for "+mChapter);
					mDownloadEngine.notifyDownloadError(new DownloadError(DownloadError.CONTENT_NOT_FOUND,
							cnfe.getMessage(), null, mChapter));
				}catch(AudioEngineException ae){
					Timber.tag(TAG).e("Exception calling download for first chater. "+ae.getMessage());
				}
			}
		}

		/**
		 * Runs instead of onPostExecute after cancellation; the cancel and pause flags pick one of
		 * two cleanups, and with neither set only the polling stops.
		 */
		@Override
		protected void onCancelled(Void result) {
			ContentValues contentValues = new ContentValues();
			mDownloadProgressTask.stop();
			// A cancel resets the chapter to NOT_DOWNLOADED and deletes the whole content
			// directory, not just this chapter's file. It then reports DELETE_COMPLETE with the
			// content read back from persistence.
			if(mCancel) {
				// Cancelled by delete
				contentValues.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
				mPersistenceEngine.update(mChapter, contentValues);
				mDownloadEngine.removeTask(mChapter);
				mDownloadEngine.notifyDownloadEvent(new DownloadEvent(
						DownloadEvent.DOWNLOAD_CANCELLED, null, null, mChapter));

				//delete the content directory and notify the listener of the delete
				File contentDir = mStorageUtils.getContentDirectory(AudioEngine.getContext(), mChapter.contentId);
				mStorageUtils.delete(contentDir);
				Content c = mPersistenceEngine.getContent(mChapter.contentId).toBlocking().first();
				mDownloadEngine.notifyDownloadEvent(new DownloadEvent(DownloadEvent.DELETE_COMPLETE, null, c, null));
			} else if(mPause) {
				// Cancelled by pause
				contentValues.put("downloadStatus", DownloadStatus.PAUSED.name());
				// A pause stores PAUSED instead of resetting the status, and removes the task from
				// the engine.
				mPersistenceEngine.update(mChapter, contentValues);
				mDownloadEngine.removeTask(mChapter);
				mDownloadEngine.notifyDownloadEvent(new DownloadEvent(
						DownloadEvent.DOWNLOAD_PAUSED, null, null, mChapter));

				//notify the listener of the delete
				mDownloadEngine.notifyDownloadEvent(new DownloadEvent(DownloadEvent.DELETE_COMPLETE, null, null, mChapter));
			}
		}

		/**
		 * pause and cancel only set flags and do not stop the work themselves; the flags take
		 * effect in onCancelled and in the polling task's checks.
		 */
		void pause() {
			this.mPause = true;
		}

		void cancel(){
			Timber.tag(TAG).d("Cancelled call on DownloadTask for "+mChapter);
			this.mCancel = true;
		}

		boolean isPaused() {
			return mPause;
		}

		/**
		 * Runs alongside the download, reading the outer task's chapter and flags; its loop ends
		 * only when stop() clears mContinue.
		 */
		private class DownloadProgressTask extends AsyncTask<Void, Void ,Void> {
			private boolean mContinue;
			public DownloadProgressTask(){
				mContinue = true;
			}

			@Override
			protected Void doInBackground(Void... params) {
				while(mContinue){
					try {
						// Both progress values are read on every pass, but an event is sent only
						// while the download is not finished, cancelled, paused or in error.
						Integer chapterProgress = mDownloadEngine.getProgress(mChapter.contentId, mChapter.partNumber, mChapter.chapterNumber);
						Integer contentProgress = mDownloadEngine.getProgress(mChapter.contentId);
						if(!mFinished && !mCancel && !mPause && !mError && mContinue)
							mDownloadEngine.notifyDownloadProgress(new DownloadProgressEvent(mChapter, chapterProgress, contentProgress));
					} catch (ContentNotFoundException e) {
						Timber.tag(TAG).e("Exception updating progress. " + e.getMessage());
						mDownloadEngine.notifyDownloadError(new DownloadError(DownloadError.CONTENT_NOT_FOUND,
								e.getMessage(), null, mChapter));
						cancel(true);
					} catch (ChapterNotFoundException e) {
						Timber.tag(TAG).e("Exception updating progress. " + e.getMessage());
						mDownloadEngine.notifyDownloadError(new DownloadError(DownloadError.CHAPTER_NOT_FOUND,
								e.getMessage(), null, mChapter));
						cancel(true);
					} catch (AudioEngineException e) {
						Timber.tag(TAG).e("Exception updating progress. " + e.getMessage());
						mDownloadEngine.notifyDownloadError(new DownloadError(e.code,
								e.getMessage(), null, mChapter));
						cancel(true);
					}

					try {
						// Polls every 250 ms; an interrupt only cuts one wait short.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						Timber.tag(TAG).e("DownloadProgressTask interrupted. " + e.getMessage());
					}
				}
				return null;
			}

			public void stop(){
				mContinue = false;
			}
		}
	}
