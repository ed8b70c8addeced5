/*
 * Serializable request whose four fields are all nullable and default to null, so decoding
 * tolerates missing keys.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class CreateFromTemplateRequest(
    val newName: String? = null,
    val newDescription: String? = null,
    val customTagIds: List<Long>? = null,
    val dueDate: Long? = null
)
