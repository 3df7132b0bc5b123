/*
 * Tells Koin how to build the app's objects. Each `single` is built once, on its first `get`, and
 * then shared. Each `viewModel` gives every ViewModel owner its own instance, which survives
 * configuration changes there. Definitions are looked up by type when something is first
 * requested, so their order in the block does not matter, and a cycle between them would only fail
 * at that moment. `get<Context>()` and `get<Application>()` work only if those types are
 * registered in the container at startup, which this module does not do itself.
 */
package com.sollevan.di

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.sollevan.autopieapp.data.apiService.ApiService
import com.sollevan.autopieapp.data.apiService.ApiServiceImpl
import com.sollevan.autopieapp.data.apiService.TelbeVanHTTPClient
import com.sollevan.autopieapp.data.apiService.HTTPClientService
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.CronService
import com.sollevan.autopieapp.data.services.InternalConfigService
import com.sollevan.autopieapp.data.services.JSONServiceImpl
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.data.services.SecretsService
import com.sollevan.autopieapp.data.services.notifications.AutoPieNotification
import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel
import com.sollevan.autopieapp.presentation.viewModels.CloudPackagesViewModel
import com.sollevan.autopieapp.presentation.viewModels.CommandHistoryViewModel
import com.sollevan.autopieapp.presentation.viewModels.CommandsListScreenViewModel
import com.sollevan.autopieapp.presentation.viewModels.CreateCommandViewModel
import com.sollevan.autopieapp.presentation.viewModels.EditCommandViewModel
import com.sollevan.autopieapp.presentation.viewModels.InstalledPackagesViewModel
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.presentation.viewModels.OutputViewerViewModel
import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel
import com.sollevan.core.DefaultDispatchers
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.UseCases
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import timber.log.Timber

val appModule = module {
    // Dispatcher abstraction
    single<DispatcherProvider> { DefaultDispatchers() }
    // Room DB singleton
    single<AppDatabase> {
        // Logging and rethrowing does not swallow the error: resolving `AppDatabase` still fails
        // for the caller. The log only records the cause, and Timber writes nothing unless a tree
        // is planted.
        try {
            // "autopie-db" is the database file name, so renaming it opens a new, empty database.
            // When a schema version change has no migration, the destructive fallback drops tables
            // and recreates them, which loses stored data. The true argument asks Room to drop all
            // tables.
            Room.databaseBuilder(
                get<Context>(),
                AppDatabase::class.java,
                "autopie-db"
            ).fallbackToDestructiveMigration(true).build()
        } catch (e: Exception) {
            Timber.e(e); throw e
        }
    }

    // Main ViewModel - singleton
    single {
        // Registered as a `single`, not a `viewModel`, so the whole app shares one instance,
        // including `ProcessManagerService` below. It is not scoped to a screen's ViewModelStore.
        MainViewModel(
            application = get<Application>(),
            appPreferences = get<AppPreferences>(),
            configPathProvider = get<AutoPieConfigPathProvider>(),
            dispatchers = get<DispatcherProvider>()
        )
    }
    
    // Process Manager Service singleton
    single {
        // The first request builds, in turn, any of these singletons that do not exist yet,
        // including the shared `MainViewModel`. None of them may in turn need
        // `ProcessManagerService`, or resolution would loop.
        ProcessManagerService(
            mainViewModel = get<MainViewModel>(),
            dispatchers = get<DispatcherProvider>(),
            application = get<Application>(),
            configPathProvider = get<AutoPieConfigPathProvider>(),
            secretsService = get<SecretsService>(),
            notification = get<AutoPieNotification>(),
            internalConfigService = get<InternalConfigService>()
        )
    }
    
    // Secrets Service singleton
    single { SecretsService(get<Context>()) }
    // Internal Config Service singleton
    single { InternalConfigService() }

    // Share Receiver ViewModel
    viewModel {
        // From here on, each `viewModel` definition gives every requesting owner its own instance.
        // Most receive only the `Application`.
        ShareReceiverViewModel(
            application = get<Application>()
        )
    }
    
    // Output Viewer ViewModel
    viewModel {
        OutputViewerViewModel(
            application = get<Application>()
        )
    }
    
    // Command History ViewModel
    viewModel {
        CommandHistoryViewModel(
            application = get<Application>()
        )
    }
    
    // Cloud Commands ViewModel
    viewModel {
        CloudCommandsViewModel(
            application = get<Application>()
        )
    }
    
    // Cloud Packages ViewModel
    viewModel {
        // Takes no constructor arguments, so nothing is resolved from the container for it.
        CloudPackagesViewModel()
    }

    // HTTP client & services
    single<HTTPClientService> { TelbeVanHTTPClient() }
    // Registered only under `JsonService`, so `get<JSONServiceImpl>()` would not resolve.
    // `CronService` and `EditCommandViewModel` both receive this same instance.
    single<JsonService> { JSONServiceImpl() }
    single { CronService(get<JsonService>()) }
    single<ApiService> {
        // get() infers HTTPClientService from the parameter type, which resolves to the
        // TelbeVanHTTPClient singleton.
        ApiServiceImpl(client = get())
    }

    viewModel {
        CommandsListScreenViewModel(
            application = get<Application>()
        )
    }

    // Installed Packages ViewModel
    viewModel {
        InstalledPackagesViewModel(
            application = get<Application>()
        )
    }

    // Create Command ViewModel
    viewModel {
        CreateCommandViewModel(
            application = get<Application>()
        )
    }
    
    // Edit Command ViewModel
    viewModel {
        // Shares the `JsonService` singleton with `CronService` rather than getting its own copy.
        EditCommandViewModel(
            application = get<Application>(),
            jsonService = get<JsonService>()
        )
    }
    
    // App Preferences Service singleton
    single { AppPreferences(get<Context>()) }
    
    // AutoPie Config Path Provider singleton
    single { AutoPieConfigPathProvider(get<Context>(), get<AppPreferences>()) }
    
    // AutoPie Notification Service singleton
    single { AutoPieNotification(get<Application>(), get<AutoPieConfigPathProvider>()) }

    // Use cases the view models call as useCases.x; each is built from Koin on first use.
    single { UseCases() }
}
