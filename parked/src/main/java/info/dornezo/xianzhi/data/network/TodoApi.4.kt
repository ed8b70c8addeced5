package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

import unnamed.ApiClient

object TodoApi {

    const val CHECKLIST_PATH = "/checklist"
    const val TAG_PATH = "/tag"
    const val HABIT_PATH = "/habit"

    // Builds a request carrying the sign, device and bearer headers; a null body is sent as an empty body
    private suspend inline fun <reified T> buildSignedRequest(
        path: String,
        token: String,
        method: HttpMethod,
        body: T
    ): HttpRequestBuilder {
        // The sign header is derived from the same token as the Bearer header.
        val sign = ApiClient.sign(token)
        return HttpRequestBuilder().apply {
            this.method = method
            url(path)
            header("sign", sign)
            header("device", "Android")
            // The token parameter is non-null, so the Bearer header is always added.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Reified T lets setBody record the body's static type, so the client's serializer can
            // encode each request class, such as BatchDeleteRequest, without casts.
            setBody(body)
        }
    }

    // ========== Checklist ==========

    suspend fun createChecklist(token: String, req: ChecklistRequest): ResultData<ChecklistResponse> {
        val httpReq = buildSignedRequest(
            "/checklist/create", token, HttpMethod.Post,
            req
        )
        return ApiClient.httpClient().request(httpReq).body()
    }

    // ========== Habit ==========

    suspend fun batchDeleteHabits(token: String, ids: List<Long>): ResultData<Unit> {
        val httpReq = buildSignedRequest(
            "/habit/batch-delete", token, HttpMethod.Post,
            BatchDeleteRequest(ids)
        )
        return ApiClient.httpClient().request(httpReq).body()
    }

    // ========== Todo ==========

    suspend fun batchDeleteTodos(token: String, ids: List<Long>): ResultData<Unit> {
        val httpReq = buildSignedRequest(
            "/todo/batch-delete", token, HttpMethod.Post,
            BatchDeleteRequest(ids)
        )
        return ApiClient.httpClient().request(httpReq).body()
    }

}
