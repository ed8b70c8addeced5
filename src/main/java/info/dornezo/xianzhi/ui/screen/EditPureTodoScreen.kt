package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.components.TagChoice
import info.dornezo.xianzhi.ui.components.loadSelectedTags
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.viewmodel.PureTodoViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 编辑一个待办的标题、描述和标签；标题不能为空，保存后返回 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditPureTodoScreen(
    todoId: Long,
    pureTodoViewModel: PureTodoViewModel = viewModel(),
    tagViewModel: TagViewModel = viewModel(),
) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var titleError by remember { mutableStateOf(false) }
    // A snapshot list rather than a var, so loadSelectedTags and TagChoice can add and remove tags
    // in place and the screen recomposes on each change.
    val selectedTags = remember { mutableStateListOf<Tag>() }
    val allTags by tagViewModel.tags.collectAsState()

    LaunchedEffect(todoId) {
        val todo = withContext(Dispatchers.IO) { TodoRepository().getTodo(todoId) } ?: return@LaunchedEffect
        title = todo.title
        // A missing description becomes an empty string so the text field always has a value.
        description = todo.description.orEmpty()
        loadSelectedTags(todo, selectedTags)
    }

    // A title of only spaces, such as "   ", is rejected and sets the error. Otherwise the title
    // is trimmed, a blank description is sent as null, and a non-blank one is sent untrimmed.
    val save: () -> Unit = {
        if (title.isBlank()) {
            titleError = true
        } else {
            pureTodoViewModel.updatePureTodo(
                todoId = todoId,
                title = title.trim(),
                description = description.takeIf { it.isNotBlank() },
                tagIds = selectedTags.map { it.id }
            )
            // Navigation follows the update call directly, without waiting on any result from it.
            AppNavigator.goBack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("编辑待办") },
                navigationIcon = {
                    IconButton(onClick = { AppNavigator.goBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = save) {
                        Icon(Icons.Default.Check, contentDescription = "保存")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Typing clears the error, so the supporting text disappears until the next failed
            // save.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it; titleError = false },
                label = { Text("标题") },
                isError = titleError,
                supportingText = if (titleError) ({ Text("标题不能为空") }) else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("描述") },
                modifier = Modifier.fillMaxWidth()
            )
            Text("标签")
            TagChoice(allTags, selectedTags)
        }
    }
}
