// Stand-in for the two servers the app can't reach here: the user's Xtream-Codes IPTV panel
// (player_api.php) and TMDB (under /tmdb/). A plain HTTP server on 127.0.0.1 that computes every
// answer from the sample catalogue in stubs/catalogue.json. Stream URLs serve no video.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors

class StubServer(port: Int = 0, catalogueFile: File = File("stubs/catalogue.json")) {
    private val catalogue = JsonParser.parseString(catalogueFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val tmdbUrl get() = "$baseUrl/tmdb/3/"
    /** The panel answers requests for this category [SLOW_MS] late, so tests can have an earlier request answered last. */
    var slowCategoryId: String? = null

    init {
        server.createContext("/player_api.php") { reply(it, panel(query(it))) }
        server.createContext("/tmdb/") { reply(it, tmdb(it.requestURI.path.removePrefix("/tmdb/"), query(it))) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val SLOW_MS = 1000L
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(exchange: HttpExchange, answer: Pair<Int, JsonElement>) {
        val body = Gson().toJson(answer.second).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.first, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun list(name: String) = catalogue.getAsJsonArray(name).map { it.asJsonObject }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach(::add) }

    private fun inCategory(name: String, categoryId: String?) =
        array(list(name).filter { categoryId == null || it["category_id"].asString == categoryId })

    private fun panel(q: Map<String, String>): Pair<Int, JsonElement> {
        val account = catalogue.getAsJsonObject("account")
        val valid = q["username"] == account["username"].asString && q["password"] == account["password"].asString
        val action = q["action"]
        if (slowCategoryId != null && q["category_id"] == slowCategoryId) Thread.sleep(SLOW_MS)
        if (!valid) return (if (action == null) 200 else 401) to JsonObject().apply { add("user_info", JsonObject().apply { addProperty("auth", 0) }) }
        return when (action) {
            null -> 200 to JsonObject().apply { add("user_info", account.deepCopy().apply { remove("password"); addProperty("auth", 1) }) }
            "get_live_categories" -> 200 to catalogue["live_categories"]
            "get_vod_categories" -> 200 to catalogue["vod_categories"]
            "get_series_categories" -> 200 to catalogue["series_categories"]
            "get_live_streams" -> 200 to inCategory("live_streams", q["category_id"])
            "get_vod_streams" -> 200 to inCategory("vod_streams", q["category_id"])
            "get_series" -> 200 to array(inCategory("series", q["category_id"]).map { series ->
                series.asJsonObject.deepCopy().apply { remove("seasons"); remove("episodes"); remove("plot") }
            })
            "get_series_info" -> list("series").firstOrNull { it["series_id"].asString == q["series_id"] }?.let { series ->
                200 to JsonObject().apply {
                    add("seasons", series["seasons"] ?: JsonArray())
                    add("info", JsonObject().apply { listOf("name", "plot", "cover").forEach { add(it, series[it]) } })
                    add("episodes", series["episodes"])
                }
            } ?: (404 to JsonObject())
            "get_short_epg" -> 200 to JsonObject().apply { add("epg_listings", epg(q["stream_id"])) }
            else -> 400 to JsonObject()
        }
    }

    /** The channel's programmes, timed from now by their minute offsets, titles in Base64 as panels send them. */
    private fun epg(streamId: String?): JsonArray {
        val now = System.currentTimeMillis() / 1000
        val encoder = Base64.getEncoder()
        return array(list("epg").filter { it["stream_id"].asString == streamId }.map { entry ->
            JsonObject().apply {
                addProperty("title", encoder.encodeToString(entry["title"].asString.toByteArray()))
                addProperty("description", encoder.encodeToString(entry["description"].asString.toByteArray()))
                addProperty("start_timestamp", (now + entry["start_minute"].asLong * 60).toString())
                addProperty("stop_timestamp", (now + entry["end_minute"].asLong * 60).toString())
            }
        })
    }

    private fun tmdb(path: String, q: Map<String, String>): Pair<Int, JsonElement> {
        // TMDB's error body also carries status_code and success, which this stub leaves out.
        if (q["api_key"].isNullOrEmpty()) return 401 to JsonObject().apply { addProperty("status_message", "Invalid API key") }
        val parts = path.split("/")
        // Films ("movie") and series ("tv", named by "name", not "title") are apart, as at TMDB.
        val kind = parts.getOrNull(if (parts.getOrNull(1) == "search") 2 else 1)
        val entries = when (kind) {
            "movie" -> list("tmdb_movies")
            "tv" -> list("tmdb_tv")
            else -> emptyList()
        }
        if (path == "3/search/$kind") {
            val query = q["query"].orEmpty()
            // Only results is sent, without the page, total_pages and total_results fields that
            // TMDB adds.
            return 200 to JsonObject().apply {
                // A hit here is just a case-insensitive substring of title or name, simpler than
                // TMDB's own search.
                add("results", array(entries.filter { query.isNotBlank() && (it["title"] ?: it["name"]).asString.contains(query.trim(), ignoreCase = true) }
                    .map { it.deepCopy().apply { remove("logos"); remove("genres") } }))
            }
        }
        val entry = entries.firstOrNull { parts.size >= 3 && it["id"].asString == parts[2] }
            ?: return 404 to JsonObject().apply { addProperty("status_message", "The resource you requested could not be found.") }
        return when (parts.getOrNull(3)) {
            null -> 200 to entry.deepCopy().apply { remove("logos") }
            "images" -> 200 to JsonObject().apply { addProperty("id", entry["id"].asInt); add("logos", entry["logos"]) }
            else -> 404 to JsonObject()
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 0)
    println("panel: ${server.baseUrl}  tmdb: ${server.tmdbUrl}")
}
