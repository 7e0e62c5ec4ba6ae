/*
 * Compose controls for picking and editing recording categories: a chip row, two read-only
 * dropdowns, and a bottom sheet for renaming and deleting. None of them stores the category list
 * or the selection. Each takes them as parameters and reports taps through callbacks, so the
 * caller owns that state and must recompose with new values. The only local state is each
 * dropdown's open flag and each management row's edit mode and draft name. The strings "All" and
 * "Default" get special handling: the recording dropdown drops "All" and adds "Default", and the
 * sheet hides both from editing.
 */
package com.pelvevio.soumari.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.soumari.ui.theme.LocalSoumariColors
import com.pelvevio.soumari.ui.theme.SoumariColors

/**
 * Two fixed 32dp round buttons (manage, then add) come first, followed by a horizontally scrolling
 * chip list. Only the chips scroll, because weight(1f) gives the LazyRow whatever width the
 * buttons leave. A chip is selected by exact string equality with selectedCategory. If
 * selectedCategory is not in categories, no chip appears selected.
 */
@Composable
fun CategoryChipsRow(
    selectedCategory: String,
    categories: List<String>,
    onCategorySelected: (String) -> Unit,
    onManageCategories: () -> Unit,
    onAddCategory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors are read once here and passed to every chip, so CategoryChipContent does not read the
    // composition local itself.
    val colors = LocalSoumariColors.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onManageCategories,
            modifier = Modifier
                .size(32.dp)
                .background(colors.surfaceRaised.copy(alpha = 0.5f), CircleShape)
                .border(1.dp, colors.border, CircleShape),
        ) {
            Icon(Icons.Default.Folder, "Manage", Modifier.size(16.dp), tint = colors.accent)
        }
        IconButton(
            onClick = onAddCategory,
            modifier = Modifier
                .size(32.dp)
                .background(colors.surfaceRaised.copy(alpha = 0.5f), CircleShape)
                .border(1.dp, colors.border, CircleShape),
        ) {
            Icon(Icons.Default.Add, "Add", Modifier.size(16.dp), tint = colors.accent)
        }
        LazyRow(
            contentPadding = PaddingValues(end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f)
        ) {
            // No key is given, so chips are tracked by position. Duplicate strings in categories
            // produce duplicate chips, and both show as selected if they equal selectedCategory.
            items(categories) { category ->
                CategoryChipContent(category, category == selectedCategory, colors, onCategorySelected)
            }
        }
    }
}

/**
 * One category chip of CategoryChipsRow; a tap selects its category.
 */
@Composable
fun CategoryChipContent(
    category: String,
    isSelected: Boolean,
    colors: SoumariColors,
    onCategorySelected: (String) -> Unit,
) {
    FilterChip(
        selected = isSelected,
        onClick = { onCategorySelected(category) },
        label = { Text(category) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = colors.textSecondary,
            selectedContainerColor = colors.accent.copy(alpha = 0.2f),
            selectedLabelColor = colors.accent,
        ),
    )
}

/**
 * A read-only field shows selectedCategory and opens a menu. The menu lists every entry of
 * categories exactly as given, followed by a divider and the Add and Edit actions. Typing is
 * ignored because onValueChange does nothing, so the shown text changes only when the caller
 * passes a new selectedCategory. Picking a category calls the callback and then closes the menu,
 * while the two action items close the menu first and then call their callback.
 */
