package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** 批量排序的请求体。 */
@Keep
@Serializable
data class BatchSortRequest(val ids: List<Long>)
