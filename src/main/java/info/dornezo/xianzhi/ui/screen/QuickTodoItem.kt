package info.dornezo.xianzhi.ui.screen

import java.util.UUID

/**
 * 快速待办项
 */
data class QuickTodoItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String
)
