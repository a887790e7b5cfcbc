// Stand-in of the publisher's server (API, member sign-in, RSS feeds, covers), see the class comment.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Stand-in of the publisher's server (API, member sign-in, RSS feeds, covers): an HTTP server on
 * 127.0.0.1 that computes each answer from the request and its data files, stubs/data/publisher.json
 * (titles, versions, issues, terms, members) and stubs/data/rss/, read from the working directory.
 * API calls POST a JSON object of params to <url><service>/<method>.
 */
class PublisherServer private constructor(
    private val server: HttpServer,
    private val executor: ExecutorService
) {

    /**
     * The apiUrl to set: http://127.0.0.1:<port>/
     */
    val url = "http://127.0.0.1:${server.address.port}/"

    /**
     * Paths asked so far, in order, such as "/issue/retrieve".
     */
    val requests: List<String> get() = log

    private val log = CopyOnWriteArrayList<String>()

    private class Answer(val status: Int, val type: String, val body: ByteArray)

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        log.add(path)
        val answer = try {
            answer(path.removePrefix("/"), params(exchange))
        } catch (e: Exception) {
            failure(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    /**
     * The JSON body of a POST, else the query string's params.
     */
    private fun params(exchange: HttpExchange): JsonObject {
        val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (body.isNotBlank()) return JsonParser.parseString(body).asJsonObject
        return JsonObject().apply {
            exchange.requestURI.rawQuery?.split("&")?.map { it.split("=", limit = 2) }?.forEach {
                addProperty(URLDecoder.decode(it[0], "UTF-8"), URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8"))
            }
        }
    }

    private fun answer(path: String, params: JsonObject): Answer {
        val data = JsonParser.parseString(File(DATA, "publisher.json").readText()).asJsonObject
        return when {
            path == "issue/retrieve" -> issues(data, params, 1) { it.str("mid") == params.str("issue") }
            path == "issue/list" -> issues(data, params, params.get("limit")?.asInt ?: Int.MAX_VALUE) { it.str("version") == params.str("version") }
            path == "catalog/retrieve" -> catalog(data, params)
            path == "member/login" -> login(data, params)
            path == "issue/cover" -> Answer(200, "image/png", cover(params.str("issue")))
            path.startsWith("rss/") && !path.contains("..") && File(DATA, path).isFile ->
                Answer(200, "application/rss+xml; charset=utf-8", File(DATA, path).readBytes())
            else -> failure(404, "Unknown path /$path")
        }
    }

    /**
     * {"value":[issue]}: the matching issues, newest first, with only the asked release formats and
     * the product ids of the asked payment service providers; their version when with_parents.
     */
    private fun issues(data: JsonObject, params: JsonObject, limit: Int, filter: (JsonObject) -> Boolean): Answer {
        val formats = params.strings("accept_formats")
        val value = JsonArray()
        data.objects("issues").filter(filter).sortedByDescending { it.str("date") }.take(limit).forEach { issue ->
            val dto = JsonObject()
            listOf("mid", "year", "month", "day", "date").forEach { dto.add(it, issue.get(it)) }
            dto.add("productIds", productIds(issue, params))
            if (params.get("with_parents")?.asBoolean == true) {
                dto.add("version", JsonObject().apply { addProperty("mid", issue.str("version")) })
            }
            val releases = issue.objects("releases").filter { formats.isEmpty() || it.str("format") in formats }
            dto.add("releases", JsonArray().apply { releases.forEach { add(it) } })
            value.add(dto)
        }
        return json(JsonObject().apply { add("value", value) })
    }

    /**
     * {"titles":[...],"versions":[...],"terms":[...]}, the terms with the asked providers' product ids.
     */
    private fun catalog(data: JsonObject, params: JsonObject): Answer {
        val terms = JsonArray()
        data.objects("terms").forEach { terms.add(it.deepCopy().apply { add("productIds", productIds(it, params)) }) }
        return json(JsonObject().apply {
            add("titles", data.get("titles"))
            add("versions", data.get("versions"))
            add("terms", terms)
        })
    }

    /**
     * {"mid","email","rights"} of the member with this email and password, else 401.
     */
    private fun login(data: JsonObject, params: JsonObject): Answer {
        val email = params.str("email")
        if (email.isEmpty() || params.str("password").isEmpty()) return failure(400, "Email and password are required")
        val member = data.objects("members").firstOrNull {
            it.str("email").equals(email, true) && it.str("password") == params.str("password")
        } ?: return failure(401, "Wrong email or password")
        return json(JsonObject().apply {
            listOf("mid", "email", "rights").forEach { add(it, member.get(it)) }
        })
    }

    private fun productIds(item: JsonObject, params: JsonObject): JsonArray = JsonArray().apply {
        params.strings("with_product_ids").forEach { item.getAsJsonObject("productIds")?.getAsJsonArray(it)?.let { ids -> addAll(ids) } }
    }

    /**
     * A plain PNG, one colour per issue.
     */
    private fun cover(mid: String): ByteArray {
        val image = BufferedImage(COVER_WIDTH, COVER_HEIGHT, BufferedImage.TYPE_INT_RGB)
        val colour = Color.HSBtoRGB((mid.hashCode() and 0xff) / 255f, 0.5f, 0.8f)
        image.setRGB(0, 0, COVER_WIDTH, COVER_HEIGHT, IntArray(COVER_WIDTH * COVER_HEIGHT) { colour }, 0, COVER_WIDTH)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun json(element: JsonElement, status: Int = 200) =
        Answer(status, "application/json; charset=utf-8", element.toString().toByteArray())

    private fun failure(status: Int, message: String) = json(JsonObject().apply { addProperty("error", message) }, status)

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun JsonObject.strings(name: String): List<String> = when (val element = get(name)) {
        is JsonArray -> element.map { it.asString }
        null, is JsonObject -> emptyList()
        else -> if (element.isJsonNull) emptyList() else listOf(element.asString)
    }

    private fun JsonObject.objects(name: String): List<JsonObject> = getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    companion object {
        private val DATA = File("stubs/data")
        private const val COVER_WIDTH = 120
        private const val COVER_HEIGHT = 160

        fun start(): PublisherServer {
            val executor = Executors.newCachedThreadPool()
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.executor = executor
            val server = PublisherServer(http, executor)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
