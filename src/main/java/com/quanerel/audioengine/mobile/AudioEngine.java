package com.quanerel.audioengine.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.quanerel.audioengine.AccountEngine;
import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.CoreEngineModule;
import com.quanerel.audioengine.NetworkModule;
import com.quanerel.audioengine.SessionProvider;
import com.quanerel.audioengine.config.LogLevel;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.mobile.logging.QuanerelTree;
import com.quanerel.audioengine.model.AudioEngineError;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * This is the main audio engine entry point.  All access to engine specific components should go through this class.
 */
public class AudioEngine implements SessionProvider {

  private static final String TAG = "AudioEngine";

  private static Context mContext;
  private static String mSession;
  /**
   * Single engine instance; it is replaced whenever init sees a different session.
   */
  private static AudioEngine INSTANCE;

  private static MobileEngineComponent mMobileEngineComponent;

  /**
   * Set before the integrity task starts; nothing shown here clears it.
   */
  static boolean integrityCheckRunning = false;

  @Inject
  static ContentEngine mContentEngine;

  @Inject
  static DownloadEngine mDownloadEngine;

  @Inject
  static PlaybackEngine mPlaybackEngine;

  @Inject
  static PersistenceEngine mPersistenceEngine;

  @Inject
  static AccountEngine mAccountEngine;

  private static LogLevel logLevel;

  // private constructor prevents instantiation
  private AudioEngine() {
    NetworkModule networkModule;
    // The API root is the host app's string resource "audio_engine_root" where it has one.
    int setting = mContext.getResources().getIdentifier("audio_engine_root", "string", mContext.getPackageName());
    String endPoint = setting != 0 ? mContext.getString(setting) : "https://api.audiobooks.example/v3/";
    // The network module falls back to ERROR, but the core module gets logLevel as is; init sets it
    // before constructing, so it is never null here.
    if (logLevel != null) {
      networkModule =
          new NetworkModule(endPoint, this, logLevel);
    } else {
      networkModule =
          new NetworkModule(endPoint, this, LogLevel.ERROR);
    }

    mMobileEngineComponent =
        DaggerMobileEngineComponent.builder()
            .networkModule(networkModule)
            .coreEngineModule(new CoreEngineModule(endPoint, mSession, logLevel))
            .applicationModule(new ApplicationModule(mContext))
            .build();

    mMobileEngineComponent.inject(this);
  }

  /**
   * This method must be called before anything else. Typically this is called inside the onCreate() method of your Application class.
   *
   * @param context       The application context.
   * @param session       The session identifier.
   * @param logLevel The level of logging you'd like to have. (Please do not set it lower than ERROR in your native apps since it will
   *                      be released to production builds.)
   */
  public static void init(@NonNull Context context, @NonNull String session, LogLevel logLevel) {

    // Keeps the application context rather than the caller's, so an Activity passed in is not held
    // statically.
    mContext = context.getApplicationContext();
    // Removes every planted Timber tree, including ones the host app planted, before adding the
    // engine's own.
    Timber.uprootAll();
    Timber.plant(new QuanerelTree());

    // A new or changed session discards the old instance so the graph is rebuilt with the new
    // session; the same session keeps it.
    if (mSession == null || !mSession.equals(session)) {
      mSession = session;
      INSTANCE = null;
    }

    // Assigned before the constructor runs, so a graph built here gets the requested level.
    AudioEngine.logLevel = logLevel != null ? logLevel : LogLevel.ERROR;

    if (INSTANCE == null) {
      INSTANCE = new AudioEngine();
    }

    // check download integrity
    checkDownloadIntegrity();
    }

    /**
     * Clears all state read by initialized(), so every getter throws NOT_INITIALIZED until init
     * runs again; the injected engine fields keep their old values.
     */
    public static void reset() {
        mContext = null;
        mSession = null;
        INSTANCE = null;
        mMobileEngineComponent = null;
    }

