/*
 * Resolves an installation path to a seekable input stream over its data, and gives that data's
 * length.
 */
package com.quanerel.audioengine.io;

import com.quanerel.audioengine.exceptions.AudioEngineException;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface FileResolver {
    SeekableInputStream getSeekableInputStream(String installationPath) throws IOException, AudioEngineException;

    long getLength(String installationPath) throws FileNotFoundException;
}
