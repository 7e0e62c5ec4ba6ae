/*
 * Turns each list of recordings into the category list for a filter and emits it to the wrapped
 * collector.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.Recording
import kotlinx.coroutines.flow.FlowCollector

class CategoriesCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<List<Recording>> {
    override suspend fun emit(recordings: List<Recording>) {
        val uniqueCategories = recordings
            .map { it.category }
            .distinct()
            .filter { it != "Default" }
            .sorted()

        // "Default" is always last, even if no recording uses it, so
        // ["Work","Default","Art","Work"] gives All, Art, Work, Default.
        val finalCategoryList = listOf("All") +
                               uniqueCategories +
                               "Default"
        collector.emit(finalCategoryList)
    }
}
