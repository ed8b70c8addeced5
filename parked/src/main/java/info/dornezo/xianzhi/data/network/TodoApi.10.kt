package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

import unnamed.ApiClient

@Suppress("unused")
object TodoApi {

    const val CHECKLIST_PATH = "/checklist"
    const val tagPath = "/tag"
    const val HABIT_PATH = "/habit"

    /** The `since` parameter is only sent when it is positive. */
    suspend fun sync(
        token: String,
        since: Long,
        limit: Int,
    ): ResultData<FullSyncResponse> = ApiClient.instance.client().request {
        url(if (since > 0) "/todo/sync?since=$since&limit=$limit" else "/todo/sync?limit=$limit")
        method = HttpMethod.Get
        headers {
            // The sign is computed from this call's token each time, and it travels alongside the
            // Bearer header.
            this["sign"] = ApiClient.instance.sign(token)
            this["device"] = "Android"
            if (token != null) this["Authorization"] = "Bearer $token"
        }
    }.body()

    /** POST /todo/{id}/toggle */
    suspend fun toggleTodo(
        token: String,
        id: Long,
        req: TodoToggleRequest,
    ): ResultData<TodoResponse> = ApiClient.instance.client().request {
        url("/todo/$id/toggle")
        method = HttpMethod.Post
        headers {
            this["sign"] = ApiClient.instance.sign(token)
            this["device"] = "Android"
            if (token != null) this["Authorization"] = "Bearer $token"
        }
        setBody(req)
    }.body()

    suspend fun updateChecklist(
        token: String,
        id: Long,
        req: ChecklistRequest,
    ): ResultData<ChecklistResponse> = ApiClient.instance.client().request {
        // For id 7 this builds /checklist/7.
        url("$CHECKLIST_PATH/$id")
        method = HttpMethod.Put
        headers {
            this["sign"] = ApiClient.instance.sign(token)
            this["device"] = "Android"
            if (token != null) this["Authorization"] = "Bearer $token"
        }
        setBody(req)
    }.body()

}
