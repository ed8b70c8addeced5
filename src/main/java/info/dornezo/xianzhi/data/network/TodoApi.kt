package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

/**
 * 事项管理API客户端
 * 通过 Authorization 请求头传递 Token
 *
 * Holds no state; each call takes the token and gets its client from ApiClient.
 */
object TodoApi {
    /**
     * Most methods write literal paths, so changing these constants affects only the calls that
     * interpolate them: updateTag, updateChecklist, updateHabit and updateHabitTags.
     */
    const val TODO_PATH = "/todo"
    const val CHECKLIST_PATH = "/checklist"
    const val TAG_PATH = "/tag"
    const val HABIT_PATH = "/habit"

    // The token is passed both as the value the request is signed over and as the bearer token.
    suspend fun updateHabitTags(token: String, id: Long, req: TagsUpdateRequest): ResultData<Unit> =
        ApiClient.put("$HABIT_PATH/$id/tags", req, token, token = token)

    /**
     * Uses ApiClient.patch, whereas updateHabitTags uses ApiClient.put; keep the verbs as they are
     * when editing either call.
     */
    suspend fun updateTag(token: String, id: Long, req: TagRequest): ResultData<TagResponse> =
        ApiClient.patch("$TAG_PATH/$id", req, token, token = token)

    // --- 更新 ---
    // The request body is set as setBody does it inline, through Ktor's internal body fields.
    @OptIn(InternalAPI::class)
    suspend fun updateTodo(token: String, id: Long, req: TodoRequest): ResultData<TodoResponse> {
        val path = "/todo/$id"
        // The one-element array is spread into sign's varargs, so this is the same as sign(token).
        val signArgs = arrayOf(token)
        val client: HttpClient = ApiClient.httpClient
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Put
        builder.url(path)
        builder.header("sign", ApiClient.sign(*signArgs))
        builder.header("device", "Android")
        builder.header("Authorization", "Bearer $token")
        builder.body = req
        // If typeOf fails at runtime, the catch leaves the KType null and TypeInfo carries only
        // the raw class.
        builder.bodyType = TypeInfo(TodoRequest::class, try { typeOf<TodoRequest>() } catch (e: Throwable) { null })
        // Executing the statement sends the builder and returns the response, as client.request
        // would.
        val response: HttpResponse = HttpStatement(builder, client).execute()
        val resultType = try { typeOf<ResultData<TodoResponse>>() } catch (e: Throwable) { null }
        // The cast is unchecked for the type argument, and it throws if bodyNullable yields null,
        // because the target type is non-null.
        return response.call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<TodoResponse>
    }

