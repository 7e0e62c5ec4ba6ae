package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.FlowCollector

// Collector that ignores every emitted value.
object UnitCollector : FlowCollector<Unit> {
    /**
     * Collecting with this runs a flow only for its side effects.
     */
    override suspend fun emit(value: Unit) {}
}
