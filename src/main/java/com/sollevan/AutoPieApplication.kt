package com.sollevan

import android.app.Application
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import timber.log.Timber

class AutoPieApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        // A host that creates the Application again in one process (tests) gets a fresh container.
        stopKoin()
        startKoin {
            // Registers both Context and Application for appModule's get() calls.
            androidContext(this@AutoPieApplication)
            modules(appModule)
        }
        // The process manager collects process events (shells, cancels, loading screens) from
        // MainViewModel's event flow, which keeps no replay, so it is created before any event.
        GlobalContext.get().get<ProcessManagerService>()
    }
}
