package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 更新标签请求
 */
@Serializable
@Keep
data class TagsUpdateRequest(
    val tagIds: List<Long>
)
