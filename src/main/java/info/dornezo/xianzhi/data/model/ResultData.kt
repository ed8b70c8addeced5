/*
 * Wraps a typed payload; a missing code defaults to 200, which counts as success.
 */
package info.dornezo.xianzhi.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResultData<T>(val code: Int = 200, val data: T? = null, val message: String = "") {
    val isSuccess: Boolean get() = code == 200
}
