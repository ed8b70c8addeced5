/*
 * Sends JSON requests to the app's server through one lazily built Ktor client on the OkHttp
 * engine. Each typed helper resolves its path against the base URL, adds the signed headers and
 * decodes the response body into the reified result type. The sign header is a SHA-256 hex of
 * parts the caller chooses, so client and server must join the same parts in the same order.
 */
package info.dornezo.xianzhi.data.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.security.MessageDigest

/**
 * 网络客户端：一个 Ktor 客户端，JSON 收发，基础地址可配置。
 * AuthApi and TodoApi send through [httpClient], with sign(...) and the reified helpers that set the
 * sign, device and Authorization headers.
 */
object ApiClient {

    const val DEFAULT_BASE_URL = "http://localhost:8080"

    /**
     * The server's base URL (scheme, host and port): the system property `xianzhi.baseUrl` when set,
     * else [DEFAULT_BASE_URL]. Read on every request, so setting it takes effect at once.
     */
    @Volatile
    var baseUrl: String = System.getProperty("xianzhi.baseUrl") ?: DEFAULT_BASE_URL

    /**
     * Created on first use. ignoreUnknownKeys lets responses carry fields the models lack, and
     * encodeDefaults also writes properties left at their defaults into request bodies.
     */
    val httpClient: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
            }
            defaultRequest {
                url(baseUrl)
                contentType(ContentType.Application.Json)
            }
        }
    }

    /** The `sign` header: lowercase hex SHA-256 of the parts joined with "|". */
    fun sign(vararg parts: String): String =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * All five helpers are inline with reified types so body() can decode into R. signArgs feed
     * the sign header, and token adds Authorization only when it is non-null.
     */
    suspend inline fun <reified R> get(path: String, vararg signArgs: String, token: String? = null): R =
        httpClient.get(path) { signedHeaders(signArgs, token) }.body()

    suspend inline fun <reified R> delete(path: String, vararg signArgs: String, token: String? = null): R =
        httpClient.delete(path) { signedHeaders(signArgs, token) }.body()

    /**
     * B is reified too, so setBody can pick the serializer for the body's type.
     */
    suspend inline fun <reified B, reified R> post(path: String, body: B, vararg signArgs: String, token: String? = null): R =
        httpClient.post(path) { signedHeaders(signArgs, token); setBody(body) }.body()

    suspend inline fun <reified B, reified R> put(path: String, body: B, vararg signArgs: String, token: String? = null): R =
        httpClient.put(path) { signedHeaders(signArgs, token); setBody(body) }.body()

    suspend inline fun <reified B, reified R> patch(path: String, body: B, vararg signArgs: String, token: String? = null): R =
        httpClient.patch(path) { signedHeaders(signArgs, token); setBody(body) }.body()

    /**
     * PublishedApi lets the public inline helpers call this internal function once they are
     * inlined elsewhere.
     */
    @PublishedApi
    internal fun io.ktor.client.request.HttpRequestBuilder.signedHeaders(signArgs: Array<out String>, token: String?) {
        // Parts "a" and "b" hash the text "a|b"; each digest byte gives two hex digits, so the
        // header is always 64 characters.
        header("sign", sign(*signArgs))
        header("device", "Android")
        if (token != null) header("Authorization", "Bearer $token")
    }
}
