package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import unnamed.HttpClientHelper

/**
 * 事项管理API客户端
 * 通过 Authorization 请求头传递 Token
 */
object TodoApi {

    const val CHECKLIST_PATH = "/checklist"

    const val TAG_PATH = "/tag"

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
        // on how HttpClientHelper.client() is set up.
        val response = HttpClientHelper.client().delete("/todo/$id") {
            // The sign value is computed from the same token that is sent in the Authorization
            // header below.
            header("sign", HttpClientHelper.sign(token))
            header("device", "Android")
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }
        // body() takes its target type from the declared return type, so ResultData<Unit> is what
        // gets parsed.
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
        val response = HttpClientHelper.client().delete("/tag/$id") {
            header("sign", HttpClientHelper.sign(token))
            header("device", "Android")
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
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
        val response = HttpClientHelper.client().get("/checklist/$id/todos") {
            header("sign", HttpClientHelper.sign(token))
            header("device", "Android")
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }
        return response.body()
    }
}
