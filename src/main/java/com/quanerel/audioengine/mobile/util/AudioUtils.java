package com.quanerel.audioengine.mobile.util;

import android.util.Base64;

import com.quanerel.audioengine.AudioEngineService;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.mobile.AudioEngine;
import com.quanerel.audioengine.model.AudioEngineError;
import com.quanerel.audioengine.model.AudioKey;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.Playlist;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import retrofit.Response;

import rx.Observable;

import timber.log.Timber;

/**
 * AudioUtils
 * <p>
 * Utility class that contains various audio-related utility functions for
 * building the secure audio signature
 */

public class AudioUtils {

    private static final String TAG = "AudioUtils";

    /**
     * Filled by the mobile engine component during construction; every network call here goes
     * through it, so it must be set before buildURL or loadPlaylist run.
     */
    @Inject
    AudioEngineService mAudioEngineService;

    public AudioUtils() {
        AudioEngine.getMobileEngineComponent().inject(this);
    }

    /**
     * Create the HMAC-SHA1 signature, as a hex string, for use in the secure audio URL
     *
     * @param aMessage String containing the message to be signed
     * @param aKey     String containing the key to use for signing
     * @return String containing the hex encoded signature
     * @throws AudioEngineException
     */
    public String sStringToHMACMD5(String aMessage, String aKey) throws AudioEngineException {
        try {
            // Key and message are both taken as ASCII bytes, so any non-ASCII character is turned
            // into a replacement byte and the result no longer matches a signature made from the
            // real characters.
            SecretKeySpec k = new SecretKeySpec(aKey.getBytes("ASCII"), "HmacSHA1");
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(k);
            byte[] sig = m.doFinal(aMessage.getBytes("ASCII"));
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < sig.length; i++) {
                // Masking with 0xFF keeps negative bytes from expanding to ffffffxx. A single
                // digit gets a leading zero, so each byte is always two hex characters and a
                // 20-byte SHA-1 digest becomes 40 characters.
                String s = Integer.toHexString(sig[i] & 0xFF);
                if (s.length() == 1) stringBuffer.append('0');
                stringBuffer.append(s);
            }
            String sEncodedString = stringBuffer.toString();
            return sEncodedString;
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException ex) {
            Timber.tag(TAG).e("Exception [" + ex.getMessage() + "]");
            throw new AudioEngineException(AudioEngineError.AUDIO_KEY_ERROR, ex.getMessage());
        }
    }

    /**
     * Constructs the audio url with necessary parameters to create a new
     * URL object
     *
     * @param aAudioUrl   String containing url to the audio for download
     * @param aSessionId  String containing the licensee's session id
     * @param enc         String containing the encryption parameter
     * @param aCheckoutId String containing the licensee's checkout id
     * @param aAccountId  String containing the licensee's account id
     * @return URL containing the full signed audio url
     */
    public URL buildURL(String aAudioUrl, String aSessionId, String enc, String aCheckoutId, String aAccountId) throws AudioEngineException {
        String sAudioUrl = aAudioUrl;

        StringBuilder query = new StringBuilder();

        // now get our audio key from the server
        AudioKey key;
        Timber.tag(TAG).i("Getting audio key for secure audio url...");
        try {
            // Blocks the calling thread until the key request returns, so this must not be called
            // on the main thread.
            Response<AudioKey> response = mAudioEngineService.audioKey().toBlocking().first();
            if (response.isSuccess()) {
                key = response.body();
            } else {
                // A non-success response turns into an exception that is thrown here and passed on
                // as it is, so the caller gets UNAUTHORIZED, FORBIDDEN or HTTP_ERROR.
                throw processError(response);
            }

            // keep only the last path segment of the url
            String[] urlParts = aAudioUrl.split("/");
            String url = urlParts[(urlParts.length - 1)];

            // add the current date for our signature
            String url2sign = url + key.getAudioDate();

            // get our hashed signature
            Timber.tag(TAG).i("Getting hmac for secure audio url...");
            // The signed text is the file name followed directly by the server's audio date, with
            // no separator.
            String md5Signature = sStringToHMACMD5(url2sign, key.getAudioKey());

            // add our encoded signature to the query
            Timber.tag(TAG).i("Building signature...");
            // What gets Base64 encoded is the hex string's bytes, not the raw digest. NO_WRAP
            // keeps out line breaks that would split the query value.
            String b64Signature = Base64.encodeToString(md5Signature.getBytes(), Base64.NO_WRAP);
            // The signature is added without URL encoding, even though Base64 output can contain
            // '+', '/' and '='.
            query.append("?signature=" + b64Signature);
            // The URL is built as aAudioUrl with this query appended, so the incoming URL must not
            // already have a query string.
            query.append("&audio_date=" + URLEncoder.encode(key.getAudioDate(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new AudioEngineException(DownloadError.URL_ENCODING_ERROR, e.getMessage());
        } catch (AudioEngineException e) {
            throw e;
        } catch (Exception ex) {
            if (ex instanceof UnknownHostException) {
                throw new AudioEngineException(AudioEngineError.NETWORK_ERROR, ex.getMessage());
            } else {
                throw new AudioEngineException(DownloadError.UNKNOWN_DOWNLOAD_ERROR, ex.getMessage());
            }
        }

        // add our session id
        query.append("&sid=" + aSessionId);

        // add the checkout id if available
        if (aCheckoutId != null) {
            query.append("&checkout_id=" + aCheckoutId);
        }

        // add the account id if available
        if (aAccountId != null) {
            query.append("&account_id=" + aAccountId);
        }

        query.append("&encryption=" + enc);

        // The chunk size is always 20480, whatever the caller wants.
        query.append("&chunk_size=" + 20480);

        // add query strings to our url string
        sAudioUrl += query;

        URL audioUrl;
        try {
            audioUrl = new URL(sAudioUrl);
        } catch (MalformedURLException e) {
            throw new AudioEngineException(DownloadError.MALFORMED_URL_ERROR, e.getMessage());
        }
        return audioUrl;
    }

    private AudioEngineException processError(Response response) {
        AudioEngineException ex;
        // 401 and 403 get their own error types; every other non-success code is reported as a
        // generic HTTP error.
        if (response.code() == 401) {
            ex = new AudioEngineException(AudioEngineError.UNAUTHORIZED, response.message());
        } else if (response.code() == 403) {
            ex = new AudioEngineException(AudioEngineError.FORBIDDEN, response.message());
        } else {
            ex = new AudioEngineException(AudioEngineError.HTTP_ERROR, response.message());
        }
        return ex;
    }

    public rx.Observable<Response<Playlist>> loadPlaylist(String contentId, String accountId, String checkoutId, String encryptionLocation, int chunkSize) {
        return mAudioEngineService.playlist(contentId, accountId, checkoutId, encryptionLocation, chunkSize);
    }

}
