/*
 * Wraps the authentication endpoints as suspend calls on ApiClient's shared httpClient. Each
 * method builds one request with a sign header and a device header of Android. The methods that
 * take a token also send it as a Bearer Authorization header. The reply is then deserialized into
 * a ResultData of the declared type. The nested data classes are the serializable bodies for the
 * account-login, email-login, register and send-code posts.
 */
package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.LoginResponse
import info.dornezo.xianzhi.data.model.ResultData
import info.dornezo.xianzhi.data.model.UserResponse

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody

import kotlinx.serialization.Serializable

// Every request carries a "sign" header computed by ApiClient over the listed parameters.
object AuthApi {

    /**
     * Body for loginByAccount; with kotlinx serialization the property names become the JSON keys.
     */
    @Serializable
    data class AccountLoginRequest(val account: String, val password: String)

    @Serializable
    data class EmailLoginRequest(val email: String, val code: Int)

    @Serializable
    data class RegisterRequest(val email: String, val name: String, val password: String, val code: Int)

    @Serializable
    data class SendCodeRequest(val email: String)

    /**
     * The token feeds both the sign and the Authorization header, and the post carries only Unit
     * as its body.
     */
    suspend fun deleteAccount(token: String): ResultData<Unit> {
        return ApiClient.httpClient.post("/auth/deleteAccount") {
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(Unit)
        }.body()
    }

    /**
     * A GET with no body, so the sign over the token is the only signed input.
     */
    suspend fun getUser(token: String): ResultData<UserResponse> {
        return ApiClient.httpClient.get("/auth/user") {
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
        }.body()
    }

    /**
     * The sign covers account then password, in the same order as the body fields.
     */
    suspend fun loginByAccount(account: String, password: String): ResultData<LoginResponse> {
        return ApiClient.httpClient.post("/auth/login/account") {
            header("sign", ApiClient.sign(account, password))
            header("device", "Android")
            setBody(AccountLoginRequest(account, password))
        }.body()
    }

    /**
     * The Int code is signed as its decimal text, so 42 is signed as "42", while the body keeps it
     * as a number.
     */
    suspend fun loginByEmail(email: String, code: Int): ResultData<LoginResponse> {
        return ApiClient.httpClient.post("/auth/login/email") {
            header("sign", ApiClient.sign(email, code.toString()))
            header("device", "Android")
            setBody(EmailLoginRequest(email, code))
        }.body()
    }

    suspend fun logout(token: String): ResultData<Unit> {
        return ApiClient.httpClient.post("/auth/logout") {
            header("sign", ApiClient.sign(token))
            header("device", "Android")
            header("Authorization", "Bearer $token")
            setBody(Unit)
        }.body()
    }

    /**
     * The sign covers email, name and password in that order but not code, which is sent only in
     * the body.
     */
    suspend fun register(email: String, name: String, password: String, code: Int): ResultData<LoginResponse> {
        return ApiClient.httpClient.post("/auth/register") {
            header("sign", ApiClient.sign(email, name, password))
            header("device", "Android")
            setBody(RegisterRequest(email, name, password, code))
        }.body()
    }

    /**
     * Needs no token; the sign covers only the email.
     */
    suspend fun sendCode(email: String): ResultData<Unit> {
        return ApiClient.httpClient.post("/auth/sendCode") {
            header("sign", ApiClient.sign(email))
            header("device", "Android")
            setBody(SendCodeRequest(email))
        }.body()
    }
}
