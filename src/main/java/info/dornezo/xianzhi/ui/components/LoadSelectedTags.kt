package info.dornezo.xianzhi.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import app.data.repository.TagRepository

suspend fun loadSelectedTags(todo: Todo, selectedTags: SnapshotStateList<Tag>) {
    try {
        val tags = TagRepository().findTagsByTodoId(todo.id)
        // Cleared only after the fetch succeeds, so a failed lookup keeps the previous selection.
        selectedTags.clear()
        selectedTags.addAll(tags)
    } catch (_: Exception) {
        // On failure the current selection is left unchanged
    }
}
