/*
 * Login reply holding a token and user; missing fields fall back to empty defaults.
 */
package info.dornezo.xianzhi.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val token: String = "", val user: UserResponse = UserResponse())
