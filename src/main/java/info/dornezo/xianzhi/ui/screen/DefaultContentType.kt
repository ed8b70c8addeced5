package info.dornezo.xianzhi.ui.screen

/**
 * 默认内容类型：始终为 null。
 */
val DefaultContentType: (Any?) -> Nothing? = { null }
