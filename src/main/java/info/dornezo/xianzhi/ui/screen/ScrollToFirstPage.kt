/*
 * Suspends until the pager's animated scroll to page index 0 finishes, so call it from a
 * coroutine.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.pager.PagerState

/**
 * 以动画滚动到第一页
 */
suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
