/*
 * Fills the service field of an AccountEngine from a Provider, so the engine gets its REST service
 * after it is constructed. The component obtains this injector through create(), and each
 * injectMembers call asks the provider again.
 */
package com.quanerel.audioengine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountEngine_MembersInjector implements MembersInjector<AccountEngine>
{
    private final Provider<AudioEngineService> mAudioEngineServiceProvider;

    public AccountEngine_MembersInjector(Provider<AudioEngineService> mAudioEngineServiceProvider)
    {
        // The assert only runs when JVM assertions are enabled; otherwise a null provider fails
        // later, inside injectMembers.
        assert mAudioEngineServiceProvider != null;
        this.mAudioEngineServiceProvider = mAudioEngineServiceProvider;
    }

    @Override
    public void injectMembers(AccountEngine instance)
    {
        if (instance == null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        instance.mAudioEngineService = mAudioEngineServiceProvider.get();
    }

    public static MembersInjector<AccountEngine> create(Provider<AudioEngineService> mAudioEngineServiceProvider)
    {
        return new AccountEngine_MembersInjector(mAudioEngineServiceProvider);
    }
}
