/*
 * Builds the object graph for the mobile audio engine and fills the @Inject fields of engines,
 * tasks and services when asked. Builder.build checks or defaults the seven modules, then the
 * private constructor runs initialize once. initialize wires factories into providers in
 * dependency order: the HTTP client and Gson feed Retrofit, Retrofit feeds the service, the
 * service feeds the content engine, and the context plus SqlBrite feed the database. Most
 * providers are wrapped in ScopedProvider, so each of those objects is created on its first get()
 * and reused for the life of this component. Each inject overload passes its target to the
 * matching MembersInjector, which reads these shared providers.
 */
package com.quanerel.audioengine.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanerel.audioengine.AccountEngine;
import com.quanerel.audioengine.AudioEngineService;
import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.CoreEngineModule;
import com.quanerel.audioengine.CoreEngineModule_ProvideAccountEngineFactory;
import com.quanerel.audioengine.CoreEngineModule_ProvideContentEngineFactory;
import com.quanerel.audioengine.EncryptionModule;
import com.quanerel.audioengine.EncryptionModule_ProvideMrCryptoFactory;
import com.quanerel.audioengine.NetworkModule;
import com.quanerel.audioengine.NetworkModule_ProvideAudioEngineServiceFactory;
import com.quanerel.audioengine.NetworkModule_ProvideExecutorFactory;
import com.quanerel.audioengine.NetworkModule_ProvideOkHttpClientFactory;
import com.quanerel.audioengine.NetworkModule_ProvideRetrofitFactory;
import com.quanerel.audioengine.ParsingModule;
import com.quanerel.audioengine.ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory;
import com.quanerel.audioengine.ParsingModule_ProvideGsonBuilderFactory;
import com.quanerel.audioengine.ParsingModule_ProvideGsonFactory;
import com.quanerel.audioengine.crypt.MrCrypto;
import com.quanerel.audioengine.mobile.db.DatabaseModule;
import com.quanerel.audioengine.mobile.db.DatabaseModule_ProvideDatabaseFactory;
import com.quanerel.audioengine.mobile.db.DatabaseModule_ProvideSQLiteOpenHelperFactory;
import com.quanerel.audioengine.mobile.db.DatabaseModule_ProvideSqlBriteFactory;
import com.quanerel.audioengine.mobile.util.AudioUtils;
import com.quanerel.audioengine.mobile.util.AudioUtils_MembersInjector;
import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit.Retrofit;

/**
 * Holds one provider or members injector per binding. Only initialize assigns these fields, so
 * every object injected through the same component shares the same scoped instances.
 */
public final class DaggerMobileEngineComponent implements MobileEngineComponent {
  private Provider<OkHttpClient> provideOkHttpClientProvider;
  private Provider<AudioEngineTypeAdapterFactory> provideAudioEngineTypeAdapterFactoryProvider;
  private Provider<GsonBuilder> provideGsonBuilderProvider;
  private Provider<Gson> provideGsonProvider;
  private Provider<Executor> provideExecutorProvider;
  private Provider<Retrofit> provideRetrofitProvider;
  private Provider<AudioEngineService> provideAudioEngineServiceProvider;
  private Provider<ContentEngine> provideContentEngineProvider;
  private Provider<DownloadEngine> provideDownloadEngineProvider;
  private Provider<PlaybackEngine> providePlaybackEngineProvider;
  private Provider<PersistenceEngine> providePersistenceEngineProvider;
  private Provider<AccountEngine> provideAccountEngineProvider;
  private MembersInjector<AudioEngine> audioEngineMembersInjector;
  private MembersInjector<DownloadEngine> downloadEngineMembersInjector;
  private Provider<PlaybackTaskQueue> playbackTaskQueueProvider;
  private Provider<SharedPreferences> provideSharedPrefsProvider;
  private MembersInjector<PlaybackEngine> playbackEngineMembersInjector;
  private Provider<SqlBrite> provideSqlBriteProvider;
  private Provider<Context> provideContextProvider;
  private Provider<SQLiteOpenHelper> provideSQLiteOpenHelperProvider;
  private Provider<BriteDatabase> provideDatabaseProvider;
  private MembersInjector<PersistenceEngine> persistenceEngineMembersInjector;
  private MembersInjector<DeleteChapterTask> deleteChapterTaskMembersInjector;
  private MembersInjector<DeleteContentTask> deleteContentTaskMembersInjector;
  private Provider<MrCrypto> provideMrCryptoProvider;
  private MembersInjector<DownloadTask> downloadTaskMembersInjector;
  private MembersInjector<DownloadIntegrityChecker> downloadIntegrityCheckerMembersInjector;
  private MembersInjector<DownloadIntegrityCheck> downloadIntegrityCheckMembersInjector;
  private MembersInjector<PlayTask> playTaskMembersInjector;
  private MembersInjector<PlayNextTask> playNextTaskMembersInjector;
  private MembersInjector<QuanerelFileResolver> quanerelFileResolverMembersInjector;
  private MembersInjector<PlaybackService> playbackServiceMembersInjector;
  private MembersInjector<AudioUtils> audioUtilsMembersInjector;

