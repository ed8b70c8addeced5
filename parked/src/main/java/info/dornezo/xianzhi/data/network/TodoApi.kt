package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData

import unnamed.ApiClient

object TodoApi {
    /**
     * Paths carry no trailing slash because ids are appended after one, so id 42 gives
     * "/habit/42/tags".
     */
    const val TODO_PATH = "/todo"
    const val CHECKLIST_PATH = "/checklist"
    const val tagPath = "/tag"
    const val HABIT_PATH = "/habit"

    // The token is passed both as the value the request is signed over and as the bearer token.
    suspend fun updateHabitTags(token: String, id: Long, req: TagsUpdateRequest): ResultData<Unit> =
        ApiClient.put("$HABIT_PATH/$id/tags", req, token, token = token)

    /**
     * PATCH rather than PUT, so this is a partial update to the tag.
     */
    suspend fun updateTag(token: String, id: Long, req: TagRequest): ResultData<TagResponse> =
        ApiClient.patch("$tagPath/$id", req, token, token = token)

}
