package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpStatement
import kotlin.reflect.typeOf
import unnamed.HttpMethods
import unnamed.ApiClient
import unnamed.ApiResponse
import unnamed.EmptyBody
import unnamed.RequestBuilder
import unnamed.TypeInfo
import unnamed.header
import unnamed.url

object TodoApi {
    const val tagPath = "/tag"
    const val habitPath = "/habit"

    // --- 更新 ---
    suspend fun updateTodo(token: String, id: Long, req: TodoRequest): ResultData<TodoResponse> {
        val api = ApiClient
        val path = "/todo/$id"
        // The signature is built from the token alone; the id, path and body are not part of it.
        val signArgs = arrayOf(token)
        val client: HttpClient = api.httpClient()
        val builder = RequestBuilder()
        builder.method = HttpMethods.PUT
        builder.url(path)
        builder.header("sign", api.sign(*signArgs))
        builder.header("device", "Android")
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        // A missing body is sent as an empty one
        if (req == null) {
            builder.body = EmptyBody
            builder.bodyType = TypeInfo(TodoRequest::class, try { typeOf<TodoRequest>() } catch (e: Throwable) { null })
        } else {
            builder.body = req
            builder.bodyType = TypeInfo(TodoRequest::class, try { typeOf<TodoRequest>() } catch (e: Throwable) { null })
        }
        // The method is set again right before the request is sent
        builder.method = HttpMethods.PUT
        val response: ApiResponse = HttpStatement(builder, client).execute()
        val resultType = try { typeOf<ResultData<TodoResponse>>() } catch (e: Throwable) { null }
        // A null body cannot pass the cast to the non-null ResultData type and throws.
        return response.call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<TodoResponse>
    }

    // --- 更新待办的标签 ---
    suspend fun updateTodoTags(token: String, id: Long, req: TagsUpdateRequest): ResultData<Unit> {
        val api = ApiClient
        val path = "/todo/$id/tags"
        // As with updateTodo, only the token is signed.
        val signArgs = arrayOf(token)
        val client: HttpClient = api.httpClient()
        val builder = RequestBuilder()
        builder.method = HttpMethods.PATCH
        builder.url(path)
        builder.header("sign", api.sign(*signArgs))
        builder.header("device", "Android")
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        // A missing body is sent as an empty one
        if (req == null) {
            builder.body = EmptyBody
            builder.bodyType = TypeInfo(TagsUpdateRequest::class, try { typeOf<TagsUpdateRequest>() } catch (e: Throwable) { null })
        } else {
            builder.body = req
            builder.bodyType = TypeInfo(TagsUpdateRequest::class, try { typeOf<TagsUpdateRequest>() } catch (e: Throwable) { null })
        }
        // The method is set again right before the request is sent
        builder.method = HttpMethods.PATCH
        val response: ApiResponse = HttpStatement(builder, client).execute()
        // Unit is the type argument, so the result carries no payload type.
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return response.call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }
}
