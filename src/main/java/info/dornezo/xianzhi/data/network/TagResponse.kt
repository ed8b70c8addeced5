/*
 * Serializable tag model with the request's fields plus a Long id; color has no default here, so
 * it must be supplied.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class TagResponse(
    val id: Long,
    val name: String,
    val color: String,
    val createdAt: Long,
    val updatedAt: Long,
)
