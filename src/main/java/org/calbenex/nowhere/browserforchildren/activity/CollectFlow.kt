/*
 * Collects a flow for a lifecycle owner and passes each value to function only while the owner is
 * at least STARTED. Collection is cancelled when the owner stops, and a new collect starts each
 * time it returns to STARTED.
 */
package org.calbenex.nowhere.browserforchildren.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class CollectFlow {
    companion object {
        fun <T> withinLifecycle(lifecycleOwner: LifecycleOwner, flow: Flow<T>, function: (T) -> Unit) {
            lifecycleOwner.lifecycleScope.launch {
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    flow.collect {
                        function(it)
                    }
                }
            }
        }
    }

}
