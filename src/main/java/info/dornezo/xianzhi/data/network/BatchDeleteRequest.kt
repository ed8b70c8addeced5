package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** 批量删除的请求体。 */
@Keep
@Serializable
data class BatchDeleteRequest(val ids: List<Long>)
