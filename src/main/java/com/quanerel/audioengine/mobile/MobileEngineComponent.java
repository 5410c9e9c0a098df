/*
 * Declares the singleton-scoped Dagger component that assembles bindings from the five listed
 * modules and exposes one members-injection method per class whose @Inject fields it fills.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.CoreEngineModule;
import com.quanerel.audioengine.EncryptionModule;
import com.quanerel.audioengine.mobile.db.DatabaseModule;
import com.quanerel.audioengine.mobile.util.AudioUtils;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(
        modules = {
                ApplicationModule.class,
                DatabaseModule.class,
                MobileEngineModule.class,
                CoreEngineModule.class,
                EncryptionModule.class
        }
)

public interface MobileEngineComponent {
    // Dagger picks the overload by the argument's static type, so only fields visible on that
    // declared type are filled.
    void inject(AudioEngine audioEngine);
    void inject(QuanerelFileResolver quanerelFileResolver);
    void inject(PersistenceEngine persistenceEngine);
    void inject(DownloadEngine downloadEngine);
    void inject(PlaybackEngine playbackEngine);
    void inject(PlaybackService playbackService);
    void inject(DownloadTask downloadTask);
    void inject(AudioEngineProvider audioEngineProvider);
    void inject(DownloadIntegrityChecker checker);
    void inject(DownloadIntegrityCheck downloadIntegrityCheck);
    void inject(AudioUtils audioUtils);
    void inject(DeleteContentTask deleteContentTask);
    void inject(DeleteChapterTask deleteChapterTask);
    void inject(PlayTask playTask);
    void inject(PlayNextTask playNextTask);

}