  /**
   * Only Builder.build reaches this, after it has made sure every module field is non-null. The
   * assert runs only when Java assertions are enabled.
   */
  private DaggerMobileEngineComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order of assignments matters. Each factory is handed provider fields at creation time, so
   * a provider must be assigned before any line that passes it on, or the factory would capture
   * null. For example, provideRetrofitProvider is built only after the OkHttp, Gson and Executor
   * providers exist.
   */
  private void initialize(final Builder builder) {
    // ScopedProvider keeps the first object the factory returns and gives that same object to
    // every later get(), so the HTTP client is a single instance per component.
    this.provideOkHttpClientProvider =
        ScopedProvider.create(NetworkModule_ProvideOkHttpClientFactory.create(builder.networkModule));

    this.provideAudioEngineTypeAdapterFactoryProvider =
        ScopedProvider.create(
            ParsingModule_ProvideAudioEngineTypeAdapterFactoryFactory.create(builder.parsingModule));

    // This forms a chain from type adapter factory to GsonBuilder to Gson, and each step is cached
    // once. Every Gson consumer therefore sees the same registered adapters.
    this.provideGsonBuilderProvider =
        ScopedProvider.create(
            ParsingModule_ProvideGsonBuilderFactory.create(
                builder.parsingModule, provideAudioEngineTypeAdapterFactoryProvider));

    this.provideGsonProvider =
        ScopedProvider.create(
            ParsingModule_ProvideGsonFactory.create(builder.parsingModule, provideGsonBuilderProvider));

    this.provideExecutorProvider =
        ScopedProvider.create(NetworkModule_ProvideExecutorFactory.create(builder.networkModule));

    // Retrofit depends on the three scoped providers above, so it reuses the same client, Gson and
    // executor instances that any other consumer would get.
    this.provideRetrofitProvider =
        ScopedProvider.create(
            NetworkModule_ProvideRetrofitFactory.create(
                builder.networkModule,
                provideOkHttpClientProvider,
                provideGsonProvider,
                provideExecutorProvider));

    // The service comes from the cached Retrofit and is shared by the content engine and by the
    // AudioUtils injector below.
    this.provideAudioEngineServiceProvider =
        ScopedProvider.create(
            NetworkModule_ProvideAudioEngineServiceFactory.create(
                builder.networkModule, provideRetrofitProvider));

    // The content engine is the only engine here that depends on the network chain. Its first
    // get() therefore builds the client, Gson, Retrofit and service in turn.
    this.provideContentEngineProvider =
        ScopedProvider.create(
            CoreEngineModule_ProvideContentEngineFactory.create(
                builder.coreEngineModule, provideAudioEngineServiceProvider));

    // The download, playback and persistence engines come from factories that take no other
    // providers. Within this component, their own @Inject fields are filled only when one of the
    // inject overloads below is called on them.
    this.provideDownloadEngineProvider =
        ScopedProvider.create(
            MobileEngineModule_ProvideDownloadEngineFactory.create(builder.mobileEngineModule));

    this.providePlaybackEngineProvider =
        ScopedProvider.create(
            MobileEngineModule_ProvidePlaybackEngineFactory.create(builder.mobileEngineModule));

    this.providePersistenceEngineProvider =
        ScopedProvider.create(
            MobileEngineModule_ProvidePersistenceEngineFactory.create(builder.mobileEngineModule));

    // The account engine comes from the core module with no dependencies on other providers.
    this.provideAccountEngineProvider =
        ScopedProvider.create(
            CoreEngineModule_ProvideAccountEngineFactory.create(builder.coreEngineModule));

    // AudioEngine receives all five engine providers. Because they are scoped, every AudioEngine
    // injected by one component gets the same engine instances.
    this.audioEngineMembersInjector =
        AudioEngine_MembersInjector.create(
            provideContentEngineProvider,
            provideDownloadEngineProvider,
            providePlaybackEngineProvider,
            providePersistenceEngineProvider,
            provideAccountEngineProvider);

    this.downloadEngineMembersInjector =
        DownloadEngine_MembersInjector.create(
            provideContentEngineProvider, providePersistenceEngineProvider);

    // The queue has its own factory and a no-op members injector, so only its constructor does any
    // work. It is cached like the other singletons and is used here only by the playback engine
    // injector.
    this.playbackTaskQueueProvider =
        ScopedProvider.create(PlaybackTaskQueue_Factory.create(MembersInjectors.<PlaybackTaskQueue>noOp()));

    this.provideSharedPrefsProvider =
        ScopedProvider.create(ApplicationModule_ProvideSharedPrefsFactory.create(builder.applicationModule));

    // The playback engine is injected with the shared queue, the persistence engine and the shared
    // preferences.
    this.playbackEngineMembersInjector =
        PlaybackEngine_MembersInjector.create(
            playbackTaskQueueProvider, providePersistenceEngineProvider, provideSharedPrefsProvider);

    this.provideSqlBriteProvider =
        ScopedProvider.create(DatabaseModule_ProvideSqlBriteFactory.create(builder.databaseModule));

    // Context is the only binding here that is not wrapped in ScopedProvider, so each get() calls
    // into the application module again. In this graph its only consumer is the scoped
    // SQLiteOpenHelper, which asks for it at most once.
    this.provideContextProvider = ApplicationModule_ProvideContextFactory.create(builder.applicationModule);

    this.provideSQLiteOpenHelperProvider =
        ScopedProvider.create(
            DatabaseModule_ProvideSQLiteOpenHelperFactory.create(
                builder.databaseModule, provideContextProvider));

    // BriteDatabase combines the cached SqlBrite and SQLiteOpenHelper. Because it is scoped, every
    // persistence engine injected by this component works on the same BriteDatabase instance.
    this.provideDatabaseProvider =
        ScopedProvider.create(
            DatabaseModule_ProvideDatabaseFactory.create(
                builder.databaseModule, provideSqlBriteProvider, provideSQLiteOpenHelperProvider));

    this.persistenceEngineMembersInjector =
        PersistenceEngine_MembersInjector.create(provideDatabaseProvider);

    // Task injectors get a no-op injector for the AsyncTask supertype, so that step sets nothing.
    // Only the task's own fields are then assigned from the shared providers.
    this.deleteChapterTaskMembersInjector =
        DeleteChapterTask_MembersInjector.create(
            MembersInjectors.noOp(),
            providePersistenceEngineProvider,
            provideContentEngineProvider);

    this.deleteContentTaskMembersInjector =
        DeleteContentTask_MembersInjector.create(
            MembersInjectors.noOp(),
            provideContentEngineProvider,
            provideDownloadEngineProvider,
            providePersistenceEngineProvider);

    // Within this component, the crypto object is consumed only by DownloadTask injection.
    this.provideMrCryptoProvider =
        ScopedProvider.create(
            EncryptionModule_ProvideMrCryptoFactory.create(builder.encryptionModule));

    // DownloadTask has the widest set of dependencies among the tasks: three engines plus the
    // crypto object.
    this.downloadTaskMembersInjector =
        DownloadTask_MembersInjector.create(
            MembersInjectors.noOp(),
            providePersistenceEngineProvider,
            provideContentEngineProvider,
            provideDownloadEngineProvider,
            provideMrCryptoProvider);

    // The checker and the single check share the persistence engine; only the check also receives
    // the download engine.
    this.downloadIntegrityCheckerMembersInjector =
        DownloadIntegrityChecker_MembersInjector.create(
            MembersInjectors.noOp(),
            providePersistenceEngineProvider);

    this.downloadIntegrityCheckMembersInjector =
        DownloadIntegrityCheck_MembersInjector.create(
            MembersInjectors.noOp(),
            providePersistenceEngineProvider,
            provideDownloadEngineProvider);

    // PlayTask and PlayNextTask receive the same three engines, but in a different parameter
    // order. Each create call must match its own injector's signature.
    this.playTaskMembersInjector =
        PlayTask_MembersInjector.create(
            providePersistenceEngineProvider, provideContentEngineProvider, providePlaybackEngineProvider);

    this.playNextTaskMembersInjector =
        PlayNextTask_MembersInjector.create(
            provideContentEngineProvider, providePersistenceEngineProvider, providePlaybackEngineProvider);

    this.quanerelFileResolverMembersInjector =
        QuanerelFileResolver_MembersInjector.create(providePersistenceEngineProvider);

    // PlaybackService gets a no-op supertype step, then the shared preferences and playback engine
    // singletons.
    this.playbackServiceMembersInjector =
        PlaybackService_MembersInjector.create(
            MembersInjectors.noOp(), provideSharedPrefsProvider, providePlaybackEngineProvider);

    // AudioUtils needs only the service, which means its first use can trigger creation of the
    // whole network chain.
    this.audioUtilsMembersInjector =
        AudioUtils_MembersInjector.create(provideAudioEngineServiceProvider);
  }

