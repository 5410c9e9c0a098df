// Stand-in for the Readium SDK launcher (org.readium.sdk.android.launcher, no registry serves it):
// only the members RDMWebViewController calls, written from that caller. A small HTTP server on
// host:port that answers GET /<base path><file> with the package's file (404 when it has none).
package org.readium.sdk.android.launcher.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.Package;

public class EpubServer {

    private static final String TAG = "EpubServer";

    private final String mHost;
    private final int mPort;
    private final Package mPackage;
    private final boolean mQuiet;
    private ServerSocket mSocket;

    public EpubServer(String host, int port, Package pckg, boolean quiet) {
        mHost = host;
        mPort = port;
        mPackage = pckg;
        mQuiet = quiet;
    }

    /** Starts listening on a background thread and returns. */
    public void startServer() {
        try {
            mSocket = new ServerSocket(mPort, 50, InetAddress.getByName(mHost));
        } catch (IOException e) {
            Log.e(TAG, "Cannot listen on " + mHost + ":" + mPort, e);
            return;
        }
        final ServerSocket socket = mSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        serve(client);
                    } catch (IOException e) {
                        // closed by stopServer, or the client went away
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void stopServer() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing the server socket", e);
            }
            mSocket = null;
        }
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not used
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        byte[] body = null;
        String mimeType = "application/octet-stream";
        if (parts.length >= 2 && "GET".equals(parts[0])) {
            String path = URLDecoder.decode(parts[1].replaceFirst("[?#].*$", ""), "UTF-8").substring(1);
            if (path.startsWith(mPackage.getBasePath())) {
                path = path.substring(mPackage.getBasePath().length());
            }
            body = mPackage.getContent(path);
            ManifestItem item = mPackage.getManifestItem(path);
            if (item != null) {
                mimeType = item.getMediaType();
            }
        }
        if (!mQuiet) {
            Log.d(TAG, requestLine + (body != null ? " 200" : " 404"));
        }
        OutputStream out = client.getOutputStream();
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null) {
            body = new byte[0];
        }
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
