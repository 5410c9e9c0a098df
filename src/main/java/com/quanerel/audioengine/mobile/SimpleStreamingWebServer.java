package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.io.FileResolver;
import com.quanerel.audioengine.io.SeekableInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

import timber.log.Timber;

/**<p>
 * A general implementation to support streamning audio to a player.  The <tt>handleRequest</tt> handles the
 * normal get request, no headers.  The <tt>handleRangeRequest</tt> handles a request with the range header (see http range
 * requests).
 *
 *
 */
public class SimpleStreamingWebServer extends SimpleWebServer {

    private static final String TAG = "SimpleStreamingWebServer";
    protected FileResolver resolver;

    public SimpleStreamingWebServer(int port, FileResolver resolver) throws IOException {
        super(port);
        this.resolver = resolver;
    }

    @Override
    public long handleRequest(HttpRequest request, HttpResponse response, HttpContext context) {
        //If this is a regular request, with no range header, return
        //a range request for the entire content length
        Timber.tag(TAG).i("Got regular request, calling range request with entire content length");
        // An end of -1 tells the range handler to use the full resolved length.
        return handleRangeRequest(request, response, context, 0L, -1L);
    }

    @Override
    public long handleRangeRequest(HttpRequest request, HttpResponse response, HttpContext context, long start, long end) {

        //If it's an open ended range request the end is the content length
        if (end == -1L) {
            try {
                // If the length lookup fails, end stays -1 and the 404 set here is later
                // overwritten by the 200 below.
                end = resolver.getLength(request.getRequestLine().getUri());
            } catch (Exception a) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            }
        } else {
            //If it's not an open ended range request the end is the request range + 1
            end++;
        }

        response.setStatusCode(HttpStatus.SC_OK);
        try {
            SeekableInputStream is = resolver.getSeekableInputStream(request.getRequestLine().getUri());
            is.seekTo(start);

            // The entity length is end - start, e.g. a 1000 byte file from start 200 sends 800
            // bytes.
            InputStreamEntity body = new InputStreamEntity((InputStream) is, end - start);
            response.setEntity(body);
        } catch (UnsupportedEncodingException e) {
            Timber.tag(TAG).e("UnsupportedEncodingException: " + e.getMessage());
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } catch (FileNotFoundException e) {
            Timber.tag(TAG).e("FileNotFound returing 404");
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } catch (Exception e) {
            Timber.tag(TAG).e("Unexpected exception returing 500. " + e.getMessage());
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

        long length = 0L;
        try {
            // The full length is resolved again and returned so the interceptor can write it after
            // the slash in Content-Range; 0 is returned if lookup fails.
            length = resolver.getLength(request.getRequestLine().getUri());
        } catch (Exception ignored) {
            //handled above, we check it when we set the response code
        }

        return length;
    }
}
