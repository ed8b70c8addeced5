/*
 * Pager pages are numbered from zero, so index 2 is the third page.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.pager.PagerState

/**
 * 以动画滚动到第三页
 */
suspend fun scrollToThirdPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
