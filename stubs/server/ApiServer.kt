// Stand-in for the app's API server (the real one cannot be had), written for local runs and tests.
// Serves the endpoints AuthApi and TodoApi call, with the JDK HttpServer, keeping every user's data in
// memory. Resources are stored generically as JsonObjects: the request keys plus `id` and `updatedAt`.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The `sign` header: lowercase hex SHA-256 of [parts] joined with "|". */
fun sign(vararg parts: String): String =
    MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

private class Fail(val code: Int, override val message: String) : Exception(message)

private fun fields(vararg p: Pair<String, Any?>): Map<String, JsonElement> = linkedMapOf(*p.map { (k, v) ->
    k to when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonArray(emptyList())
    }
}.toTypedArray())

/** Keys and client defaults of each request class (response = these + `id`); "record" = habit records. */
private val KINDS: Map<String, Map<String, JsonElement>> = mapOf(
    "todo" to fields("title" to "", "description" to null, "isCompleted" to false, "createdAt" to 0,
        "updatedAt" to 0, "completionTime" to null, "sortOrder" to 0, "checklistId" to null, "habitId" to null,
        "todoType" to 1, "parentTodoId" to null, "level" to 0, "isExpanded" to true, "childCount" to 0,
        "tagIds" to emptyList<Long>()),
    "checklist" to fields("name" to "", "description" to null, "createdAt" to 0, "updatedAt" to 0,
        "completedAt" to null, "isCompleted" to false, "isTemplate" to false, "dueDate" to null,
        "sortWeight" to 0, "tagIds" to emptyList<Long>()),
    "habit" to fields("title" to "", "description" to null, "icon" to null, "createdAt" to 0, "updatedAt" to 0,
        "sortOrder" to 0, "isArchived" to false, "habitType" to 1, "frequencyType" to 1, "frequencyValue" to null,
        "targetDays" to null, "timeOfDay" to 0, "reminderTime" to null, "tagIds" to emptyList<Long>()),
    "record" to fields("habitId" to 0, "date" to "", "createdAt" to 0, "updatedAt" to 0, "isCompleted" to false,
        "totalCount" to 0, "completedCount" to 0, "completedSubItemIds" to null),
    "tag" to fields("name" to "", "color" to "", "createdAt" to 0, "updatedAt" to 0),
)
private val URL_KINDS = setOf("todo", "checklist", "habit", "tag")
private const val PURE_TODO = 0 // TodoType.PURE_TODO.value

private fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.ids(k: String): List<Long> = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }.orEmpty()
private fun obj(vararg p: Pair<String, JsonElement>) = JsonObject(linkedMapOf(*p))

class ApiServer(port: Int = 0) {
    private class User(val id: Long, val name: String, val email: String, val password: String) {
        val items = KINDS.keys.associateWith { linkedMapOf<Long, JsonObject>() }
        val deleted = KINDS.keys.associateWith { linkedMapOf<Long, Long>() } // id -> deletion time
    }

    private val lock = Any()
    private val users = linkedMapOf<Long, User>()
    private val tokens = hashMapOf<String, Long>()
    private val pendingCodes = hashMapOf<String, Int>()
    private val issuedCodes = hashMapOf<String, Int>()
    private val random = SecureRandom()
    private var nextId = 1L
    private var lastStamp = 0L
    private val http: HttpServer = HttpServer.create(InetSocketAddress(port), 0)
    private var pool: ExecutorService? = null

    /** The port actually bound (a free one when constructed with 0). */
    val port: Int get() = http.address.port

    fun start(): ApiServer {
        pool = Executors.newFixedThreadPool(4).also { http.executor = it }
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool?.shutdownNow()
    }

    /** The last code sendCode issued for [email] (for tests). */
    fun lastCode(email: String): Int? = synchronized(lock) { issuedCodes[email] }

