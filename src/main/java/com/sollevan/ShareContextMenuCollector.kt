/*
 * Flow collector that finishes the activity, when one is present, only on a
 * CloseShareReceiverSheet event. Every other event is ignored.
 */
package com.sollevan

import androidx.activity.ComponentActivity
import com.sollevan.autopieapp.domain.ViewModelEvent
import kotlinx.coroutines.flow.FlowCollector

class ShareContextMenuCollector(private val activity: ComponentActivity?) : FlowCollector<ViewModelEvent> {
    override suspend fun emit(value: ViewModelEvent) {
        if (value is ViewModelEvent.CloseShareReceiverSheet) {
            activity?.finish()
        }
    }
}
