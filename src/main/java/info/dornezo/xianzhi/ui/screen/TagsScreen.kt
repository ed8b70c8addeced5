/*
 * Shows the user's tags in a Compose screen and lets the user add, edit or delete them through
 * dialogs that call TagViewModel. Three pieces of remembered state drive the dialogs: a flag for
 * the add dialog, a flag for the edit dialog and the tag chosen for editing. Tapping a row stores
 * that tag and opens the edit dialog. Confirming or deleting there calls the view model and then
 * clears both pieces of edit state. The list reads its tags from the view model's state flow, so
 * changes the view model publishes appear without further calls here.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.ui.components.AddTagDialog
import app.ui.components.EditTagDialog
import app.ui.components.TagItem

import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagsScreen(
    tagViewModel: TagViewModel = viewModel()
) {
    // These flags and the selection use remember, so they survive recomposition but are reset
    // whenever the screen leaves composition.
    var showAddTagDialog by remember { mutableStateOf(false) }
    var showEditTagDialog by remember { mutableStateOf(false) }
    // Set only by a row tap. Every edit dialog callback resets it to null, together with the edit
    // flag.
    var selectedTag by remember { mutableStateOf<Tag?>(null) }
    // The list below redraws whenever the tags flow emits a new value.
    val tags by tagViewModel.tags.collectAsState()

    // Load tags when screen is displayed
    LaunchedEffect(true) {
        // The key is a constant, so this runs once when the screen enters composition and is not
        // repeated on recomposition.
        tagViewModel.loadTags()
    }

    // Show add tag dialog
    if (showAddTagDialog) {
        // Dismissing only closes the dialog. Confirming passes the entered name and color to
        // createTag first.
        AddTagDialog(
            onDismiss = { showAddTagDialog = false },
            onConfirm = { name, color ->
                tagViewModel.createTag(name, color)
                showAddTagDialog = false
            }
        )
    }

    // Show edit tag dialog
    if (showEditTagDialog && selectedTag != null) {
        // Each callback copies selectedTag into a local before clearing it, so the id sent to the
        // view model belongs to the tag that was open in the dialog.
        EditTagDialog(
            tag = selectedTag!!,
            onDismiss = {
                showEditTagDialog = false
                selectedTag = null
            },
            onConfirm = { name, color ->
                val tag = selectedTag!!
                tagViewModel.updateTag(tag.id, name, color)
                showEditTagDialog = false
                selectedTag = null
            },
            onDelete = {
                val tag = selectedTag!!
                tagViewModel.deleteTag(tag.id)
                showEditTagDialog = false
                selectedTag = null
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Tags") })
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddTagDialog = true }
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Show tags list
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // An empty list still yields one row, the "No tags" text, instead of an empty
                // column.
                if (tags.isEmpty()) {
                    item {
                        Text("No tags")
                    }
                } else {
                    // Rows are addressed by index with no keys, so Compose matches rows to tags by
                    // position when the list changes.
                    items(tags.size) { index ->
                        val tag = tags[index]
                        // The row's delete action calls deleteTag directly, without opening the
                        // edit dialog or touching selectedTag.
                        TagItem(
                            tag = tag,
                            onTagClick = { selectedTag = tag; showEditTagDialog = true },
                            onDeleteClick = { tagViewModel.deleteTag(tag.id) }
                        )
                    }
                }
            }
        }
    }
}
