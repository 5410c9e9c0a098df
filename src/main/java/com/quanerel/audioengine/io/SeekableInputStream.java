/*
 * Input that can jump to an absolute byte position for later reads.
 */
package com.quanerel.audioengine.io;

import java.io.IOException;

public interface SeekableInputStream {
    void seekTo(long position) throws IOException;
}
