package com.quanerel.audioengine;

import com.quanerel.audioengine.config.LogLevel;
import com.quanerel.audioengine.model.Content;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import retrofit.Response;

import rx.Observable;

/**
 * Provides a convenient way to get Content object data from an endpoint
 * that provides data compatible with the AudioEngine API.
 */
public class ContentEngine implements SessionProvider
{
    private static final String TAG = "ContentEngine";

    protected String mSessionId;

    private final String mEndPoint;

    private final LogLevel mLogLevel;

    @Inject
    AudioEngineService mAudioEngineService;

    @Inject
    Gson mGson;


    public ContentEngine(String endPoint, String session, LogLevel logLevel)
    {
        mEndPoint = endPoint;
        mSessionId = session;
        mLogLevel = logLevel;

        // Each instance gets its own component, so Gson and the service are not shared with other
        // engines.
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

    public void setSessionId(String session)
    {
        mSessionId = session;

        DaggerAudioEngineComponent.builder()
            .networkModule(new NetworkModule(mEndPoint, this, mLogLevel))
            .build()
            .inject(this);
    }

    /**
     * Get an individual content metadata object.
     */
    public Observable<Response<Content>> content(String contentId)
    {
        return mAudioEngineService.content(contentId);
    }

    /**
     * Get a segment of the content list
     *
     * @param match filter map, sent as JSON when not null
     * @param page
     * @param pageSize
     *
     * @return Content objects
     */
    public Observable<Response<List<Content>>> contentList(Map<String, List<String>> match, Integer page, Integer pageSize)
    {
        // The filter map goes out as a single JSON query string, for example {"genre":["x"]}; when
        // null, no match parameter is sent.
        return mAudioEngineService.contentList(page, pageSize, match == null ? null : mGson.toJson(match));
    }
}