  protected static AudioEngine getInstance() throws AudioEngineException {
    if (!initialized()) {
      throw new AudioEngineException(AudioEngineError.NOT_INITIALIZED,
        "Audio Engine has not been initialized.");
    }
    return INSTANCE;
  }

  private static void checkDownloadIntegrity() {
    integrityCheckRunning = true;
    DownloadIntegrityChecker integrityCheckTask = new DownloadIntegrityChecker();
    integrityCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * All four must be set; setSession(null) alone makes the engine report uninitialized.
   */
  public static boolean initialized() {
    return mContext != null && mSession != null && INSTANCE != null && mMobileEngineComponent != null;
  }

  public String getSessionId() {
    return mSession;
  }

  /**
   * Changes the session seen through getSessionId and sent by the content and account engines,
   * without rebuilding the graph, unlike init.
   */
  public static void setSession(String session) {
    mSession = session;
    if (INSTANCE != null) {
      mContentEngine.setSessionId(session);
      mAccountEngine.setSessionId(session);
    }
  }

  public static Context getContext() {
    return mContext;
  }

  /**
   * Content Engine is an interface that allow you to get Audiobook content.
   *
   * @return The initialized instance of the content engine singleton.
   * @throws AudioEngineException If Audio Engine has not been initialized.
   */
  public static ContentEngine getContentEngine() throws AudioEngineException {
    if (!initialized()) {
      throw new AudioEngineException(AudioEngineError.NOT_INITIALIZED,
          "Please initialize Audio Engine.");
    }
    return mContentEngine;
  }

  /**
   * Account Engine is an interface that allow you to get information about your Account.
   *
   * @return The initialized instance of the account engine singleton.
   * @throws AudioEngineException If Audio Engine has not been initialized.
   */
  public static AccountEngine getAccountEngine() throws AudioEngineException {
    if (!initialized()) {
      throw new AudioEngineException(AudioEngineError.NOT_INITIALIZED,
          "Please initialize Audio Engine.");
    }
    return mAccountEngine;
  }

  /**
   * Downloader Engine is an interface that let's you interract with the offline download services.
   *
   * @return The initialized instance of the download engine singleton.
   * @throws AudioEngineException If Audio Engine has not been initialized.
   */
  public static DownloadEngine getDownloadEngine() throws AudioEngineException {
    if (!initialized()) {
      throw new AudioEngineException(AudioEngineError.NOT_INITIALIZED,
          "Please initialize Audio Engine.");
    }
    return mDownloadEngine;
  }

  /**
   * Playback Engine is an interface that let's you control audio playback.
   *
   * @return The initialized instance of the playback engine singleton.
   * @throws AudioEngineException If Audio Engine has not been initialized.
   */
  public static PlaybackEngine getPlaybackEngine() throws AudioEngineException {
    if (!initialized()) {
      throw new AudioEngineException(AudioEngineError.NOT_INITIALIZED,
          "Please initialize Audio Engine.");
    }
    return mPlaybackEngine;
  }

  /**
   * The persistence engine should not be used externally. It is provided as dependency injection for other engines to consume.
   *
   * @return The initialized instance of the presistence engine singleton.
   * @throws AudioEngineException If Audio Engine has not been initialized.
   */
  protected static PersistenceEngine getPersistenceEngine() throws AudioEngineException {
    if (!initialized()) {
      throw new AudioEngineException(AudioEngineError.NOT_INITIALIZED,
          "Please initialize Audio Engine.");
    }
    return mPersistenceEngine;
  }

  /**
   * This method returns the current Audio Engine log level.
   */
  public static LogLevel getLogLevel() {
    return logLevel;
  }

  /**
   * Only updates the stored value; modules already built keep the level they were given.
   */
  public static void setLogLevel(LogLevel ll) {
    logLevel = ll;
  }

  public static MobileEngineComponent getMobileEngineComponent() {
    return mMobileEngineComponent;
  }
}
