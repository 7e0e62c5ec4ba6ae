/*
 * Two Compose dialogs: one edits a recording's title and category, and one collects a name for a
 * new category. Each dialog keeps the user's edits in local remembered state and reports them only
 * through onConfirm. Dismissal and saving are left to the caller. EditRecordingDialog passes
 * category choice to RecordingCategoryDropdown and forwards that dropdown's add request through
 * onAddCategory, so the caller can open AddCategoryDialog and later pass the new name back in
 * categories.
 */
package com.pelvevio.soumari.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.theme.LocalSoumariColors

/**
 * Renders an edit dialog whose Save button emits a modified copy of recording. The dialog never
 * closes itself.
 */
@Composable
fun EditRecordingDialog(
    recording: Recording,
    categories: List<String>,
    onDismiss: () -> Unit,
    onAddCategory: () -> Unit,
    onConfirm: (Recording) -> Unit,
) {
    // Remembered without keys, so typed text survives recomposition while the dialog stays in
    // composition.
    var editTitle by remember { mutableStateOf(recording.title) }
    // Keyed on recording.category, so a recording passed in with a different category resets the
    // selection to it. Otherwise the user's pick is kept.
    var editCategory by remember(recording.category) { mutableStateOf(recording.category) }
    val colors = LocalSoumariColors.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit Recording", color = colors.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title field starts from recording.title and edits only the local editTitle.
                OutlinedTextField(
                    value = editTitle,
                    onValueChange = { editTitle = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            // Clear the default placeholder title when the field gains focus
                            if (focusState.isFocused && editTitle == "New Recording") {
                                editTitle = ""
                            }
                        },
                    label = { Text("Title") },
                    singleLine = true,
                )
                // Picking a category changes only editCategory; nothing reaches the recording
                // until Save.
                RecordingCategoryDropdown(
                    selectedCategory = editCategory,
                    categories = categories,
                    onCategorySelected = { editCategory = it },
                    onAddCategory = onAddCategory,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(recording.copy(title = editTitle, category = editCategory))
                },
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            ) {
                // Save replaces only title and category on a copy of recording, so every other
                // field passes through unchanged. An empty title is passed through as it is.
                Text("Save", color = colors.background)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = colors.textSecondary) }
        },
        containerColor = colors.background,
        titleContentColor = colors.textPrimary,
        textContentColor = colors.textSecondary,
    )
}

/**
 * Asks for a category name and hands the raw text to onConfirm.
 */
@Composable
fun AddCategoryDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Starts empty each time the dialog enters composition.
    var newCategoryName by remember { mutableStateOf("") }
    val colors = LocalSoumariColors.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Category", color = colors.textPrimary) },
        text = {
            OutlinedTextField(
                value = newCategoryName,
                onValueChange = { newCategoryName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Category Name") },
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(newCategoryName) },
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            ) {
                // Add passes the text exactly as typed, so an empty, blank or already listed name
                // reaches onConfirm. This dialog does no trimming or duplicate check.
                Text("Add", color = colors.background)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = colors.textSecondary) }
        },
        containerColor = colors.background,
        titleContentColor = colors.textPrimary,
        textContentColor = colors.textSecondary,
    )
}
