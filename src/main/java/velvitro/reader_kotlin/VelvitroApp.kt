/*
 * Application entry point that applies the saved app language before the base context is attached,
 * then in onCreate wires lifecycle tracking, crash reporting, logging, storage and app-state
 * registration, picks the night mode and optionally starts chat. Android calls attachBaseContext
 * before onCreate, so the preference source created there is ready when onCreate reads it.
 * Companion fields hold process-wide activity state that ActivityStateListener keeps current.
 * Network changes reported through AppStateListener run three use-case flows one after another on
 * the main scope.
 */
package velvitro.reader_kotlin

import activitystate.ActivityLifecycleHandler
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.StrictMode
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import appstate.AppStateListener
import appstate.AppStateRegistry
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import datasource.PreferenceDataSource
import display.ThemeUtils
import keys.ApiKeys
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import logging.LoggingTree
import org.koin.android.ext.android.getKoin
import preferences.PreferenceDataSourceImpl
import security.Encryptor
import settings.AppSettings
import startup.StartupManager
import storage.PreferenceStore
import storage.StorageInitializer
import sync.OfflineSyncUseCase
import timber.log.Timber
import usecase.ConnectivityRefreshUseCase
import usecase.PendingRequestsUseCase
import zendesk.chat.Chat
import java.lang.ref.WeakReference
import java.util.Locale

class VelvitroApp : Application(), AppStateListener {

    /**
     * Assigned in attachBaseContext, which runs before onCreate and before any other read of this
     * property.
     */
    private lateinit var preferenceDataSource: PreferenceDataSource

    override fun attachBaseContext(base: Context?) {
        base?.let { context ->
            preferenceDataSource = PreferenceDataSourceImpl(PreferenceStore(context, Encryptor(context)))
            val config: Configuration = context.getResources().getConfiguration()
            // The stored tag is split on hyphens: "pt-BR" gives two parts and Locale("pt", "BR"),
            // "en" gives one part and Locale("en"), and a three-part tag also falls to the else
            // branch, so only its first part is used.
            val lang = preferenceDataSource.getAppLanguage().split("-")
            val locale: Locale = if (lang.size == 2) Locale(
                lang[0],
                lang[1]
            ) else Locale(lang[0])
            Locale.setDefault(locale)
            config.setLocale(locale)
            // This runs before super.attachBaseContext, so the resources the application starts
            // with already carry the chosen locale.
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
        super.attachBaseContext(base)
    }

    companion object VelvitroAppCompanion {
        private fun enableCrashlytics() {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        }

        /**
         * Written by ActivityStateListener. The weak reference becomes null once the activity is
         * collected, so readers must check it before use.
         */
        var currentActivityRef: WeakReference<AppCompatActivity>? = null
        var isForeground = false
        var isActive = false
    }

    override fun notifyNetworkChange(type: Int) {
        // Each use case is resolved from Koin only on first access, which happens inside the
        // coroutine rather than when the method is called.
        val offlineSync: OfflineSyncUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoin().get<OfflineSyncUseCase>(null, null)
        }

        val pendingRequests: PendingRequestsUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoin().get<PendingRequestsUseCase>(null, null)
        }
        val connectivityRefresh: ConnectivityRefreshUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoin().get<ConnectivityRefreshUseCase>(null, null)
        }

        // The flows are collected in sequence, so pending requests start only after offline sync
        // finishes. Each empty catch absorbs that flow's error, so one failure does not stop the
        // later steps.
        MainScope().launch {
            offlineSync.sync()
                .catch {  }
                .collect {  }
            pendingRequests.execute()
                .catch {  }
                .collect {  }
            connectivityRefresh.refresh()
                .catch {  }
                .collect {  }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This callback receives foreground, active and attached-activity signals that fill the
        // companion fields.
        registerActivityLifecycleCallbacks(ActivityLifecycleHandler(ActivityStateListener()))
        FirebaseApp.initializeApp(this)
        Timber.plant(LoggingTree())
        enableCrashlytics()
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder().build()
        )

        StorageInitializer.initialize()
        AppStateRegistry.initialize(this)

        ApiKeys.getInstance(applicationContext)
        AppStateRegistry.register(this)

        AppSettings.setEnabled(false)
        StartupManager.start(this)

        // A forced dark mode overrides the user's stored preference. Otherwise the preference
        // picks night mode on or off.
        if (ThemeUtils.isDarkModeForced()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if(preferenceDataSource.isDarkModeEnabled()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // A null library info counts as chat disabled, because the safe call yields null, which is
        // not equal to true.
        if (preferenceDataSource.getLibraryInfo()?.isChatEnabled() == true) {
            val accountKey = ApiKeys.getInstance(this).zendeskAccountKey
            Chat.INSTANCE.init(this, String(accountKey))
        }

        //Find when it's on the foreground and the background
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                this@VelvitroApp.sendBroadcast(
                    Intent().setAction("velvitro.action.foreground").setPackage(this@VelvitroApp.packageName)
                )
            }

            override fun onStop(owner: LifecycleOwner) {
                this@VelvitroApp.sendBroadcast(
                    Intent().setAction("velvitro.action.background").setPackage(this@VelvitroApp.packageName)
                )
            }
        })
        // This is the last step of onCreate, so the started flag is false once startup setup
        // completes.
        preferenceDataSource.setAppStarted(false)
    }

    override fun onTerminate() {
        Timber.d("MediaPlayerService onTerminate App")
        super.onTerminate()
    }

    override fun onStartup() {

    }
}
