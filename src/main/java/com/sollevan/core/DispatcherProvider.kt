/*
 * The contract for the three dispatchers that classes such as ShareReceiverViewModel take from
 * injection instead of Dispatchers.
 */
package com.sollevan.core

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Coroutine dispatchers, injected so they can be replaced.
 */
interface DispatcherProvider {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
}
