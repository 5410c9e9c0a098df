package com.quanerel.audioengine;

import com.quanerel.audioengine.config.LogLevel;
import com.quanerel.audioengine.model.Content;

import java.util.List;

import javax.inject.Inject;

import retrofit.Response;

import rx.Observable;

/**
 * A convenience class for getting an AudioEngine service object for your app.
 * The API calls take an account ID.
 */
public class AccountEngine implements SessionProvider
{
    private static final String TAG = "AccountEngine";

    /**
     * Read by the network module through getSessionId(), so a change here shows up in the requests
     * it builds.
     */
    protected String mSessionId;

    @Inject
    AudioEngineService mAudioEngineService;

    private final String mEndPoint;

    private LogLevel mLogLevel;
    /**
     * An account engine is a support tool used to access the account endpoints
     * of the AudioEngine API.
     *
     * @param endPoint  The service endpoint URL
     * @param session  The account session
     * @param logLevel log level, used to inspect network requests and responses
     */
    public AccountEngine(String endPoint, String session, LogLevel logLevel)
    {
        mEndPoint = endPoint;
        mSessionId = session;
        mLogLevel = logLevel;

        // Builds a fresh component for this instance only; the injected service is tied to this
        // endpoint, session provider and log level.
        DaggerAudioEngineComponent.builder()
            .networkModule(new NetworkModule(mEndPoint, this, mLogLevel))
            .build()
            .inject(this);
    }

    @Override
    public String getSessionId()
    {
        return mSessionId;
    }

    public void setSessionId(String sessionId)
    {
        // The session is stored before re-injecting, so the rebuilt service sees the new value
        // from its first request.
        mSessionId = sessionId;

        DaggerAudioEngineComponent.builder()
            .networkModule(new NetworkModule(mEndPoint, this, mLogLevel))
            .build()
            .inject(this);
    }

    /**
     * Get an individual content metadata object.
     */
    public Observable<Response<Content>> content(String accountId, String contentId)
    {
        return mAudioEngineService.content(accountId, contentId);
    }

    /**
     * Get a segment of the content list
     */
    public Observable<Response<List<Content>>> contentList(String accountId, Integer page, Integer pageSize)
    {
        // The match filter is always null here, so the account list is never filtered.
        return mAudioEngineService.contentList(accountId, page, pageSize, null);
    }
}
