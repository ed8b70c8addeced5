package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.*

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

import unnamed.ApiClient

/**
 * Holds no state; each call takes the token and gets its client from ApiClient.
 */
object TodoApi {

    const val TODO_PATH = "/todo"
    const val tagPath = "/tag"

    // --- 习惯 ---

    /** 新增或更新习惯记录。 */
    suspend fun upsertHabitRecord(
        token: String,
        req: HabitRecordRequest
    ): ResultData<HabitRecordResponse> =
        ApiClient.client().post {
            method = HttpMethod.Post
            url("/habit/record")
            // The same token both signs the request and fills the Bearer header, so both must come
            // from one value.
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body()

    /** 归档/取消归档习惯。 */
    suspend fun archiveHabit(token: String, id: Long, req: HabitArchiveRequest): ResultData<HabitResponse> =
        ApiClient.client().post {
            method = HttpMethod.Post
            // The habit id goes only in the path, not in the request body.
            url("/habit/$id/archive")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body()

    // --- 待办子清单 ---

    /** 批量删除 */
    suspend fun batchDeleteChecklists(token: String, ids: List<Long>): ResultData<Unit> =
        ApiClient.client().post {
            method = HttpMethod.Post
            url("/checklist/batch-delete")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            // The id list is sent wrapped in BatchDeleteRequest, not as a bare array.
            setBody(BatchDeleteRequest(ids = ids))
        }.body()

}
