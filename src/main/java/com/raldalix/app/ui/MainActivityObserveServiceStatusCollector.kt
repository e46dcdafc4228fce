package com.raldalix.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MainActivityObserveServiceStatusCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    /**
     * A true value means the overlay service is running, so the button offers stop.
     */
    override suspend fun emit(value: Boolean) {
        activity.binding.btnToggleOverlay.text =
            if (value) "Stop Floating Raldalix" else "Start Floating Raldalix"
    }
}
