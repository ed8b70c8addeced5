/*
 * Pager pages are numbered from zero, so index 1 is the second page.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.pager.PagerState

/**
 * 以动画滚动到第二页
 */
suspend fun scrollToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
