package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.statement.HttpStatement
import kotlin.reflect.typeOf
import unnamed.ApiClient
import unnamed.ApiResponse
import unnamed.EmptyBody
import unnamed.HeaderSetter
import unnamed.HttpMethods
import unnamed.RequestBuilder
import unnamed.RequestUrls
import unnamed.TypeInfo

/**
 * Each call posts a BatchSortRequest to its own sort path and decodes the reply as
 * ResultData<Unit>, so callers learn success from the wrapper, not from a payload.
 */
object TodoApi {

    const val TAG_PATH: String = "/tag"

    suspend fun sortChecklists(token: String, req: BatchSortRequest): ResultData<Unit> {
        val api = ApiClient
        // The sign header is computed from the token alone, so the same token always gives the
        // same sign input.
        val signParams = arrayOf(token)
        val client: HttpClient = api.httpClient()
        val builder = RequestBuilder()
        builder.method = HttpMethods.post
        RequestUrls.url(builder, "/checklist/sort")
        // The sign must be set from the same token that goes into Authorization, or the two
        // headers describe different callers.
        HeaderSetter.header(builder, "sign", api.sign(*signParams))
        HeaderSetter.header(builder, "device", "Android")
        if (token != null) {
            HeaderSetter.header(builder, "Authorization", "Bearer " + token)
        }

        if (req == null) {
            builder.body = EmptyBody
            // The full type may be unavailable without reflection support
            val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)
        } else {
            builder.body = req
            val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)
        }
        builder.method = HttpMethods.post

        val response: ApiResponse = HttpStatement(builder, client).execute()
        val call: HttpClientCall = response.call
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        // The cast is to a non-null type, so an empty or null body throws here instead of
        // returning null.
        return call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

    /**
     * Same request shape as sortChecklists, sent to /habit/sort.
     */
    suspend fun sortHabits(token: String, req: BatchSortRequest): ResultData<Unit> {
        val api = ApiClient
        val signParams = arrayOf(token)
        val client: HttpClient = api.httpClient()
        val builder = RequestBuilder()
        builder.method = HttpMethods.post
        RequestUrls.url(builder, "/habit/sort")
        HeaderSetter.header(builder, "sign", api.sign(*signParams))
        HeaderSetter.header(builder, "device", "Android")
        if (token != null) {
            HeaderSetter.header(builder, "Authorization", "Bearer " + token)
        }

        if (req == null) {
            builder.body = EmptyBody
            val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)
        } else {
            builder.body = req
            val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)
        }
        builder.method = HttpMethods.post

        val response: ApiResponse = HttpStatement(builder, client).execute()
        val call: HttpClientCall = response.call
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

    suspend fun sortTodos(token: String, req: BatchSortRequest): ResultData<Unit> {
        val api = ApiClient
        val signParams = arrayOf(token)
        val client: HttpClient = api.httpClient()
        val builder = RequestBuilder()
        builder.method = HttpMethods.post
        RequestUrls.url(builder, "/todo/sort")
        HeaderSetter.header(builder, "sign", api.sign(*signParams))
        HeaderSetter.header(builder, "device", "Android")
        if (token != null) {
            HeaderSetter.header(builder, "Authorization", "Bearer " + token)
        }

        if (req == null) {
            builder.body = EmptyBody
            val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)
        } else {
            builder.body = req
            val bodyType = try { typeOf<BatchSortRequest>() } catch (e: Throwable) { null }
            builder.bodyType = TypeInfo(BatchSortRequest::class, bodyType)
        }
        builder.method = HttpMethods.post

        // Suspends until the response arrives; the body is read from the call below, after the
        // request has completed.
        val response: ApiResponse = HttpStatement(builder, client).execute()
        val call: HttpClientCall = response.call
        val resultType = try { typeOf<ResultData<Unit>>() } catch (e: Throwable) { null }
        return call.bodyNullable(TypeInfo(ResultData::class, resultType)) as ResultData<Unit>
    }

}
