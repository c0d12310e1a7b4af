/*
 * Stand-in for the company's API server, which can't be had here: POST /api/authenticate,
 * /api/authenticate_refresh, /api/log_out and /api/file on 127.0.0.1 only, for the users it is
 * given, with signed JWTs that expire and the uploaded files kept in a folder.
 * Alone: bash start.sh server --user EMAIL:PASSWORD [--port N] [--access-ttl SECONDS]
 *        [--refresh-ttl SECONDS] [--dir FOLDER]
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ApiServer(
    users: Map<String, String>,
    private val folder: File,
    private val accessTtl: Long = 300,
    private val refreshTtl: Long = 86400,
    port: Int = 0,
) {
    private val users = users.entries.toList()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /** The jti of every token still in force, with its user's number. */
    private val live = ConcurrentHashMap<String, Int>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        folder.mkdirs()
        server.createContext("/api/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                println("api server: ${it.requestMethod} $path")
                if (it.requestMethod != "POST") reply(it, 405, error("Метод не поддерживается"))
                else when (path) {
                    "/api/authenticate" -> authenticate(it)
                    "/api/authenticate_refresh" -> refresh(it)
                    "/api/log_out" -> logOut(it)
                    "/api/file" -> upload(it)
                    else -> reply(it, 404, error("Не найдено"))
                }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun authenticate(exchange: HttpExchange) {
        val body = json(exchange)
        val email = body?.get("email")?.asString
        val password = body?.get("password")?.asString
        val user = users.indexOfFirst { it.key == email }
        if (user < 0 || !MessageDigest.isEqual(users[user].value.toByteArray(), password.orEmpty().toByteArray()))
            reply(exchange, 401, error("Неверный e-mail или пароль", logout = 0))
        else
            reply(exchange, 200, tokens(user + 1))
    }

    private fun refresh(exchange: HttpExchange) {
        val claims = verify(json(exchange)?.get("refresh_token")?.asString, "refresh")
        if (claims == null || live.remove(claims["jti"].asString) == null)
            reply(exchange, 401, error("Сессия истекла, войдите снова"))
        else
            reply(exchange, 200, tokens(claims["sub"].asInt))
    }

    private fun logOut(exchange: HttpExchange) {
        val user = bearer(exchange) ?: return reply(exchange, 401, error("Требуется вход"))
        live.values.removeIf { it == user }
        reply(exchange, 200, "{}")
    }

    private fun upload(exchange: HttpExchange) {
        bearer(exchange) ?: return reply(exchange, 401, error("Требуется вход"))
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (!type.startsWith("multipart/form-data") || boundary.isEmpty())
            return reply(exchange, 400, error("Ожидается multipart/form-data"))
        // ISO-8859-1 maps every byte to one char, so the files' bytes come through unchanged.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val stored = ArrayList<String>()
        for (part in body.split("--$boundary").drop(1).dropLast(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != "file[]" || fileName.isNullOrEmpty()) continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val file = File(folder, File(fileName).name)
            file.writeBytes(content.toByteArray(Charsets.ISO_8859_1))
            stored.add(file.name)
        }
        reply(exchange, 200, gson.toJson(mapOf("error" to 0, "view" to 1, "files" to stored)))
    }

    /** The user's number behind a valid "Authorization: Bearer <access token>", else null. */
    private fun bearer(exchange: HttpExchange): Int? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        val claims = verify(header.removePrefix("Bearer "), "access") ?: return null
        return live[claims["jti"].asString]
    }

    private fun tokens(user: Int): String = gson.toJson(mapOf(
        "token" to sign(user, "access", accessTtl),
        "token_type" to "Bearer",
        "refresh_token" to sign(user, "refresh", refreshTtl),
        "expires_in" to accessTtl,
    ))

    private fun sign(user: Int, type: String, ttl: Long): String {
        val now = System.currentTimeMillis() / 1000
        val jti = UUID.randomUUID().toString()
        val payload = mapOf("exp" to now + ttl, "uuid" to UUID.randomUUID().toString(), "type" to type,
            "sub" to user, "iat" to now, "jti" to jti)
        val unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." +
            base64(gson.toJson(payload).toByteArray())
        live[jti] = user
        return unsigned + "." + base64(hmac(unsigned))
    }

    /** The claims of a token this server signed, of the given type and not expired, else null. */
    private fun verify(token: String?, type: String): JsonObject? {
        val parts = token?.split(".") ?: return null
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) return null
        val claims = gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
        if (claims["type"].asString != type || claims["exp"].asLong <= System.currentTimeMillis() / 1000) return null
        return claims
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun json(exchange: HttpExchange): JsonObject? =
        runCatching { gson.fromJson(String(exchange.requestBody.readBytes()), JsonObject::class.java) }.getOrNull()

    private fun error(message: String, logout: Int = 1) =
        gson.toJson(mapOf("error" to 1, "logout" to logout, "view" to 1, "message" to message))

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val users = LinkedHashMap<String, String>()
    var port = 8080
    var accessTtl = 300L
    var refreshTtl = 86400L
    var folder = File("target/uploads")
    var i = 0
    while (i < args.size) {
        val value = args.getOrElse(i + 1) { "" }
        when (args[i]) {
            "--user" -> users[value.substringBefore(':')] = value.substringAfter(':')
            "--port" -> port = value.toInt()
            "--access-ttl" -> accessTtl = value.toLong()
            "--refresh-ttl" -> refreshTtl = value.toLong()
            "--dir" -> folder = File(value)
            else -> error("unknown option ${args[i]}")
        }
        i += 2
    }
    val server = ApiServer(users, folder, accessTtl, refreshTtl, port)
    println("api server: ${server.url}, files into ${folder.absolutePath}")
}
