/*
 * Reads a file that another writer is still extending, up to a known final length. Reads go
 * through a buffer of the given size. Before each refill, read polls the file length every 100 ms
 * until a full buffer, or the rest up to the final length, is on disk. seekTo likewise waits until
 * the file reaches the target position, then moves the channel there.
 */
package com.quanerel.audioengine.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GrowingFileInputStream extends InputStream implements SeekableInputStream {
    @SuppressWarnings("unused")
    private static final String TAG = "GrowingFileInputStream";

    protected File file;
    protected FileInputStream fis;
    /**
     * Number of bytes the stream delivers in total; read returns -1 once bytesRead reaches it.
     */
    protected long finalLength;
    protected byte[] buf;
    protected int mBufferIndex;
    /**
     * Absolute position in the file of the next byte, set by seekTo and advanced by read.
     */
    protected long bytesRead;

    private int readCount;

    public GrowingFileInputStream(File p_File, long p_InitialRange, int p_BufferSize) throws FileNotFoundException {
        file = p_File;
        finalLength = p_InitialRange;
        bytesRead = 0;
        readCount = 0;
        buf = new byte[p_BufferSize];
        mBufferIndex = buf.length;
        fis = new FileInputStream(p_File);
    }

    @Override
    public void seekTo(long position) throws IOException {
        long fileLength = file.length();
        // Polls every 100 ms; an interrupt does not end this wait.
        while (fileLength < position) {
            try {
                fileLength = file.length();
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        // The channel position is absolute, and the buffer is emptied so the next read refills
        // from the new position.
        fis.getChannel().position(position);
        mBufferIndex = buf.length;
        bytesRead = position;
    }

    @Override
    public int read() throws IOException {
        if (bytesRead == getFinalLength()) {
            return -1;
        } else if (!haveBufferedBytes()) {
            while (!isByteAvailable()) {
                try {
                    file.length();
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
            fillBuffer();
        }
        bytesRead++;
        return readAByte();
    }

    @SuppressWarnings("resource")
    protected int readAByte() throws IOException {
        return buf[mBufferIndex++] & 0xff;
    }

    protected boolean haveBufferedBytes() {
        return mBufferIndex < buf.length;
    }

    protected void fillBuffer() throws IOException {
        fis.read(buf);
        mBufferIndex = 0;
    }

    protected boolean isByteAvailable() {
        long fileSize = file.length();
        // Needs a whole buffer past the current position, capped at finalLength. With a 4096-byte
        // buffer, bytesRead 8192 and finalLength 10000, the file must hold 10000 bytes.
        long bytesToRead = bytesRead + buf.length;
        if (bytesToRead > finalLength)
            bytesToRead = finalLength;
        return fileSize >= bytesToRead;
    }

    protected long getFinalLength() {
        return finalLength;
    }

    @Override
    public void close() throws IOException {
        super.close();
        fis.close();
    }

}
