package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Todo

class TodoItemsKeyIndexer(
    private val key: (Todo) -> Any,
    private val items: List<Todo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
