/*
 * Serializable request body pairing a completion flag with an updatedAt value.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
@Serializable
data class TodoToggleRequest(val isCompleted: Boolean, val updatedAt: Long)
