/*
 * Host-supplied device, session and version details, plus per-event screen and ear-path state.
 */
package com.quanerel.audioengine.listening;

public interface ListeningSource {
    String getUuid();

    String getSessionId();

    AudioEngineInfo getAudioEngineInfo();

    SystemInfo getSystemInfo();

    String getScreenState();

    String getPathToEar();
}