  /**
   * Each overload delegates to exactly one injector. DeleteChapterTask, for example, calls inject
   * from its constructor so its fields are set before doInBackground reads them.
   */
  @Override
  public void inject(AudioEngine audioEngine) {
    audioEngineMembersInjector.injectMembers(audioEngine);
  }

  @Override
  public void inject(DownloadEngine downloadEngine) {
    downloadEngineMembersInjector.injectMembers(downloadEngine);
  }

  @Override
  public void inject(PlaybackEngine playbackEngine) {
    playbackEngineMembersInjector.injectMembers(playbackEngine);
  }

  @Override
  public void inject(PersistenceEngine persistenceEngine) {
    persistenceEngineMembersInjector.injectMembers(persistenceEngine);
  }

  @Override
  public void inject(DeleteChapterTask deleteChapterTask) {
    deleteChapterTaskMembersInjector.injectMembers(deleteChapterTask);
  }

  @Override
  public void inject(DeleteContentTask deleteContentTask) {
    deleteContentTaskMembersInjector.injectMembers(deleteContentTask);
  }

  @Override
  public void inject(DownloadTask downloadTask) {
    downloadTaskMembersInjector.injectMembers(downloadTask);
  }

  @Override
  public void inject(DownloadIntegrityChecker downloadIntegrityChecker) {
    downloadIntegrityCheckerMembersInjector.injectMembers(downloadIntegrityChecker);
  }

