/*
 * Byte stream of decrypted data read from a file that may still be growing. A
 * GrowingFileInputStream feeds the encrypted bytes to MrCrypto, which hands back one plaintext
 * chunk at a time into decryptedBuf. read serves bytes from that buffer and asks for the next
 * chunk when it is used up. seekTo turns a plaintext position into the start of its chunk on disk
 * plus an offset inside the chunk, which the next refill skips.
 */
package com.quanerel.audioengine.io;

import com.quanerel.audioengine.crypt.MrCrypto;
import com.quanerel.audioengine.exceptions.MrCryptoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CryptoGrowingFileInputStream extends InputStream implements SeekableInputStream {
    @SuppressWarnings("unused")
    private final static String TAG = "CryptoGrowingFileInputStream";

    protected GrowingFileInputStream gfis;
    protected MrCrypto crypto;
    protected byte[] decryptedBuf;
    protected int decryptedIndex;
    protected int remainingSeekOffset;
    protected int endOfChunk;

    public CryptoGrowingFileInputStream(File p_File, long p_InitialRange, MrCrypto p_Crypto, String key, int p_BufferSize)
            throws FileNotFoundException, MrCryptoException {
        gfis = new GrowingFileInputStream(p_File, p_InitialRange, p_BufferSize);
        crypto = p_Crypto;
        crypto.decryptFrom(gfis, key);
        decryptedBuf = new byte[crypto.getChunkSize()];
        // Starting the index at the buffer's end makes the first read decrypt a chunk.
        decryptedIndex = decryptedBuf.length;
        endOfChunk = decryptedBuf.length;
        remainingSeekOffset = 0;
    }

    @Override
    public void seekTo(long position) throws IOException {
        int chunkOnDiskSize = crypto.getChunkOnDiskSize();
        int chunkSize = crypto.getChunkSize();
        int chunkStreamSize = chunkOnDiskSize - chunkSize;
        long positionToSeek = position;

        long seekTo;
        // Plaintext positions map to chunks of chunkSize, while each chunk takes chunkOnDiskSize
        // bytes on disk, so the disk offset is chunkNumber times chunkOnDiskSize. For chunkSize
        // 1024, an on-disk size of 1040 and position 3000: chunk 2, remaining offset 952, disk
        // position 2080.
        long chunkNumber = positionToSeek / chunkSize;

        remainingSeekOffset = (int) (positionToSeek - (chunkNumber * chunkSize));

        seekTo = (chunkNumber * (chunkSize + chunkStreamSize));

        System.out.println("Seeking to position:" + position + " actual position: " + seekTo + " remaining: " + remainingSeekOffset);
        gfis.seekTo(seekTo);
        crypto.clearDone();
        // Marking the buffer as used up forces the next read to decrypt from the new disk
        // position, and endOfChunk goes back to the full length.
        decryptedIndex = decryptedBuf.length;
        endOfChunk = decryptedBuf.length;
    }

    @Override
    public void close() throws IOException {
        gfis.close();
    }

    @Override
    public int read() throws IOException {
        if (decryptedIndex >= decryptedBuf.length) {
            decryptedIndex = 0;
            // A pending seek offset becomes the start index within the freshly decrypted chunk,
            // and is used only once.
            if (remainingSeekOffset != 0) {
                decryptedIndex = remainingSeekOffset;
                remainingSeekOffset = 0;
            }
            try {
                int retVal = crypto.read(decryptedBuf, 0);
                if (retVal == -1) {
                    System.out.println("got -1 from crypto. returning -1");
                    return -1;
                } else if (retVal < decryptedBuf.length) {
                    // A short chunk marks the last one, and reads stop at endOfChunk. endOfChunk
                    // is reset to the full length on the next seek.
                    endOfChunk = retVal;
                }
            } catch (MrCryptoException e) {
                throw new IOException(e);
            }
            return decryptedBuf[decryptedIndex++] & 0xff;
        } else if (decryptedIndex >= endOfChunk) {
            System.out.println("endOflastChunk returning -1");
            return -1;
        } else {
            return decryptedBuf[decryptedIndex++] & 0xff;
        }

    }

}
