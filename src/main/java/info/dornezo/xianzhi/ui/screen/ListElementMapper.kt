/*
 * The list is indexed only when the returned lambda runs, so an out-of-range index throws then.
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 返回一个按下标取出元素并交给 [transform] 处理的函数
 */
fun <T, R> List<T>.mapListElement(transform: (T) -> R): (Int) -> R {
    return { index -> transform(this[index]) }
}
