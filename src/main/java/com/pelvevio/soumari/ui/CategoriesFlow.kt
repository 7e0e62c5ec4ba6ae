/*
 * Wraps a flow of recording lists so that every upstream emission reaches collectors as the
 * category list built by CategoriesCollector.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.Recording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// --- Flow Wrapper for Categories ---
class CategoriesFlow(private val flow: Flow<List<Recording>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(CategoriesCollector(collector))
    }
}
