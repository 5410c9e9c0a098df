package com.quanerel.audioengine.mobile;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import timber.log.Timber;

/**<p>
 * A very basic web server implementation using the HTTPCore API from Apache.  It supports the ability to
 * fun multiple requests simultaneously using the <tt>WorkerThread</tt> class.  The <tt>handleRequest</tt> method
 * should be implemented for a basic request and the <tt>handleRangeRequest</tt> should be implemented for handling
 * HTTP range requests.</p>
 * <p>
 * This class also implements the <tt>HttpRequestHandler</tt> class so it can handle all requests and determine,
 * based on the presence of the range header, if it should call <tt>handleRequest</tt> or <tt>handleRangeRequest</tt>
 * </p>
 *
 *
 * @see HttpRequestHandler
 * @see HttpHeaders#CONTENT_RANGE
 */
public class SimpleWebServer extends Thread implements HttpRequestHandler, HttpResponseInterceptor {


    public static int       mPORT;
    private static final String TAG = "SimpleWebServer";

    private ServerSocket     serversocket;
    private HttpParams       params;
    private HttpService      httpService;
    private boolean          isRunning = false;
    private boolean          shouldStop = true;
    public SimpleWebServer(int port) throws IOException {
        super();
        shouldStop = false;
        // Binding to loopback keeps the server reachable only from this device; port 0 picks a
        // free port.
        serversocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127,0,0,1}));
        // The chosen port is static, so a second server instance overwrites the value seen by all
        // callers.
        mPORT = serversocket.getLocalPort();
        Timber.tag(TAG).d("mPORT set to " + mPORT);
        // Set up HTTP params
        this.params = new BasicHttpParams();
        // A 5 second read timeout ends idle keep-alive connections; Nagle is off so small
        // responses go out at once.
        this.params
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "SimpleWebServer/1.1");

        // Set up the HTTP protocol processor
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());
        // Registering this as a response interceptor is what lets process() turn range replies
        // into 206 responses.
        httpproc.addInterceptor(this);

        // Set up request handlers
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The wildcard routes every URI to handle() on this object.
        registry.register("*", this);

        // Set up the HTTP service
        httpService = new HttpService(
                httpproc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());
        httpService.setParams(this.params);
        httpService.setHandlerResolver(registry);
    }

    /*
    * This starts up the server to just listen for connections from the port.  When one comes in it
    * is handed off to an instance of WorkerThread
    * @see java.lang.Thread#run()
      */
    public void run() {

        // The loop exits only after shutdown sets the flag; closing the socket makes accept()
        // throw so the flag gets rechecked.
        while (!shouldStop) {

            try {
                // Set up the socket
                Timber.tag(TAG).i("Listening for connection on port " + this.serversocket.getLocalPort());
                Socket socket = this.serversocket.accept();

                // Set up incoming HTTP connection
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                Timber.tag(TAG).i("Incoming connection from " + socket.getInetAddress());
                conn.bind(socket, this.params);

                //Start up a worker thread to handle the request
                Thread t = new WorkerThread(this.httpService, conn);
                // Worker threads are daemons so open client connections do not keep the process
                // alive.
                t.setDaemon(true);
                t.start();

            } catch (SocketException e) {
                Timber.tag(TAG).i("Streaming server caught socket exception, likely due to close. " + e.getMessage());
                // Either we've stopped listening or the client has
                // dropped the connection.
            } catch (InterruptedIOException ex) {
                Timber.tag(TAG).e("Streaming server caught interrupted I/O exception: " + ex.getMessage());
            } catch (IOException e) {
                Timber.tag(TAG).e("Streaming server caught I/O error making connection thread: " + e.getMessage());
            }
        }
        Timber.tag(TAG).i("Shutting down steaming server.");
        // isRunning is never set to true in this class, so it reports false even while listening.
        isRunning = false;

    }

    /*
    * Call this from another thread to shutdown our server.
      */
    public void shutdown() {
        //Set local flag
        Timber.tag(TAG).d("Shutdown requested...");
        // The flag is set before closing the socket so the loop sees it when accept() fails.
        shouldStop = true;
        try {
            //Close our socket
            serversocket.close();
        } catch (IOException e) {
            Timber.tag(TAG).e("Error closing socket!");
        }
    }

    /*
    * Gets whether or not our server is running.
      */
    public boolean isRunning() {
        return isRunning;
    }

    /*
    * This handles the request when the request is not specifically a range get request.
    * If it is we set the range start and end and call the method handleRangeRequest for
    * implementation by subclasses.
      */
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        long start = -1L;
        long end = -1L;
        //Check for range header.  If we have it parse it and send as part of our httprequest
        for (Header h : request.getAllHeaders()) {
            Timber.tag(TAG).d("Request Header: " + h.getName() + " => " + h.getValue());

            if (HttpHeaders.RANGE.equalsIgnoreCase(h.getName())) {
                String rangeHeader = h.getValue();
                // Assumes a form like bytes=100-200; a header with no '=' throws
                // ArrayIndexOutOfBoundsException.
                String range = rangeHeader.split("=")[1];
                String[] bounds = range.split("-");
                // A suffix range like bytes=-500 is read as start 0, end 500, not the last 500
                // bytes.
                if (bounds.length == 2 && range.startsWith("-")) {
                    start = 0L;
                    end = Long.valueOf(bounds[1]);
                } else if (bounds.length == 1 && range.endsWith("-")) {
                    start = Long.valueOf(bounds[0]);
                    end = -1L;
                } else {
                    // A list of ranges such as 0-1,5-6 fails to parse as a number here.
                    start = Long.valueOf(bounds[0]);
                    end = Long.valueOf(bounds[1]);
                }
            }

        }

        long length;
        // Both values stay -1 only when no Range header was found.
        if (start == -1L && end == -1L) {
            length = handleRequest(request, response, context);
        } else {
            //If we have range headers we set start and end
            context.setAttribute("RangeStart", start);
            context.setAttribute("RangeEnd", end);
            //Now we have the range attributesi we call handRangeRequest
            length = handleRangeRequest(request, response, context, start, end);

        }
        // FullLength is stored for every request, but only used when range attributes exist.
        context.setAttribute("FullLength", length);
    }

    /*
    * This is a sample implementation
    * Just set the response status line to 200 and set the entity for the
    * output.  I also set a long sleep in here to emulate a long request time and
    * demostrate the use of the worker thread to have the call not block.
      */
    public long handleRequest(HttpRequest request, HttpResponse response, HttpContext context) {
        response.setStatusCode(HttpStatus.SC_OK);
        long length = 0L;
        try {
            StringEntity body = new StringEntity("Hello World");

            //Very basic sleep to emulate a long request
            try {
                Thread.sleep(10000L);
            } catch (Exception e) { /* suppress */ }

            response.setEntity(body);
            // This measures the entity's toString text, not its content bytes.
            length = body.toString().length();
        } catch (UnsupportedEncodingException e) {
            Timber.tag(TAG).e("UnsupportedEncoding...");
        }
        return length;
    }

    /*
     * This is a sample implementation
     * Just set the response status line to rangestart-rangeEnd and set the entity for the output.
      */
    public long handleRangeRequest(HttpRequest request, HttpResponse response, HttpContext context, long start, long end) {
        response.setStatusCode(HttpStatus.SC_OK);
        int length=0;
        try {
            String s = new String("Hello World");
            length=s.length();
            // Range end is inclusive, hence end + 1; a range past 11 characters throws
            // StringIndexOutOfBoundsException.
            s = s.substring((int) start, (int) end + 1);
            StringEntity body = new StringEntity(s);
            response.setEntity(body);
        } catch (UnsupportedEncodingException e) {
            Timber.tag(TAG).e("UnsupportedEncoding...");
        }

        // Returns the full string length, 11, for the total after the slash in Content-Range.
        return length;
    }

    /*
    * If there are range headers this is called as a response interceptor.  We
    * set the required Content-Range header and return a 206 (partial content)
      */
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {


        Long rangeStart = (Long) context.getAttribute("RangeStart");
        Long rangeEnd = (Long) context.getAttribute("RangeEnd");
        Long fullLength = (Long) context.getAttribute("FullLength");
        if (rangeStart != null && rangeEnd != null) {
            // Auto-unboxing; a missing FullLength with an open end would throw a
            // NullPointerException at the assignment below.
            long start=rangeStart, end= rangeEnd;
            if (start == -1L){
                start=0;
            }
            if (end == -1L){
                // With an open end, end becomes the last byte index, e.g. bytes 100-999/1000.
                end = fullLength - 1;
            }

            response.setHeader("Content-Range", "bytes " + start + "-"
                    + end + "/" + fullLength);
            // Any range request becomes 206, overwriting an error status such as 404 set by the
            // handler.
            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
        }

        //Log response headers and status code
        for (Header h : response.getAllHeaders()) {
            Timber.tag(TAG).d("Response Header: " + h.getName() + " => " + h.getValue());
        }
        Timber.tag(TAG).d("RESPONSE CODE: " + response.getStatusLine().getStatusCode());
    }

    /*
    * This is a class that allows us spawn multiple threads to handle the
    * incoming HTTP request.  Most will clients will make these requests on a seperate
    * from their main ui thread but if it is on the ui thread or they sent multiple request all at once
    * we do not want to have any of them blocking the ui or the response to one request from blocking
    * the reponse to another, so we spawn a new thread to handle the actual request.
      */
    static class WorkerThread extends Thread {

        private final HttpService httpservice;
        private final HttpServerConnection conn;

        public WorkerThread(
                final HttpService httpservice,
                final HttpServerConnection conn
        ) {
            super();
            this.httpservice = httpservice;
            this.conn = conn;
        }

        public void run() {
            Timber.tag(TAG).d("New connection thread");
            // One context is reused for every request on this keep-alive connection; range
            // attributes are cleared before each request.
            HttpContext context = new BasicHttpContext(null);
            try {
                while (!Thread.interrupted() && this.conn.isOpen()) {
                    context.removeAttribute("RangeStart");
                    context.removeAttribute("RangeEnd");
                    this.httpservice.handleRequest(this.conn, context);
                }
            } catch (SocketTimeoutException e) {
                Timber.tag(TAG).i("Socket timed out.");
            } catch (ConnectionClosedException ex) {
                Timber.tag(TAG).d("Client closed connection. " + ex.getMessage());
            } catch (IOException ex) {
                Timber.tag(TAG).e("I/O error: " + ex.getMessage());
                ex.printStackTrace();
            } catch (HttpException ex) {
                Timber.tag(TAG).e("HTTP protocol violation: " + ex.getMessage());
            } finally {
                try {
                    // The connection is always shut down, whichever way the loop ended.
                    this.conn.shutdown();
                } catch (IOException ignore) {
                }
            } // end finally


        }
    }


}
