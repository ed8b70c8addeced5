package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Todo

class TodoItemsContentTypeIndexer(
    private val contentType: (Todo) -> Any?,
    private val items: List<Todo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