@Composable
fun CategoryFilterDropdown(
    selectedCategory: String,
    categories: List<String>,
    onCategorySelected: (String) -> Unit,
    onAddCategory: () -> Unit,
    onManageCategories: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalSoumariColors.current
    // The open flag is remembered at this call site. It survives recomposition but starts closed
    // again whenever this composable re-enters composition.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        OutlinedTextField(
            value = selectedCategory,
            onValueChange = {},
            readOnly = true,
            label = { Text("Category") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
                .fillMaxWidth(),
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            categories.forEach { category ->
                DropdownMenuItem(
                    text = { Text(category) },
                    onClick = {
                        onCategorySelected(category)
                        expanded = false
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = colors.border,
            )
            DropdownMenuItem(
                text = { Text("+ Add Category") },
                onClick = {
                    expanded = false
                    onAddCategory()
                },
                leadingIcon = { Icon(Icons.Default.Add, null, Modifier.size(16.dp)) },
            )
            DropdownMenuItem(
                text = { Text("⚙ Edit Categories") },
                onClick = {
                    expanded = false
                    onManageCategories()
                },
                leadingIcon = { Icon(Icons.Default.Edit, null, Modifier.size(16.dp)) },
            )
        }
    }
}

/**
 * Works like CategoryFilterDropdown, except there is no "Edit Categories" entry and the listed
 * categories are rewritten as shown below. Only the menu list is filtered: the field still
 * displays whatever selectedCategory the caller passes, even "All".
 */
@Composable
fun RecordingCategoryDropdown(
    selectedCategory: String,
    categories: List<String>,
    onCategorySelected: (String) -> Unit,
    onAddCategory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalSoumariColors.current
    var expanded by remember { mutableStateOf(false) }
    // Recordings can always go to "Default", but never to "All"
    val menuCategories = (categories + "Default").distinct().filter { it != "All" }

    // Worked example: categories ["All", "Work", "Default"] become ["Work", "Default"], because
    // distinct keeps the first occurrence and then "All" is removed. Categories ["All", "Work"]
    // become ["Work", "Default"], with "Default" appended at the end.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        OutlinedTextField(
            value = selectedCategory,
            onValueChange = {},
            readOnly = true,
            label = { Text("Category") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
                .fillMaxWidth(),
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            menuCategories.forEach { category ->
                DropdownMenuItem(
                    text = { Text(category) },
                    onClick = {
                        onCategorySelected(category)
                        expanded = false
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = colors.border,
            )
            DropdownMenuItem(
                text = { Text("+ Add Category") },
                onClick = {
                    expanded = false
                    onAddCategory()
                },
                leadingIcon = { Icon(Icons.Default.Add, null, Modifier.size(16.dp)) },
            )
        }
    }
}

/**
 * A modal sheet lists every category except "All" and "Default", one CategoryManagementRow each.
 * Rename and delete are reported with the row's own category name. The sheet never edits the list
 * itself, so the caller must pass the updated categories for a change to show. onDismiss fires
 * when the sheet is dismissed by swipe or an outside tap.
 */
@Composable
fun ManageCategoriesSheet(
    categories: List<String>,
    onDismiss: () -> Unit,
    onRenameCategory: (old: String, new: String) -> Unit,
    onDeleteCategory: (String) -> Unit,
) {
    val colors = LocalSoumariColors.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.background,
        contentColor = colors.textPrimary,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Manage Categories",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
            )
            
            // The filter is recomputed on every recomposition. When nothing remains, such as a
            // list of only "All" and "Default", a single placeholder item is shown instead of
            // rows.
            val manageableCategories = categories.filter { it != "All" && it != "Default" }
            
            // weight(1f) lets the list take the column height left after the title, divider and
            // footer, so the footer stays below the list.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (manageableCategories.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text("No custom categories yet.", color = colors.textMuted)
                        }
                    }
                } else {
                    items(manageableCategories) { category ->
                        // Keyed by its category, a row's state goes with the category, not the position.
                        key(category) {
                            // The lambdas capture this row's category. The caller therefore
                            // receives the old name as listed, together with the trimmed new name.
                            CategoryManagementRow(
                                category = category,
                                onRename = { newName -> onRenameCategory(category, newName) },
                                onDelete = { onDeleteCategory(category) }
                            )
                        }
                    }
                }
            }
            
            HorizontalDivider(color = colors.border)
            Text(
                text = "Deleting a category will move all its recordings back to 'Default'.",
                color = colors.textMuted,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * One category row switches between display mode (name, rename and delete buttons) and edit mode
 * (text field and save button). Deleting happens at once from display mode, with no confirmation
 * step.
 */
@Composable
private fun CategoryManagementRow(
    category: String,
    onRename: (String) -> Unit,
    onDelete: () -> Unit
) {
    val colors = LocalSoumariColors.current
    var isEditing by remember { mutableStateOf(false) }
    // remember has no key, so the draft is seeded from category only when the row first enters
    // composition. Leaving edit mode does not reset it, so reopening shows the last typed text.
    // After a successful rename the parent's key(category) gives the new name a fresh row, whose
    // draft starts from that name.
    var editName by remember { mutableStateOf(category) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceRaised.copy(alpha = 0.6f))
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Folder, null, Modifier.size(24.dp).padding(start = 4.dp), tint = colors.accent)
        Spacer(Modifier.width(12.dp))
        
        if (isEditing) {
            OutlinedTextField(
                value = editName,
                onValueChange = { editName = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = colors.textPrimary)
            )
            // Blank text or text equal to the current name only leaves edit mode, without calling
            // onRename. The comparison uses the untrimmed text but the trimmed text is sent.
            // Example: for "Work", typing "Work " differs, so onRename("Work") is called with the
            // same name, while "   " is blank and is skipped.
            IconButton(onClick = { 
                if (editName.isNotBlank() && editName != category) onRename(editName.trim())
                isEditing = false 
            }) {
                Icon(Icons.Default.Add, "Save", tint = colors.accent)
            }
        } else {
            Text(
                text = category,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            IconButton(onClick = { isEditing = true }) {
                Icon(Icons.Default.Edit, "Rename", Modifier.size(20.dp), tint = colors.textSecondary)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, "Delete", Modifier.size(20.dp), tint = LocalSoumariColors.current.recordRed)
            }
        }
    }
}
