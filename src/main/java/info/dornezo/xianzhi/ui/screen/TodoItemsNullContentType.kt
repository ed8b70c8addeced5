package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Todo

object TodoItemsNullContentType : (Todo) -> Nothing? {
    override fun invoke(todo: Todo) = null
}
