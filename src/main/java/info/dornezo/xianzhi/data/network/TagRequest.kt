/*
 * Serializable tag payload with name and timestamps; color may be omitted and then defaults to an
 * empty string.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class TagRequest(
    val name: String,
    val color: String = "",
    val createdAt: Long,
    val updatedAt: Long,
)