  @Override
  public void inject(DownloadIntegrityCheck downloadIntegrityCheck) {
    downloadIntegrityCheckMembersInjector.injectMembers(downloadIntegrityCheck);
  }

  @Override
  public void inject(PlayTask playTask) {
    playTaskMembersInjector.injectMembers(playTask);
  }

  @Override
  public void inject(PlayNextTask playNextTask) {
    playNextTaskMembersInjector.injectMembers(playNextTask);
  }

  @Override
  public void inject(QuanerelFileResolver quanerelFileResolver) {
    quanerelFileResolverMembersInjector.injectMembers(quanerelFileResolver);
  }

  @Override
  public void inject(PlaybackService queuedPlaybackService) {
    playbackServiceMembersInjector.injectMembers(queuedPlaybackService);
  }

  /**
   * No injector is stored for this type. The no-op injector leaves the object unchanged, so the
   * call has no effect on it.
   */
  @Override
  public void inject(AudioEngineProvider audioEngineProvider) {
    MembersInjectors.<AudioEngineProvider>noOp().injectMembers(audioEngineProvider);
  }

  @Override
  public void inject(AudioUtils audioUtils) {
    audioUtilsMembersInjector.injectMembers(audioUtils);
  }

  /**
   * Collects module instances before building. Each setter rejects null at once with
   * NullPointerException, and a later call replaces an earlier module. build decides which missing
   * modules are errors and which get defaults.
   */
  public static final class Builder {
    private NetworkModule networkModule;
    private ParsingModule parsingModule;
    private MobileEngineModule mobileEngineModule;
    private CoreEngineModule coreEngineModule;
    private ApplicationModule applicationModule;
    private EncryptionModule encryptionModule;
    private DatabaseModule databaseModule;

