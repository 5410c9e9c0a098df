/*
 * Stores the endpoint, session and log level and builds each engine from them, as a singleton
 * within the component. It includes NetworkModule so the component can also supply an
 * AudioEngineService.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.config.LogLevel;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(includes = NetworkModule.class)
public class CoreEngineModule
{
    private String mEndPoint;
    private String mSessionId;
    private LogLevel mLogLevel;


    public CoreEngineModule(String endPoint, String sessionId, LogLevel loglevel)
    {
        // Values are stored as given with no null checks and go straight into the engine
        // constructors.
        mSessionId = sessionId;
        mEndPoint = endPoint;
        mLogLevel = loglevel;
    }

    /**
     * Provide Account Engine
     */
    @Provides
    @Singleton
    AccountEngine provideAccountEngine()
    {
        // Each engine builds and injects itself through its own DaggerAudioEngineComponent, so
        // these three values reach its network setup that way.
        return new AccountEngine(mEndPoint, mSessionId, mLogLevel);
    }

    /**
     * Provide Content Engine
     */
    @Provides
    @Singleton
    ContentEngine provideContentEngine(AudioEngineService audioEngineService)
    {
        return new ContentEngine(mEndPoint, mSessionId, mLogLevel);
    }
}