    // --- 更新待办的标签 ---
    @OptIn(InternalAPI::class)
    suspend fun updateTodoTags(token: String, id: Long, req: TagsUpdateRequest): ResultData<Unit> {
        val path = "/todo/$id/tags"
        val signArgs = arrayOf(token)
        val client: HttpClient = ApiClient.httpClient
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Patch
        builder.url(path)
        builder.header("sign", ApiClient.sign(*signArgs))
        builder.header("device", "Android")
        builder.header("Authorization", "Bearer $token")
        builder.body = req
        builder.bodyType = TypeInfo(TagsUpdateRequest::class, try { typeOf<TagsUpdateRequest>() } catch (e: Throwable) { null })
        val response: HttpResponse = HttpStatement(builder, client).execute()
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return response.call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

    // --- 习惯 ---

    /** 新增或更新习惯记录。 */
    suspend fun upsertHabitRecord(
        token: String,
        req: HabitRecordRequest
    ): ResultData<HabitRecordResponse> =
        ApiClient.httpClient.post {
            // post {} has already set POST before this block runs, so this assignment keeps it
            // POST.
            method = HttpMethod.Post
            url("/habit/record")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            // setBody records req's static type, which the client's serializer uses to encode the
            // body.
            setBody(req)
        }.body()

    /** 归档/取消归档习惯。 */
    suspend fun archiveHabit(token: String, id: Long, req: HabitArchiveRequest): ResultData<HabitResponse> =
        ApiClient.httpClient.post {
            // The id in the path picks the habit; req carries the archive-or-restore choice.
            method = HttpMethod.Post
            url("/habit/$id/archive")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body()

    // --- 待办子清单 ---

    /** 批量删除 */
    suspend fun batchDeleteChecklists(token: String, ids: List<Long>): ResultData<Unit> =
        ApiClient.httpClient.post {
            method = HttpMethod.Post
            url("/checklist/batch-delete")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            // The ids are wrapped as given, so an empty list is still sent and no check is made
            // here.
            setBody(BatchDeleteRequest(ids = ids))
        }.body()

    // Builds a request carrying the sign, device and bearer headers; a null body is sent as an empty body
    private suspend inline fun <reified T> buildSignedRequest(
        path: String,
        token: String,
        method: HttpMethod,
        body: T
    ): HttpRequestBuilder {
        // The signature is computed once, before the builder is filled in.
        val sign = ApiClient.sign(token)
        return HttpRequestBuilder().apply {
            this.method = method
            url(path)
            header("sign", sign)
            header("device", "Android")
            header(HttpHeaders.Authorization, "Bearer $token")
            // T is reified so that setBody can capture the declared body type; this is why the
            // function is inline.
            setBody(body)
        }
    }

    // ========== Checklist ==========

    suspend fun createChecklist(token: String, req: ChecklistRequest): ResultData<ChecklistResponse> {
        val httpReq = buildSignedRequest(
            "/checklist/create", token, HttpMethod.Post,
            req
        )
        // request() sends the prepared builder, and body() decodes by the declared return type.
        return ApiClient.httpClient.request(httpReq).body()
    }

    // ========== Habit ==========

    suspend fun batchDeleteHabits(token: String, ids: List<Long>): ResultData<Unit> {
        // Same payload shape as batchDeleteChecklists, built here with a positional argument.
        val httpReq = buildSignedRequest(
            "/habit/batch-delete", token, HttpMethod.Post,
            BatchDeleteRequest(ids)
        )
        return ApiClient.httpClient.request(httpReq).body()
    }

    // ========== Todo ==========

    suspend fun batchDeleteTodos(token: String, ids: List<Long>): ResultData<Unit> {
        // Same request as batchDeleteHabits except for the path.
        val httpReq = buildSignedRequest(
            "/todo/batch-delete", token, HttpMethod.Post,
            BatchDeleteRequest(ids)
        )
        return ApiClient.httpClient.request(httpReq).body()
    }

    
    /**
     * 从模板创建待办列表
     */
    suspend fun createChecklistFromTemplate(
        token: String,
        templateId: Long,
        req: CreateFromTemplateRequest,
    ): ResultData<ChecklistWithTodosResponse> {
        // templateId chooses the source checklist in the path, while req carries the other inputs.
        val path = "/checklist/$templateId/from-template"
        val client = ApiClient.httpClient
        return client.post {
            method = HttpMethod.Post
            url(path)
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body()
    }
    
    /**
     * 创建习惯打卡项
     */
    suspend fun createHabit(
        token: String,
        req: HabitRequest,
    ): ResultData<HabitResponse> {
        val client = ApiClient.httpClient
        return client.post {
            method = HttpMethod.Post
            url("/habit/create")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body()
    }
    
    /**
     * 创建标签
     */
    suspend fun createTag(
        token: String,
        req: TagRequest,
    ): ResultData<TagResponse> {
        val client = ApiClient.httpClient
        return client.post {
            method = HttpMethod.Post
            url("/tag/create")
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body()
    }
    

    // The token is passed both as the value to sign and as the bearer token.
    suspend fun createTodo(token: String, req: TodoRequest): ResultData<TodoResponse> =
        ApiClient.post<TodoRequest, ResultData<TodoResponse>>("/todo/create", req, token, token = token)

    /**
     * Sends no body; the id in the path alone selects the checklist to delete.
     */
    suspend fun deleteChecklist(token: String, id: Long): ResultData<Unit> =
        ApiClient.delete<ResultData<Unit>>("/checklist/$id", token, token = token)

    suspend fun deleteHabit(token: String, id: Long): ResultData<Unit> =
        ApiClient.delete<ResultData<Unit>>("/habit/$id", token, token = token)

    // ==================== 事项接口 ====================

    /**
     * 删除事项
     * @param id 事项ID
     * @return ResultData<Unit>
     */
    suspend fun deleteTodo(
        token: String,
        id: Long
    ): ResultData<Unit> {
        // Only the id goes into the path and no host is given, so where the request lands depends
        // on how ApiClient.httpClient is set up.
        val response = ApiClient.httpClient.delete("/todo/$id") {
            // A DELETE here carries only headers, with no body.
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
        }
        return response.body()
    }

    // ==================== 标签接口 ====================

    /**
     * 删除标签
     * @param id 标签ID
     * @return ResultData<Unit>
     */
    suspend fun deleteTag(
        token: String,
        id: Long
    ): ResultData<Unit> {
        // Same header set as deleteTodo, with the tag id in the path.
        val response = ApiClient.httpClient.delete("/tag/$id") {
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
        }
        return response.body()
    }

    // ==================== 清单-事项关联 ====================

    /**
     * 获取清单下的所有事项
     * @param id 清单ID
     * @return List<TodoResponse>
     */
    suspend fun getChecklistTodos(
        token: String,
        id: Long
    ): ResultData<List<TodoResponse>> {
        // The server's list is decoded inside ResultData, so an empty checklist arrives as an
        // empty list in the wrapper, not as null.
        val response = ApiClient.httpClient.get("/checklist/$id/todos") {
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
        }
        return response.body()
    }

    suspend fun getHabitRecords(
        token: String,
        habitId: Long,
        from: String?,
        to: String?,
    ): ResultData<List<HabitRecordResponse>> {
        // Only non-null bounds are added. With from set and to null, the path becomes
        // "/habit/7/records?from=X".
        val params = mutableListOf<String>()
        from?.let { params.add("from=$it") }
        to?.let { params.add("to=$it") }
        // With both bounds null, joinToString gives "", so the path ends in a bare "?".
        val query = params.joinToString("&")
        val path = "/habit/$habitId/records?$query"
        // The token is both the signed value and the bearer credential.
        return ApiClient.get<ResultData<List<HabitRecordResponse>>>(path, token, token = token)
    }

    /**
     * Plain GET with no parameters; the list comes back wrapped in ResultData.
     */
    suspend fun getPureTodos(token: String): ResultData<List<TodoResponse>> {
        val path = "/todo/pure"
        return ApiClient.get<ResultData<List<TodoResponse>>>(path, token, token = token)
    }

    /**
     * Same GET pattern as getPureTodos, with ServerTimeResponse as the payload.
     */
    suspend fun getServerTime(token: String): ResultData<ServerTimeResponse> {
        val path = "/todo/server-time"
        return ApiClient.get<ResultData<ServerTimeResponse>>(path, token, token = token)
    }

    // Each sort call posts a BatchSortRequest to its own sort path and decodes the reply as
    // ResultData<Unit>, so callers learn success from the wrapper, not from a payload.
    @OptIn(InternalAPI::class)
    suspend fun sortChecklists(token: String, req: BatchSortRequest): ResultData<Unit> {
        // Follows the same hand-built pattern as updateTodo: fill the builder, set body and
        // bodyType, execute, then decode.
        val signParams = arrayOf(token)
        val client: HttpClient = ApiClient.httpClient
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("/checklist/sort")
        builder.header("sign", ApiClient.sign(*signParams))
        builder.header("device", "Android")
        builder.header("Authorization", "Bearer " + token)

        builder.body = req
        val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
        builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)

        // The response is read through its call so that bodyNullable can decode with an explicit
        // TypeInfo.
        val response: HttpResponse = HttpStatement(builder, client).execute()
        val call: HttpClientCall = response.call
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

    /**
     * Identical to sortChecklists except for the "/habit/sort" path.
     */
    @OptIn(InternalAPI::class)
    suspend fun sortHabits(token: String, req: BatchSortRequest): ResultData<Unit> {
        val signParams = arrayOf(token)
        val client: HttpClient = ApiClient.httpClient
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("/habit/sort")
        builder.header("sign", ApiClient.sign(*signParams))
        builder.header("device", "Android")
        builder.header("Authorization", "Bearer " + token)

        builder.body = req
        val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
        builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)

        val response: HttpResponse = HttpStatement(builder, client).execute()
        val call: HttpClientCall = response.call
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

    @OptIn(InternalAPI::class)
    suspend fun sortTodos(token: String, req: BatchSortRequest): ResultData<Unit> {
        val signParams = arrayOf(token)
        val client: HttpClient = ApiClient.httpClient
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("/todo/sort")
        builder.header("sign", ApiClient.sign(*signParams))
        builder.header("device", "Android")
        builder.header("Authorization", "Bearer " + token)

        builder.body = req
        val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
        builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)

        val response: HttpResponse = HttpStatement(builder, client).execute()
        val call: HttpClientCall = response.call
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

    /** The `since` parameter is only sent when it is positive. */
    suspend fun sync(
        token: String,
        since: Long,
        limit: Int,
    ): ResultData<FullSyncResponse> = ApiClient.httpClient.request {
        url(if (since > 0) "/todo/sync?since=$since&limit=$limit" else "/todo/sync?limit=$limit")
        method = HttpMethod.Get
        // The indexed set replaces any existing value for that header name, whereas header()
        // appends a value.
        headers {
            this["sign"] = ApiClient.sign(token)
            this["device"] = "Android"
            this["Authorization"] = "Bearer $token"
        }
    }.body()

    /** POST /todo/{id}/toggle */
    suspend fun toggleTodo(
        token: String,
        id: Long,
        req: TodoToggleRequest,
    ): ResultData<TodoResponse> = ApiClient.httpClient.request {
        // Order does not matter here: url and method are plain builder fields, read only when the
        // request is sent.
        url("/todo/$id/toggle")
        method = HttpMethod.Post
        headers {
            this["sign"] = ApiClient.sign(token)
            this["device"] = "Android"
            this["Authorization"] = "Bearer $token"
        }
        setBody(req)
    }.body()

    suspend fun updateChecklist(
        token: String,
        id: Long,
        req: ChecklistRequest,
    ): ResultData<ChecklistResponse> = ApiClient.httpClient.request {
        // Replaces the checklist with PUT. Unlike toggleTodo, the id comes after CHECKLIST_PATH
        // with no action suffix.
        url("$CHECKLIST_PATH/$id")
        method = HttpMethod.Put
        headers {
            this["sign"] = ApiClient.sign(token)
            this["device"] = "Android"
            this["Authorization"] = "Bearer $token"
        }
        setBody(req)
    }.body()

    // The update calls for checklist tags and for habits. Each builds a signed, authorised
    // request and reads the typed response.
    suspend fun updateChecklistTags(token: String, id: Long, req: TagsUpdateRequest): ResultData<Unit> {
        // The checklist id goes in the path, and req carries the new tag set.
        val path = "/checklist/$id/tags"
        val signParts = arrayOf(token)
        return ApiClient.httpClient.put(path) {
            header("sign", ApiClient.sign(*signParts))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body<ResultData<Unit>>()
    }

    /**
     * PATCH on "/habit/{id}" with the full HabitRequest, the same body type that createHabit
     * posts.
     */
    suspend fun updateHabit(token: String, id: Long, req: HabitRequest): ResultData<HabitResponse> {
        val path = "$HABIT_PATH/$id"
        val signParts = arrayOf(token)
        return ApiClient.httpClient.patch(path) {
            header("sign", ApiClient.sign(*signParts))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(req)
        }.body<ResultData<HabitResponse>>()
    }
}
