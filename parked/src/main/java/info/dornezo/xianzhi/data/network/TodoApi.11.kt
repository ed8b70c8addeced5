package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import unnamed.ApiClient

// The update calls for checklist tags and for habits. Each builds a signed, authorised
// request and reads the typed response.
object TodoApi {
    const val TAG_PATH = "/tag"
    const val HABIT_PATH = "/habit"

    /**
     * The reply is read as ResultData<Unit>, carrying no payload.
     */
    suspend fun updateChecklistTags(token: String, id: Long, req: TagsUpdateRequest): ResultData<Unit> {
        val api = ApiClient.instance
        val path = "/checklist/$id/tags"
        // Only the token is signed, so every request with the same token carries the same sign
        // header, whatever the id or body.
        val signParts = arrayOf(token)
        return api.client.put(path) {
            header("sign", api.sign(*signParts))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body<ResultData<Unit>>()
    }

    suspend fun updateHabit(token: String, id: Long, req: HabitRequest): ResultData<HabitResponse> {
        val api = ApiClient.instance
        val path = "$HABIT_PATH/$id"
        val signParts = arrayOf(token)
        // PATCH here, while the tag call uses PUT; the reply is read as a HabitResponse.
        return api.client.patch(path) {
            header("sign", api.sign(*signParts))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body<ResultData<HabitResponse>>()
    }
}
