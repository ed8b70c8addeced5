package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

import unnamed.ApiClient

object TodoApi {
    const val tagPath = "/tag"
    
    /**
     * 从模板创建待办列表
     */
    suspend fun createChecklistFromTemplate(
        token: String,
        templateId: Long,
        req: CreateFromTemplateRequest,
    ): ResultData<ChecklistWithTodosResponse> {
        // The template id goes into the path, so templateId 42 posts to
        // "/checklist/42/from-template".
        val path = "/checklist/$templateId/from-template"
        val client = ApiClient.httpClient
        // body() decodes the response into the declared return type,
        // ResultData<ChecklistWithTodosResponse>.
        return client.post {
            method = HttpMethod.Post
            url(path)
            // One token both signs the request and travels as the Bearer credential, so these two
            // headers always come from the same value.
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
    
}