    /** Server time, strictly increasing per call so `since` comparisons are exact. */
    private fun stamp(): Long = maxOf(System.currentTimeMillis(), lastStamp + 1).also { lastStamp = it }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject(emptyMap())
            else Json.parseToJsonElement(text) as? JsonObject ?: throw Fail(400, "请求格式错误")
            val data = synchronized(lock) { route(ex, body) }
            envelope(200, data, "success")
        } catch (f: Fail) {
            envelope(f.code, null, f.message)
        } catch (e: SerializationException) {
            envelope(400, null, "请求格式错误")
        } catch (e: Exception) {
            envelope(500, null, "服务器错误: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, data: JsonElement?, message: String) =
        obj("code" to JsonPrimitive(code), "data" to (data ?: JsonNull), "message" to JsonPrimitive(message))

    private fun route(ex: HttpExchange, b: JsonObject): JsonElement? {
        val segs = ex.requestURI.rawPath.trim('/').split('/')
        val pattern = segs.joinToString("/", "/") { if (it.toLongOrNull() != null) "*" else it }
        val route = "${ex.requestMethod.uppercase()} $pattern"
        val id = segs.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0L
        val signHeader = ex.requestHeaders.getFirst("sign").orEmpty()
        fun checkSign(vararg parts: String) { if (signHeader != sign(*parts)) throw Fail(401, "签名错误") }

        when (route) {
            "POST /auth/sendCode" -> { checkSign(b.str("email")); return sendCode(b.str("email")) }
            "POST /auth/register" -> { checkSign(b.str("email"), b.str("name"), b.str("password")); return register(b) }
            "POST /auth/login/email" -> { checkSign(b.str("email"), b.str("code")); return loginEmail(b) }
            "POST /auth/login/account" -> { checkSign(b.str("account"), b.str("password")); return loginAccount(b) }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) throw Fail(401, "未登录")
        checkSign(token)
        val u = users[tokens[token]] ?: throw Fail(401, "未登录")
        val q = query(ex.requestURI.rawQuery)

        when (route) {
            "POST /auth/logout" -> { tokens.remove(token); return null }
            "POST /auth/deleteAccount" -> {
                users.remove(u.id); tokens.values.removeAll { it == u.id }; pendingCodes.remove(u.email); return null
            }
            "GET /auth/user" -> return userJson(u)
            "POST /todo/*/toggle" -> {
                val done = b.bool("isCompleted")
                val completion = if (done) JsonPrimitive(System.currentTimeMillis()) else JsonNull
                return update(u, "todo", id, obj("isCompleted" to JsonPrimitive(done), "completionTime" to completion))
            }
            "GET /todo/pure" -> return JsonArray(u.items.getValue("todo").values.filter {
                it.long("todoType") == PURE_TODO.toLong() && it.long("checklistId") == null
            }.sortedBy { it.long("sortOrder") })
            "GET /todo/server-time" -> return obj("serverTime" to JsonPrimitive(stamp()))
            "GET /todo/sync" -> return sync(u, q)
            "POST /checklist/*/from-template" -> return fromTemplate(u, id, b)
            "GET /checklist/*/todos" -> {
                get(u, "checklist", id)
                return JsonArray(u.items.getValue("todo").values.filter { it.long("checklistId") == id }
                    .sortedBy { it.long("sortOrder") })
            }
            "POST /habit/*/archive" -> return update(u, "habit", id, obj("isArchived" to JsonPrimitive(b.bool("isArchived"))))
            "POST /habit/record" -> {
                get(u, "habit", b.long("habitId") ?: 0)
                val old = u.items.getValue("record").values.find { it.long("habitId") == b.long("habitId") && it.str("date") == b.str("date") }
                return if (old != null) update(u, "record", old.long("id")!!, b) else create(u, "record", b)
            }
            "GET /habit/*/records" -> {
                val from = q["from"].orEmpty(); val to = q["to"].orEmpty()
                return JsonArray(u.items.getValue("record").values.filter {
                    val d = it.str("date")
                    it.long("habitId") == id && (from.isEmpty() || d >= from) && (to.isEmpty() || d <= to)
                }.sortedBy { it.str("date") })
            }
        }
        val kind = segs[0].takeIf { it in URL_KINDS } ?: throw Fail(404, "接口不存在: $route")
        return when (route.replaceFirst("/$kind", "")) {
            "POST /create" -> create(u, kind, b)
            "PUT /*", "PATCH /*" -> update(u, kind, id, b)
            "DELETE /*" -> { delete(u, kind, id); null }
            "PUT /*/tags", "PATCH /*/tags" -> { update(u, kind, id, obj("tagIds" to (b["tagIds"] ?: JsonArray(emptyList())))); null }
            "POST /batch-delete" -> { b.ids("ids").forEach { delete(u, kind, it) }; null }
            "POST /sort" -> {
                val key = if (kind == "checklist") "sortWeight" else "sortOrder"
                b.ids("ids").forEachIndexed { i, sid ->
                    if (u.items.getValue(kind).containsKey(sid)) update(u, kind, sid, obj(key to JsonPrimitive(i)))
                }
                null
            }
            else -> throw Fail(404, "接口不存在: $route")
        }
    }

    // ---- auth ----

    private fun userJson(u: User) = obj("id" to JsonPrimitive(u.id), "name" to JsonPrimitive(u.name),
        "email" to JsonPrimitive(u.email), "avatar" to JsonPrimitive(""))

    private fun login(u: User): JsonObject {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = u.id
        return obj("token" to JsonPrimitive(token), "user" to userJson(u))
    }

    private fun sendCode(email: String): JsonElement? {
        if (email.isBlank()) throw Fail(400, "邮箱不能为空")
        val code = 100000 + random.nextInt(900000)
        pendingCodes[email] = code
        issuedCodes[email] = code
        println("[stub-server] code for $email: $code")
        System.out.flush()
        return null
    }

    /** Checks and consumes the pending code of [email]. */
    private fun useCode(email: String, b: JsonObject) {
        val code = b.str("code").toIntOrNull()
        if (code == null || pendingCodes[email] != code) throw Fail(400, "验证码错误")
        pendingCodes.remove(email)
    }

    private fun register(b: JsonObject): JsonElement {
        val email = b.str("email")
        if (email.isBlank()) throw Fail(400, "邮箱不能为空")
        if (b.str("password").isEmpty()) throw Fail(400, "密码不能为空")
        if (users.values.any { it.email == email }) throw Fail(400, "该邮箱已注册")
        useCode(email, b)
        val u = User(nextId++, b.str("name"), email, b.str("password"))
        users[u.id] = u
        return login(u)
    }

    private fun loginEmail(b: JsonObject): JsonElement {
        val email = b.str("email")
        val u = users.values.find { it.email == email } ?: throw Fail(404, "用户不存在")
        useCode(email, b)
        return login(u)
    }

    private fun loginAccount(b: JsonObject): JsonElement {
        val account = b.str("account")
        val candidates = users.values.filter { it.email == account || it.name == account }
        if (candidates.isEmpty()) throw Fail(404, "用户不存在")
        return login(candidates.find { it.password == b.str("password") } ?: throw Fail(400, "密码错误"))
    }

    // ---- generic resources ----

    private fun get(u: User, kind: String, id: Long): JsonObject =
        u.items.getValue(kind)[id] ?: throw Fail(404, "数据不存在: $kind $id")

    private fun create(u: User, kind: String, b: JsonObject): JsonObject {
        val now = stamp()
        val o = linkedMapOf<String, JsonElement>("id" to JsonPrimitive(nextId++))
        KINDS.getValue(kind).forEach { (k, v) -> o[k] = b[k] ?: v }
        if (b.long("createdAt") == null) o["createdAt"] = JsonPrimitive(now)
        o["updatedAt"] = JsonPrimitive(now)
        return JsonObject(o).also { u.items.getValue(kind)[it.long("id")!!] = it }
    }

    /** Merges the known keys of [b] into the stored object and stamps `updatedAt`. */
    private fun update(u: User, kind: String, id: Long, b: JsonObject): JsonObject {
        val o = LinkedHashMap(get(u, kind, id))
        val keys = KINDS.getValue(kind).keys
        b.forEach { (k, v) -> if (k in keys && k != "updatedAt" && !(k == "createdAt" && v is JsonNull)) o[k] = v }
        o["updatedAt"] = JsonPrimitive(stamp())
        return JsonObject(o).also { u.items.getValue(kind)[id] = it }
    }

    /**
     * Deletes (idempotently) and records the deletion; a checklist takes its todos, a habit its records and
     * its sub-item todos (as the app deletes a habit's sub-items with it).
     */
    private fun delete(u: User, kind: String, id: Long) {
        u.items.getValue(kind).remove(id) ?: return
        u.deleted.getValue(kind)[id] = stamp()
        val children = when (kind) {
            "checklist" -> listOf("todo" to "checklistId")
            "habit" -> listOf("record" to "habitId", "todo" to "habitId")
            else -> return
        }
        for ((child, key) in children) {
            u.items.getValue(child).values.filter { it.long(key) == id }.forEach { delete(u, child, it.long("id")!!) }
        }
    }

    private fun fromTemplate(u: User, templateId: Long, b: JsonObject): JsonElement {
        val t = get(u, "checklist", templateId)
        fun pick(k: String) = b[k]?.takeIf { it !is JsonNull }
        val cl = create(u, "checklist", JsonObject(t - "id" - "createdAt" + mapOf(
            "isTemplate" to JsonPrimitive(false), "isCompleted" to JsonPrimitive(false), "completedAt" to JsonNull,
            "name" to (pick("newName") ?: t.getValue("name")),
            "description" to (pick("newDescription") ?: t.getValue("description")),
            "dueDate" to (pick("dueDate") ?: t.getValue("dueDate")),
            "tagIds" to (pick("customTagIds") ?: t.getValue("tagIds")),
        )))
        val newId = cl.long("id")!!
        val idMap = hashMapOf<Long, Long>()
        val todos = u.items.getValue("todo").values.filter { it.long("checklistId") == templateId }
            .sortedBy { it.long("sortOrder") }.map { todo ->
                create(u, "todo", JsonObject(todo - "id" - "createdAt" + mapOf(
                    "checklistId" to JsonPrimitive(newId),
                    "isCompleted" to JsonPrimitive(false), "completionTime" to JsonNull,
                ))).also { idMap[todo.long("id")!!] = it.long("id")!! }
            }.map { todo -> // point sub-todos at the copies of their parents
                val parent = todo.long("parentTodoId")?.let { idMap[it] } ?: return@map todo
                update(u, "todo", todo.long("id")!!, obj("parentTodoId" to JsonPrimitive(parent)))
            }
        return obj("checklist" to cl, "todos" to JsonArray(todos))
    }

    // ---- sync ----

    private fun sync(u: User, q: Map<String, String>): JsonElement {
        val since = q["since"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        class Entry(val kind: String, val time: Long, val obj: JsonObject?, val id: Long)
        // Every stamp is unique, so cutting the time-ordered list after `limit` entries and answering
        // serverTime = the last entry's time lets the next call (since = serverTime) resume exactly.
        val all = KINDS.keys.flatMap { k ->
            u.items.getValue(k).values.map { Entry(k, it.long("updatedAt") ?: 0, it, 0) } +
                u.deleted.getValue(k).map { (id, t) -> Entry(k, t, null, id) }
        }.filter { it.time > since }.sortedBy { it.time }
        val page = all.take(limit)
        val hasMore = all.size > page.size
        val serverTime = if (hasMore) page.last().time else stamp()
        fun objs(k: String) = JsonArray(page.mapNotNull { e -> e.obj?.takeIf { e.kind == k } })
        fun dels(k: String) = JsonArray(page.filter { it.kind == k && it.obj == null }.map { JsonPrimitive(it.id) })
        return obj(
            "checklists" to objs("checklist"), "todos" to objs("todo"), "habits" to objs("habit"),
            "habitRecords" to objs("record"), "tags" to objs("tag"),
            "deletedTodoIds" to dels("todo"), "deletedChecklistIds" to dels("checklist"),
            "deletedHabitIds" to dels("habit"), "deletedHabitRecordIds" to dels("record"),
            "deletedTagIds" to dels("tag"),
            "serverTime" to JsonPrimitive(serverTime), "hasMore" to JsonPrimitive(hasMore),
        )
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.split('=', limit = 2).let { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") } }
}

/** Starts the stand-in on the port given as the first argument (default 8080) and blocks. */
fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("[stub-server] listening on http://localhost:${server.port}")
    System.out.flush()
    Thread.currentThread().join()
}
