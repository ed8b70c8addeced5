package info.dornezo.xianzhi.data.model

import kotlinx.serialization.Serializable

/** 用户信息响应数据。 */
@Serializable
data class UserResponse(
    val id: Long = 0,
    val name: String = "",
    val email: String = "",
    val avatar: String = ""
)
