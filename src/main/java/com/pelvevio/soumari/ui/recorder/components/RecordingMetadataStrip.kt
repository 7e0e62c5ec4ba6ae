/*
 * Lays out one row in which the title field and the category control each take weight 1, so they
 * share the width equally with 8 dp between them. Title edits go straight to onTitleChange. A
 * picked category and an added one both end in onCategoryChange, because the strip hands that same
 * callback to onAddCategory.
 */
package com.pelvevio.soumari.ui.recorder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.soumari.ui.RecordingCategoryDropdown
import com.pelvevio.soumari.ui.theme.LocalSoumariColors

/**
 * Title field and category picker for the next recording. While isControlsLocked both show their
 * value but take no input. onAddCategory gets the callback that selects the added category.
 */
@Composable
fun RecordingMetadataStrip(
    recordingTitle: String,
    recordingCategory: String,
    categories: List<String>,
    onTitleChange: (String) -> Unit,
    onCategoryChange: (String) -> Unit,
    onAddCategory: ((String) -> Unit) -> Unit,
    isControlsLocked: Boolean,
) {
    val colors = LocalSoumariColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = recordingTitle,
            onValueChange = onTitleChange,
            label = { Text("Title") },
            singleLine = true,
            enabled = !isControlsLocked,
            modifier = Modifier.weight(1f),
        )
        // When locked, the dropdown is replaced by plain text in the secondary theme colour, so
        // neither selecting nor adding a category can be reached. The title field stays on screen
        // but disabled.
        if (isControlsLocked) {
            Text(recordingCategory, color = colors.textSecondary, modifier = Modifier.weight(1f))
        } else {
            // The dropdown's add action calls onAddCategory with onCategoryChange, so a category
            // the caller adds can be selected through the same path as a picked one.
            RecordingCategoryDropdown(
                selectedCategory = recordingCategory,
                categories = categories,
                onCategorySelected = onCategoryChange,
                onAddCategory = { onAddCategory(onCategoryChange) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
