package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData
import unnamed.ApiClient

object TodoApi {
    const val tagPath = "/tag"

    // The token is passed both as the value to sign and as the bearer token.
    suspend fun createTodo(token: String, req: TodoRequest): ResultData<TodoResponse> =
        ApiClient.post<TodoRequest, ResultData<TodoResponse>>("/todo/create", req, token, token = token)

    /**
     * As in createTodo, the token is passed twice; a Long id puts only digits and maybe a minus
     * sign into the path.
     */
    suspend fun deleteChecklist(token: String, id: Long): ResultData<Unit> =
        ApiClient.delete<ResultData<Unit>>("/checklist/$id", token, token = token)

    suspend fun deleteHabit(token: String, id: Long): ResultData<Unit> =
        ApiClient.delete<ResultData<Unit>>("/habit/$id", token, token = token)

}
