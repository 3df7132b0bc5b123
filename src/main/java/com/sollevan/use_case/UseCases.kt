/*
 * Each property resolves its dependencies through KoinComponent.get() on its first read and
 * returns that same instance afterwards. A dependency that is missing from Koin fails at that
 * first read, not when UseCases is built. Kotlin's default lazy is synchronized, so concurrent
 * first reads still build only one instance.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.ProcessManagerService
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The use cases view models call as `useCases.x`. Each is built from Koin on first use, so holding a
 * UseCases costs nothing and MainViewModel can own one although ProcessManagerService depends on it.
 */
class UseCases : KoinComponent {
    val getRepoCommandsList: GetRepoCommandsList by lazy { GetRepoCommandsList(get<JsonService>()) }
    val installCloudCommand: InstallCloudCommand by lazy {
        // No fetcher is passed, so installs use the default blocking HTTP fetch of the manifest.
        InstallCloudCommand(get<JsonService>(), get<AppPreferences>(), get<ProcessManagerService>(), get<AutoPieConfigPathProvider>())
    }
    val getCloudCommandDocumentation: GetCloudCommandDocumentation by lazy {
        GetCloudCommandDocumentation(get<AppPreferences>())
    }
    val storeCommandExtraInputs: StoreCommandExtraInputs by lazy {
        StoreCommandExtraInputs(get<AutoPieConfigPathProvider>())
    }
    val getCommandDetails: GetCommandDetails by lazy { GetCommandDetails(get<JsonService>()) }
    val deleteCommand: DeleteCommand by lazy { DeleteCommand(get<JsonService>()) }
    val getUserTags: GetUserTags by lazy { GetUserTags(get<AppDatabase>()) }
    val deleteUserTag: DeleteUserTag by lazy { DeleteUserTag(get<AppDatabase>()) }
    val runInteractiveCommand: RunInteractiveCommand by lazy { RunInteractiveCommand(get<ProcessManagerService>()) }
    val runCommandForDirectory: RunCommandForDirectory by lazy { RunCommandForDirectory(get<ProcessManagerService>()) }
}