    private Builder() {
    }

    /**
     * The application, core engine and network modules have no default; if one is missing, build
     * throws IllegalStateException. The parsing, database, mobile engine and encryption modules
     * fall back to new no-arg instances stored on this builder, so a second build reuses those
     * same module objects. Each build returns a new component with its own scoped singletons.
     */
    public MobileEngineComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException("applicationModule must be set");
      }
      if (parsingModule == null) {
        this.parsingModule = new ParsingModule();
      }
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      if (mobileEngineModule == null) {
        this.mobileEngineModule = new MobileEngineModule();
      }
      if (coreEngineModule == null) {
        throw new IllegalStateException("coreEngineModule must be set");
      }
      if (networkModule == null) {
        throw new IllegalStateException("networkModule must be set");
      }
      if (encryptionModule == null) {
        this.encryptionModule = new EncryptionModule();
      }
      return new DaggerMobileEngineComponent(this);
    }

    /**
     * Returns this so calls can be chained, as in
     * builder().applicationModule(a).coreEngineModule(c).networkModule(n).build().
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      if (applicationModule == null) {
        throw new NullPointerException("applicationModule");
      }
      this.applicationModule = applicationModule;
      return this;
    }

    public Builder parsingModule(ParsingModule parsingModule) {
      if (parsingModule == null) {
        throw new NullPointerException("parsingModule");
      }
      this.parsingModule = parsingModule;
      return this;
    }

    public Builder databaseModule(DatabaseModule databaseModule) {
      if (databaseModule == null) {
        throw new NullPointerException("databaseModule");
      }
      this.databaseModule = databaseModule;
      return this;
    }

    public Builder mobileEngineModule(MobileEngineModule mobileEngineModule) {
      if (mobileEngineModule == null) {
        throw new NullPointerException("mobileEngineModule");
      }
      this.mobileEngineModule = mobileEngineModule;
      return this;
    }

    public Builder coreEngineModule(CoreEngineModule coreEngineModule) {
      if (coreEngineModule == null) {
        throw new NullPointerException("coreEngineModule");
      }
      this.coreEngineModule = coreEngineModule;
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      if (networkModule == null) {
        throw new NullPointerException("networkModule");
      }
      this.networkModule = networkModule;
      return this;
    }

    public Builder encryptionModule(EncryptionModule encryptionModule) {
      if (encryptionModule == null) {
        throw new NullPointerException("encryptionModule");
      }
      this.encryptionModule = encryptionModule;
      return this;
    }
  }
}
